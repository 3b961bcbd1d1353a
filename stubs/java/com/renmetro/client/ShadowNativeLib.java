package com.renmetro.client;

import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game core (libmobile2009.so), which is not rebuilt here: a Robolectric
 * shadow of NativeLib, listed under shadows= in robolectric.properties. It skips the library load,
 * records each call that tells the engine something, in order, in {@link #calls}, and serves what
 * the HUD polls from the static fields below, which a run sets after launching the app (unset:
 * zero, no scale request, no cover); {@link #reset()} clears them. The game is ready once
 * startGame was called. The scale that the HUD reports every frame is kept in
 * {@link #hudScaleActual} rather than in the record, and debugLog goes to the log.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {
    public static final List<String> calls = new ArrayList<>();
    public static boolean started;
    public static int[] vitals;
    public static long experience;
    public static int quickSlotMask;
    public static int notifications;
    public static boolean fishingMode;
    public static int scaleRequest = -1;
    public static int hudScaleActual;
    public static long coverRect;

    /** A fresh engine: each launch of the app calls this first. */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        started = false;
        vitals = null;
        experience = 0;
        quickSlotMask = 0;
        notifications = 0;
        fishingMode = false;
        scaleRequest = -1;
        hudScaleActual = 0;
        coverRect = 0;
    }

    /** A copy of the record, for a run to read while the app goes on. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private static void record(String format, Object... args) {
        synchronized (calls) {
            calls.add(String.format(Locale.US, format, args));
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void startGame(String filesRoot) {
        started = true;
        record("startGame(%s)", filesRoot);
    }

    @Implementation
    protected static void setSurface(Surface surface, int width, int height) {
        record("setSurface(%s,%d,%d)", surface == null ? "null" : "surface", width, height);
    }

    @Implementation
    protected static void touchEvent(int action, float x, float y) {
        record("touchEvent(%d,%.0f,%.0f)", action, x, y);
    }

    @Implementation
    protected static void sendText(String text) {
        record("sendText(%s)", text);
    }

    @Implementation
    protected static boolean isGameReady() {
        return started;
    }

    @Implementation
    protected static void keyEvent(int key, boolean down) {
        record("keyEvent(%d,%b)", key, down);
    }

    @Implementation
    protected static void joystickMove(float x, float y) {
        record("joystickMove(%.2f,%.2f)", x, y);
    }

    @Implementation
    protected static void cameraEvent(int type, float x, float y, float value) {
        record("cameraEvent(%d,%.0f,%.0f,%.3f)", type, x, y, value);
    }

    @Implementation
    protected static void openQuickSlotPicker(int slot) {
        record("openQuickSlotPicker(%d)", slot);
    }

    @Implementation
    protected static int getQuickSlotMask() {
        return quickSlotMask;
    }

    @Implementation
    protected static int getHudNotifications() {
        return notifications;
    }

    @Implementation
    protected static void clearHudNotification(int bit) {
        notifications &= ~bit;
        record("clearHudNotification(%d)", bit);
    }

    @Implementation
    protected static long getHudExperience() {
        return experience;
    }

    @Implementation
    protected static boolean isFishingMode() {
        return fishingMode;
    }

    @Implementation
    protected static int[] getHudVitals() {
        return vitals == null ? new int[8] : vitals.clone();
    }

    @Implementation
    protected static int getHudScaleRequest() {
        return scaleRequest;
    }

    @Implementation
    protected static void setHudScaleActual(int scaleThousandths) {
        hudScaleActual = scaleThousandths;
    }

    @Implementation
    protected static long getHudCoverRect() {
        return coverRect;
    }

    @Implementation
    protected static void debugLog(String message) {
        Log.d("NativeLib", message);
    }
}
