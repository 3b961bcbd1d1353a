package com.renmetro.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, with the patch setting pointed at a given root. */
final class Launch {
    private Launch() {}

    /** Points the app's patch setting at the given root, as a run or test must before a launch. */
    static void pointPatchAt(String patchRoot) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mobile2009", Context.MODE_PRIVATE)
                .edit().putString(MainActivity.PREF_PATCH_BASE_URL, patchRoot).commit();
    }

    static ActivityController<MainActivity> main(String patchRoot) throws InterruptedException {
        ShadowNativeLib.reset();
        pointPatchAt(patchRoot);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().patchThread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The game screen, opened by Start from a patch root with nothing to download. */
    static ActivityController<MainActivity> game(Path patch) throws Exception {
        Files.write(patch.resolve("catalogue.txt"), new byte[0]);
        ActivityController<MainActivity> controller;
        try (PatchServer server = new PatchServer(patch)) {
            controller = main(server.root());
        }
        controller.get().patchView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The texts that a view draws, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** One finger: action at (x, y), through the view's dispatch as the window sends it. */
    static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Fingers 0, 1, ... at (x, y) pairs: action through the view's dispatch. */
    static void fingers(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
