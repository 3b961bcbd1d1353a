package com.renmetro.client;

import android.view.Surface;

/**
 * JNI face of the native game core (renderer, world, network) in libmobile2009.so. The HUD polls
 * its state from here and sends input through it; MainActivity starts it, hands it the surface
 * and forwards touches and typed text.
 */
public final class NativeLib {
    static {
        System.loadLibrary("mobile2009");
    }

    private NativeLib() {}

    /** Starts the engine on the files root that the patch keeps current. */
    public static native void startGame(String filesRoot);

    /** Hands the engine its drawing surface; null with a zero size when it is destroyed. */
    public static native void setSurface(Surface surface, int width, int height);

    /** A touch in view pixels, with MotionEvent's action codes (0 down, 1 up, 2 move, 3 cancel). */
    public static native void touchEvent(int action, float x, float y);

    /** A line of chat typed on the keyboard. */
    public static native void sendText(String text);

    public static native boolean isGameReady();

    public static native void keyEvent(int key, boolean down);

    public static native void joystickMove(float x, float y);

    public static native void cameraEvent(int type, float x, float y, float value);

    public static native void openQuickSlotPicker(int slot);

    public static native int getQuickSlotMask();

    public static native int getHudNotifications();

    public static native void clearHudNotification(int bit);

    /** Total in the high 32 bits, current in the low 32 bits. */
    public static native long getHudExperience();

    public static native boolean isFishingMode();

    /** hp, hp max, hp extra, sp, sp max, sp extra, stamina, stamina max. */
    public static native int[] getHudVitals();

    /** Requested HUD scale in thousandths; negative when there is no request. */
    public static native int getHudScaleRequest();

    public static native void setHudScaleActual(int scaleThousandths);

    /** Left, top, right and bottom in 1/10000 of the view, 16 bits each from bit 0 up. */
    public static native long getHudCoverRect();

    public static native void debugLog(String message);
}
