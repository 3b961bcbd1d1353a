package com.renmetro.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's run (mvn -q test -Dtest=DeviceRun): does on a landscape phone what a person
 * does. It serves stubs/patch through the patch server stand-in, slowed to a phone's pace, points
 * the patch setting at it and launches MainActivity; it waits for the patch, taps Start, follows
 * the restart, taps Start again and plays the HUD, then sends the app to the background and back.
 * Each screen is saved as PNG under target/screens/; the patch statuses and the calls that the
 * engine stand-in received are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {
    private final Path screens = Paths.get("target/screens");

    @Test
    public void run() throws Exception {
        Files.createDirectories(screens);
        ActivityController<MainActivity> first;
        try (PatchServer server = new PatchServer(Paths.get("stubs/patch"), 100)) {
            Launch.pointPatchAt(server.root());
            System.out.println("patch root: " + server.root());
            first = Robolectric.buildActivity(MainActivity.class).setup();
            save(first.get(), "patch.png");
            watchPatch(first.get(), "patch-downloading.png", "patch-ready.png");
        }
        tapStart(first.get());
        Intent relay = shadowOf(first.get()).getNextStartedActivity();
        System.out.println("Start after the update opened " + relay.getComponent().getShortClassName());
        first.pause().stop().destroy();
        ActivityController<RestartActivity> restart = Robolectric.buildActivity(RestartActivity.class, relay).setup();
        save(restart.get(), "restart.png");
        idleFor(600);
        Intent relaunch = shadowOf(restart.get()).getNextStartedActivity();
        System.out.println("the relay relaunched " + relaunch.getComponent().getShortClassName()
                + " with flags 0x" + Integer.toHexString(relaunch.getFlags()));

        // The new process: a fresh engine, the same patch root, the files now current.
        ShadowNativeLib.reset();
        ActivityController<MainActivity> second;
        try (PatchServer server = new PatchServer(Paths.get("stubs/patch"))) {
            Launch.pointPatchAt(server.root());
            second = Robolectric.buildActivity(MainActivity.class, relaunch).setup();
            watchPatch(second.get(), null, "patch-current.png");
        }
        MainActivity game = second.get();
        tapStart(game);
        ViewGroup screen = (ViewGroup) game.hud.getParent();
        SurfaceView surface = (SurfaceView) screen.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        }
        ShadowNativeLib.vitals = new int[] {3520, 5000, 400, 1200, 2000, 0, 80, 100};
        ShadowNativeLib.experience = (1000L << 32) | 620;
        ShadowNativeLib.quickSlotMask = 0b101;
        ShadowNativeLib.notifications = 1 | 4;
        for (int i = 0; i < 3; i++) {
            idleFor(150);
            save(game, null);
        }
        save(game, "game.png");

        float w = game.hud.getWidth(), h = game.hud.getHeight(), m = Math.min(w, h);
        float scale = game.hud.getHudScale();
        System.out.println("play: joystick drag and lift");
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.15f * w, 0.8f * h);
        Thread.sleep(15);
        Launch.touch(screen, MotionEvent.ACTION_MOVE, 0.15f * w + 0.06f * m, 0.8f * h - 0.06f * m);
        save(game, "game-joystick.png");
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.15f * w + 0.06f * m, 0.8f * h - 0.06f * m);
        System.out.println("play: attack");
        Launch.tap(screen, 0.87f * w, 0.795f * h);
        idleFor(100);
        System.out.println("play: inventory button");
        Launch.tap(screen, 0.715f * w, 0.062f * h);
        idleFor(500);
        System.out.println("play: occupied quick slot 0");
        Launch.tap(screen, 0.65f * w, 0.63f * h);
        idleFor(100);
        System.out.println("play: chat, sending a line");
        float chatX = 0.25f * w - 0.012f * m - 0.027f * m * scale, chatY = h - 28f * w / Math.min(w, 1280f);
        Launch.tap(screen, chatX, chatY);
        idleFor(200);
        game.chatInput.setText("merhaba");
        save(game, "game-chat.png");
        game.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        System.out.println("play: chat button again, closing the field; then a low joystick drag");
        Launch.tap(screen, chatX, chatY);
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.12f * w, 0.88f * h);
        Thread.sleep(15);
        Launch.touch(screen, MotionEvent.ACTION_MOVE, 0.12f * w + 0.06f * m, 0.88f * h);
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.12f * w + 0.06f * m, 0.88f * h);
        System.out.println("play: pinch on the surface, spreading two fingers");
        pinch(screen, 0.40f * w, 0.45f * w, 0.55f * w, 0.35f * h);
        System.out.println("camera knob now " + game.hud.getCameraKnob());

        System.out.println("to the background and back");
        second.pause().stop();
        Intent keepAlive = shadowOf(game).getNextStartedService();
        System.out.println("in the background, started " + keepAlive.getComponent().getShortClassName());
        second.start().resume();
        Intent stopped = shadowOf(game).getNextStoppedService();
        System.out.println("back, stopped " + stopped.getComponent().getShortClassName());
        idleFor(150);
        save(game, "game-back.png");

        System.out.println("the engine stand-in received, in order:");
        for (String call : ShadowNativeLib.calls()) System.out.println("  " + call);
    }

    /**
     * Draws the patch screen while the patch runs, letting the app's clock go on with the real
     * one; saves it once while downloading, when the speed and time left show, and once done.
     */
    private void watchPatch(MainActivity activity, String downloading, String done) throws Exception {
        Set<String> statuses = new LinkedHashSet<>();
        String remaining = MobileStrings.get(activity, "remaining");
        boolean alive = true;
        while (alive) {
            alive = activity.patchThread.isAlive();
            List<String> texts = Launch.texts(activity.patchView);
            statuses.add(texts.get(0));
            if (downloading != null && texts.get(texts.size() - 2).contains(remaining)) {
                save(activity, downloading);
                downloading = null;
            }
            Thread.sleep(20);
            idleFor(20);
        }
        statuses.add(Launch.texts(activity.patchView).get(0));
        System.out.println("patch statuses seen: " + statuses);
        save(activity, done);
    }

    /** Taps the middle of the patch screen's Start button. */
    private static void tapStart(MainActivity activity) {
        View view = activity.patchView;
        Launch.tap(activity.getWindow().getDecorView(), view.getWidth() * 0.8435f, view.getHeight() * 0.858f);
        idleFor(16);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Two fingers at y: down at x1 and x2, the second then moving out to x3, then both lifting. */
    private static void pinch(View view, float x1, float x2, float x3, float y) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Launch.fingers(view, MotionEvent.ACTION_DOWN, x1, y);
        Launch.fingers(view, MotionEvent.ACTION_POINTER_DOWN | second, x1, y, x2, y);
        idleFor(16);
        Launch.fingers(view, MotionEvent.ACTION_MOVE, x1, y, x3, y);
        idleFor(16);
        Launch.fingers(view, MotionEvent.ACTION_POINTER_UP | second, x1, y, x3, y);
        Launch.fingers(view, MotionEvent.ACTION_UP, x1, y);
    }

    /** Draws the activity's window into target/screens/name; with no name it only draws a frame. */
    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (name == null) return;
        Path file = screens.resolve(name);
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.toAbsolutePath());
    }
}
