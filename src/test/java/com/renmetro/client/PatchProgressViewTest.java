/*
 * Robolectric tests of the patch screen on its own, laid out at 1600 by 720, that read its drawn
 * texts after each state change. They check which status a later call shows after an earlier one,
 * the Turkish texts under the tr qualifier, the details line's sizes, speed and time left as the
 * clock moves, and that the Start action runs only once and only for a clean tap inside the button
 * once the view is ready.
 */
package com.renmetro.client;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PatchProgressViewTest {
    private static PatchProgressView view() {
        PatchProgressView view = new PatchProgressView(RuntimeEnvironment.getApplication());
        // A fixed 1600 by 720 layout gives the Start button known bounds for the taps below.
        view.layout(0, 0, 1600, 720);
        return view;
    }

    private static String status(PatchProgressView view) {
        return Launch.texts(view).get(0);
    }

    private static String details(PatchProgressView view) {
        List<String> texts = Launch.texts(view);
        // The details line is the second-to-last text, just before the button label, in the same
        // order as the Turkish list below.
        return texts.get(texts.size() - 2);
    }

    @Test
    public void statusGoesFailedThenReadyThenDownloadingThenChecking() {
        PatchProgressView view = view();
        assertEquals("Checking for updates...", status(view));
        view.setProgress(10, 100, 1000);
        assertEquals("Downloading the update", status(view));
        // A failure after downloading must show the stopped detail, yet a later progress call
        // still switches back to downloading.
        view.setFailed();
        assertEquals("Update failed", status(view));
        assertEquals("Download stopped", details(view));
        view.setProgress(20, 200, 1000);
        assertEquals("Downloading the update", status(view));
        view.setReady(() -> { });
        assertEquals("Update complete", status(view));
        assertEquals("", details(view));
        // setReady must clear the details; after it, setFailed must still override the up-to-date
        // status.
        view.setAlreadyCurrent(true);
        assertEquals("The game is up to date", status(view));
        view.setFailed();
        assertEquals("Update failed", status(view));
    }

    @Test
    @Config(qualifiers = "tr")
    public void textsAreTurkishOnATurkishDevice() {
        PatchProgressView view = view();
        view.setProgress(0, 0, 0);
        assertEquals(List.of("Güncellemeler denetleniyor...", "Oyun dosyaları sunucuyla karşılaştırılıyor.",
                "%0", "Güvenli bağlantı kuruluyor...", "BAŞLAT"), Launch.texts(view));
    }

    @Test
    public void detailsShowSizesThenSpeedAfter350msAndTimeLeft() {
        PatchProgressView view = view();
        view.setProgress(0, 0, 0);
        assertEquals("Connecting securely...", details(view));
        // Worked example: 524288 bytes (512,0 KB) of 131596288 (125,5 MB); 349 ms in, the speed is
        // not shown yet; at 500 ms that is 1048576 bytes per second, 1,0 MB/sec, and the 125 MB
        // left take 125 s, shown as 2 min 5 sec.
        long total = 524288 + 125 * 1048576L;
        view.setProgress(0, 0, total);
        ShadowSystemClock.advanceBy(Duration.ofMillis(349));
        view.setProgress(0, 524288, total);
        assertEquals("512,0 KB / 125,5 MB   |   Measuring speed...", details(view));
        ShadowSystemClock.advanceBy(Duration.ofMillis(151));
        view.setProgress(0, 524288, total);
        assertEquals("512,0 KB / 125,5 MB   |   1,0 MB/sec   |   Time left: 2 min 5 sec", details(view));
    }

    @Test
    public void startRunsItsActionOnceForATapInsideTheButtonWhenReady() {
        PatchProgressView view = view();
        AtomicInteger runs = new AtomicInteger();
        Launch.texts(view);
        // A tap before setReady must do nothing.
        Launch.tap(view, 1350, 618);
        view.setReady(runs::incrementAndGet);
        Launch.texts(view);
        // A tap outside the button, or a press that moves off it before lifting, must not run the
        // action.
        Launch.tap(view, 800, 618);
        Launch.touch(view, MotionEvent.ACTION_DOWN, 1350, 618);
        Launch.touch(view, MotionEvent.ACTION_MOVE, 1350, 500);
        Launch.touch(view, MotionEvent.ACTION_UP, 1350, 618);
        assertEquals(0, runs.get());
        // Only the first of two good taps runs it, so the count ends at 1.
        Launch.tap(view, 1350, 618);
        Launch.tap(view, 1350, 618);
        assertEquals(1, runs.get());
    }
}
