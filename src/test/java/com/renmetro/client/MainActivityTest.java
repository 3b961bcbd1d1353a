/*
 * Robolectric tests that start MainActivity through the Launch helpers against a local PatchServer
 * that serves a folder, and read back what the patch screen shows, which files it leaves under the
 * app's files root and which activities and services it starts. One test downloads and then
 * launches again to find the game current. One walks failing catalogues and an address with no
 * server. One checks that Start after an update hands off to RestartActivity, which kills the old
 * process and later relaunches MainActivity. One checks that sending the game to the background
 * starts GameKeepAliveService with a foreground notification and a timed wake lock.
 */
package com.renmetro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two files that must sit in stubs/patch; after a patch each copy under the files root must
     * equal its served file byte for byte.
     */
    private static final String WIDE = "locale/common/ui/mobile2009/patch_background_panorama_v3.png";
    private static final String SKIN = "locale/common/ui/mobile2009/login_primary_button_v2.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The content frame's first child, which is the view the activity set as its content.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static File filesRoot(Activity activity) {
        // getExternalFilesDir(null) gives null when external storage is unavailable, so this falls
        // back to the internal files directory.
        File root = activity.getExternalFilesDir(null);
        return root != null ? root : activity.getFilesDir();
    }

    @Test
    public void startShowsThePatchScreenWhichDownloadsAndEndsReadyThenCurrent() throws Exception {
        // The server is closed by try-with-resources at the end of the block, after both launches.
        try (PatchServer server = new PatchServer(Paths.get("stubs/patch"))) {
            MainActivity first = Launch.main(server.root()).get();
            assertTrue(content(first) instanceof PatchProgressView);
            assertEquals("Update complete", Launch.texts(first.patchView).get(0));
            for (String name : new String[] {WIDE, SKIN}) {
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/patch", name)),
                        Files.readAllBytes(new File(filesRoot(first), name).toPath()));
            }
            // This second launch reuses the files the first launch wrote in this same test, so it
            // must find them current and show the up-to-date status.
            MainActivity second = Launch.main(server.root()).get();
            assertEquals("The game is up to date", Launch.texts(second.patchView).get(0));
        }
    }

    @Test
    public void aFailingPatchEndsFailedWithNoFileUnderItsName() throws Exception {
        Path patch = folder.newFolder("patch").toPath();
        Files.write(patch.resolve("a.bin"), new byte[] {1, 2, 3});
        Files.write(patch.resolve("c.bin"), new byte[] {1, 2, 3});
        // This suffix is reused for two names; only a.bin and c.bin exist in the served folder, so
        // the first catalogue names a b.bin that cannot be fetched.
        String good = " 3 5289df737df57326fcdd22597afb1fac\n";
        String[] catalogues = {
                "a.bin" + good + "b.bin" + good,
                "c.bin 3 00000000000000000000000000000000\n",
                "a.bin 3\n",
        };
        try (PatchServer server = new PatchServer(patch)) {
            for (String catalogue : catalogues) {
                // The same server serves the rewritten catalogue on each round, and each round
                // starts a fresh activity.
                Files.write(patch.resolve("catalogue.txt"), catalogue.getBytes("US-ASCII"));
                MainActivity activity = Launch.main(server.root()).get();
                assertEquals(catalogue, "Update failed", Launch.texts(activity.patchView).get(0));
                // Neither the final name nor its .part name may be left behind for the files that
                // failed; a.bin is not checked here.
                for (String name : new String[] {"b.bin", "b.bin.part", "c.bin", "c.bin.part"}) {
                    assertFalse(catalogue + name, new File(filesRoot(activity), name).exists());
                }
                // performClick returns false when no click listener ran, so Start does nothing
                // after a failure.
                assertFalse(activity.patchView.performClick());
            }
        }
        // An address where no patch server is expected to answer must also end with the failed
        // status.
        MainActivity unreachable = Launch.main("http://127.0.0.1:9/patch").get();
        assertEquals("Update failed", Launch.texts(unreachable.patchView).get(0));
    }

    @Test
    public void startOpensTheGameWhenCurrentAndRestartsThroughTheRelayAfterAnUpdate() throws Exception {
        MainActivity game = Launch.game(folder.newFolder().toPath()).get();
        ViewGroup screen = (ViewGroup) content(game);
        assertTrue(screen.getChildAt(0) instanceof android.view.SurfaceView);
        assertTrue(screen.getChildAt(1) instanceof MobileHudView);
        // The engine's first recorded call must be startGame with the same files root that the
        // patch wrote to.
        assertEquals("startGame(" + filesRoot(game) + ")", ShadowNativeLib.calls().get(0));

        try (PatchServer server = new PatchServer(Paths.get("stubs/patch"))) {
            MainActivity updated = Launch.main(server.root()).get();
            // After an update Start is handled, and the activity must start the relay and finish
            // itself.
            assertTrue(updated.patchView.performClick());
            Intent relay = shadowOf(updated).getNextStartedActivity();
            assertEquals(RestartActivity.class.getName(), relay.getComponent().getClassName());
            assertEquals(Process.myPid(), relay.getIntExtra(RestartActivity.EXTRA_PID, -1));
            assertTrue(updated.isFinishing());
        }
        // The relay is built separately with pid 4242, and ShadowProcess records that kill, so the
        // test process itself is not ended.
        Intent intent = new Intent().putExtra(RestartActivity.EXTRA_PID, 4242);
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class, intent).setup().get();
        assertTrue(ShadowProcess.wasKilled(4242));
        // The relaunch is only seen after 600 ms of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent relaunch = shadowOf(restart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags must equal exactly these two, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
        assertTrue(restart.isFinishing());
    }

    @Test
    public void theGameInTheBackgroundKeepsAliveInTheForegroundUntilItReturns() throws Exception {
        ActivityController<MainActivity> controller = Launch.game(folder.newFolder().toPath());
        // Pausing and stopping the game activity must start the keep-alive service.
        controller.pause().stop();
        Intent start = shadowOf(controller.get()).getNextStartedService();
        assertEquals(GameKeepAliveService.class.getName(), start.getComponent().getClassName());

        ServiceController<GameKeepAliveService> service =
                Robolectric.buildService(GameKeepAliveService.class, start).create().startCommand(0, 1);
        // The service must go to the foreground with notification id 2009 and this text.
        assertEquals(2009, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Oyun arka planda çalışıyor",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Advancing the clock 30 minutes and 1 ms lets the lock lapse, so it was taken with a
        // timeout of at most 30 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30).plusMillis(1));
        assertFalse(lock.isHeld());
        // A further start command must take the lock again, and destroying the service must
        // release it.
        service.startCommand(0, 2);
        assertTrue(lock.isHeld());
        service.destroy();
        assertFalse(lock.isHeld());

        // Bringing the activity back to the foreground must stop the service it started.
        controller.start();
        Intent stop = shadowOf(controller.get()).getNextStoppedService();
        assertEquals(GameKeepAliveService.class.getName(), stop.getComponent().getClassName());
    }
}
