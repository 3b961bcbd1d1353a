/*
 * Draws a touch HUD over the game surface and turns touches into calls on NativeLib and
 * MainActivity. onDraw redraws about every 33 ms and polls NativeLib for vitals, experience,
 * notifications, the quick-slot mask and a cover rectangle. It then paints chrome, joystick,
 * buttons and quick slots with shared Paint objects that the helpers reset before use.
 * onTouchEvent gives each finger one role (joystick, button, camera, quick-slot press, button
 * drag, world drag or pinch) by storing its pointer id, and later MOVE and UP events act on the
 * role whose id matches. Button and quick-slot positions are kept as fractions of the view size,
 * restored from SharedPreferences in the constructor, written back when edited and mirrored to a
 * plain-text layout file, and hudScale multiplies every radius for both drawing and hit tests.
 */
package com.renmetro.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Touch HUD drawn over the game: joystick, action and menu buttons, vitals and a movable quick-slot bar.
 */
public final class MobileHudView extends View {
    /**
     * SharedPreferences file holding the HUD scale, both layout versions, button positions and the
     * quick-slot layout.
     */
    static final String PREFS_NAME = "mobile2009";
    /**
     * Indexed by hudPortraitRace, which drawLivePortrait reads as a digit 0 to 7; hudPortraits
     * holds one decoded bitmap per entry, or null when its asset failed to load.
     */
    private static final String[] PORTRAIT_ASSETS = {
            "warrior_m_hd.png", "assassin_w_hd.png", "sura_m_hd.png", "shaman_w_hd.png",
            "warrior_w_hd.png", "assassin_m_hd.png", "sura_w_hd.png", "shaman_m_hd.png"
    };
    private static final String PREF_HUD_SCALE = "mobile_hud_scale";
    private static final String PREF_HUD_LAYOUT_VERSION = "mobile_hud_layout_version";
    /**
     * A stored layout version below this makes the constructor reset the scale, the quick-slot
     * layout and the key 24 button position, then store this value.
     */
    private static final int HUD_LAYOUT_VERSION = 12;
    private static final float DEFAULT_HUD_SCALE = 0.85f;
    /**
     * clampHudScale keeps every hudScale within MIN_HUD_SCALE..MAX_HUD_SCALE, so a request of 2.0
     * becomes 1.45 and one of 0.5 becomes 0.68.
     */
    private static final float MIN_HUD_SCALE = 0.68f;
    private static final float MAX_HUD_SCALE = 1.45f;
    /**
     * Upper bound for quick-slot indices 0..31, which matches the 32 bits of the int quickSlotMask
     * that isQuickSlotOccupied tests.
     */
    private static final int MAX_MOBILE_QUICK_SLOTS = 32;
    private static final int ICON_DIM = 0xffa8905c;
    private static final int ICON_LIT = 0xfff0dfae;
    /**
     * The attack key is held and repeated rather than pulsed; onTouchEvent, attackRepeat and
     * onDraw each treat it separately from the other keys.
     */
    private static final int KEY_ATTACK = 1;
    // After release the joystick stays drawn for this long.
    private static final long JOY_LINGER_MS = 2000L;

    // {key, x fraction, y fraction, radius fraction of the short side, icon}
    private static final Object[][] BUTTONS = {
            {13, 0.565f, 0.062f, 0.036f, "character"},
            {14, 0.615f, 0.062f, 0.036f, "skill"},
            {15, 0.665f, 0.062f, 0.036f, "quest"},
            {8, 0.715f, 0.062f, 0.036f, "inventory"},
            {22, 0.765f, 0.062f, 0.036f, "chat"},
            {16, 0.815f, 0.062f, 0.036f, "system"},
            {9, 0.247f, 0.905f, 0.027f, "chat"},
            {23, 0.515f, 0.062f, 0.036f, "social"},
            {19, 0.752f, 0.905f, 0.027f, "chat_hide"},
            {KEY_ATTACK, 0.87f, 0.795f, 0.09f, "sword"},
            {5, 0.825f, 0.93f, 0.034f, "pickup"},
            {24, 0.78f, 0.545f, 0.024f, "mount"},
            // Utility, never a quick slot: toggles quick-slot layout editing.
            {100, 0.965f, 0.545f, 0.024f, "slot_edit"}
    };

    // Default quick-slot centres as fractions of the view size.
    private static final float[][] DEFAULT_QUICK_SLOTS = {
            {0.650f, 0.630f}, {0.715f, 0.630f}, {0.780f, 0.630f},
            {0.650f, 0.750f}, {0.715f, 0.750f}, {0.780f, 0.750f},
            {0.620f, 0.860f}, {0.685f, 0.860f}
    };

    /**
     * Camera slider rail: an x fraction of the width and top and bottom y fractions of the height.
     * A press within the end hit zone steps the knob by CAM_STEP_RATIO.
     */
    private static final float CAM_X = 0.045f;
    private static final float CAM_TOP = 0.300f;
    private static final float CAM_BOTTOM = 0.530f;
    private static final float CAM_STEP_RATIO = 0.055f;
    /**
     * Camera distance bounds; their ratio of 25 feeds PINCH_LOG_RANGE.
     */
    private static final float CAM_MIN_DISTANCE = 200.0f;
    private static final float CAM_MAX_DISTANCE = 5000.0f;
    /**
     * Since 5000 / 200 = 25, the value is about 3.22.
     */
    static final double PINCH_LOG_RANGE = Math.log(CAM_MAX_DISTANCE / CAM_MIN_DISTANCE);

    static final boolean CAMERA_SLIDER_VISIBLE = false;
    /**
     * The padlock centre sits this many drawn joystick radii above the joystick centre, so with r
     * = 80 px it is 312 px above.
     */
    private static final float AUTORUN_LOCK_GAP = 3.9f;      // joystick radii above the centre
    /**
     * While autorun is on, onDraw resends the held axes and schedules a redraw at this interval.
     */
    private static final long AUTORUN_PING_MS = 80L;

    private static final boolean CHAT_LINE_TAP_OPENS = false;
    /**
     * Interval at which attackRepeat sends another attack press while the finger stays down.
     */
    private static final long ATTACK_REPEAT_MS = 400L;

    // Inner opening of a quick-slot socket, relative to its radius.
    static final float SLOT_OPENING = 0.900f;
    // Outer rim reach of a quick-slot socket, relative to its radius.
    static final float SLOT_RIM_OUTER = 1.00f;

    /**
     * Bronze tones used by the sweep gradient in drawMetalRing and by the knob and lock gradients.
     */
    private static final int BRONZE = 0xffa8823c;
    private static final int BRONZE_DIM = 0xff6a4f20;
    private static final int BRONZE_LIT = 0xffe8ce92;
    private static final int BRONZE_DARK = 0xff32240e;

    /**
     * Top and bottom colours of the unpressed drawDisc gradient; both keep partial alpha so the
     * scene shows through the buttons.
     */
    private static final int GLASS_TOP = 0xc0261b18;
    private static final int GLASS_BOT = 0xe4080606;

    /**
     * Uptime at which drawLivePortrait may next read the portrait file; it limits reads to one per
     * second.
     */
    private long nextPortraitReadMs;
    /**
     * Uptime of the last 400 ms poll in onDraw for notifications, experience, fishing mode and the
     * quick-slot mask.
     */
    private long hudNotificationsCheckedMs;
    /**
     * Bit set from NativeLib.getHudNotifications; notificationBitFor maps keys 13, 14 and 15 to
     * bits 1, 2 and 4.
     */
    private int hudNotifications;
    /**
     * Current experience as a 0..1 ratio, split across four orbs by drawLiveHoleBackplates.
     */
    private float hudExpRatio;
    /**
     * When set, the attack button shows the fish icon instead of the sword.
     */
    private boolean fishingMode;

    /**
     * Shared fill, stroke and text paints; the helpers reset them before use so settings from one
     * drawing do not leak into the next.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for every bitmap draw; its alpha is lowered for pressed atlas icons and set back to 255
     * right after.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap[] hudPortraits = new Bitmap[PORTRAIT_ASSETS.length];
    private final Path path = new Path();
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Current button centres as fractions of width and height, parallel to BUTTONS.
     * loadButtonLayout fills it and button drags overwrite entries.
     */
    private final float[][] buttonPos =
            new float[BUTTONS.length][2]; // fractions of the surface, indexed with BUTTONS
    /**
     * Reused even-odd path for the ring of an occupied quick-slot socket.
     */
    private final Path slotGapPath = new Path();

    /**
     * Uptime when the joystick finger last lifted; 0 means never, which keeps isJoystickLingering
     * false.
     */
    private long joyReleaseMs = 0;
    /**
     * Pointer ids that own each touch role, with -1 meaning the role is free. Down events claim a
     * role only when it is -1, so each role follows one finger.
     */
    private int joyPointer = -1;
    private int btnMovePointer = -1;
    private int btnMoveIndex = -1;
    private int buttonPointer = -1;
    private int cameraPointer = -1;
    /**
     * Key of the button currently shown pressed; 0 means none.
     */
    private int activeKey = 0;
    /**
     * Camera zoom knob position, clamped to 0..1 by setCameraKnob.
     */
    private float cameraKnob = 0.780f; // 0..1
    /**
     * Stamina ratio 0..1 from the last vitals, drawn as a thin bar when stamina max is positive.
     */
    private float stRatio;

    /**
     * Size multiplier for every HUD radius; each assignment either clamps it with clampHudScale or
     * uses the default.
     */
    private float hudScale = DEFAULT_HUD_SCALE;
    /**
     * Portrait index 0..7 read from the portrait file; it stays 0 until a file is read.
     */
    private int hudPortraitRace;
    /**
     * Main-thread handler that carries the attack repeat and the quick-slot hold timers, so a lift
     * can cancel them with removeCallbacks.
     */
    private final Handler holdHandler = new Handler(Looper.getMainLooper());
    private final Runnable attackRepeat =
            new Runnable() {
                @Override
                public void run() {
                    // Checks on each run that the attack finger is still down, so a lift that
                    // clears buttonPointer or activeKey ends the chain even if a run was already
                    // pending.
                    if (buttonPointer >= 0 && activeKey == KEY_ATTACK) {
                        NativeLib.keyEvent(KEY_ATTACK, true);
                        holdHandler.postDelayed(this, ATTACK_REPEAT_MS);
                    }
                }
            };
    // A held quick slot in edit mode opens the picker for that slot.
    private final Runnable quickSlotHold =
            new Runnable() {
                @Override
                public void run() {
                    // Runs 420 ms after a press. The checks make it do nothing once the slot
                    // finger has lifted, or when the press began outside edit mode.
                    if (layoutPointer >= 0 && layoutSlot >= 0 && layoutWasEditMode) {
                        quickSlotLongPress = true;
                        // Passes the slot's own index, not its position in hudQuickSlots.
                        NativeLib.openQuickSlotPicker(hudQuickSlots.get(layoutSlot).index);
                    }
                }
            };

    /**
     * Reused clip path for the experience orbs.
     */
    private final Path expClip = new Path();
    private final Path hudShadowPath = new Path();
    /**
     * Pointer id pressing or dragging a quick slot; layoutSlot is that slot's position in
     * hudQuickSlots.
     */
    private int layoutPointer = -1;
    /**
     * Second finger of a two-finger pinch, paired with freePointer; pinchLastSpan is the previous
     * finger distance in pixels.
     */
    private int pinchPointer = -1;
    private float pinchLastSpan;
    private boolean pinchActive;
    /**
     * Set when a pinch ends; it blocks new world drags until every finger of the pinch has lifted.
     */
    private boolean freeBlocked;
    /**
     * Time, action and pointer index of the last delivered event, used to drop a repeated
     * delivery.
     */
    private long lastTouchEventTime = Long.MIN_VALUE;
    private int lastTouchAction = -1;
    private int lastTouchIndex = -1;
    private int layoutSlot = -1;
    /**
     * Edit mode as it was when the slot was pressed, so toggling edit mode during the press does
     * not change what the lift does.
     */
    private boolean layoutWasEditMode;
    /**
     * Set by quickSlotHold; after that, moves and the lift go to MainActivity.sendHudTouch instead
     * of dragging or tapping the slot.
     */
    private boolean quickSlotLongPress;

    /**
     * Screen position of the quick-slot or edit-toggle press, used as the origin for the drag
     * threshold.
     */
    private float quickSlotX;
    private float quickSlotY;
    private boolean quickSlotEditMode;
    /**
     * Whether an edit-mode slot drag went past 0.012 of the short side; the lift then saves the
     * layout instead of opening the picker.
     */
    private boolean layoutMoved;
    /**
     * Autorun keeps the character walking up the screen after the finger lifts.
     */
    private boolean autoRun;
    /**
     * Set while the joystick finger rests on the padlock; lifting there starts autorun.
     */
    private boolean joyLockArmed;
    // Whether the joystick finger moved past the tap threshold.
    private boolean joyTravelled;
    /**
     * Press time and position of the joystick finger, used for the tap test on lift and for the
     * travel threshold.
     */
    private long joyDownMs;
    private float joyDownX, joyDownY;
    /**
     * Centre of the floating joystick in pixels; 0 means unset, and drawing then uses 0.093 of the
     * width by 0.832 of the height.
     */
    private float joyCenterX, joyCenterY;
    /**
     * Current axes, each within -1..1 with a vector length of at most 1; they also set the drawn
     * knob offset.
     */
    private float joyX, joyY;
    /**
     * System.nanoTime of the last joystick axes sent; 0 forces the next update to be sent at once.
     */
    private long lastJoystickDispatchNs;
    /**
     * Whether the dragged button actually moved, so a plain touch does not rewrite the saved
     * positions.
     */
    private boolean btnMoved;

    /**
     * Chat tray shown state, toggled by key 19; while it is shown and input is closed, touches on
     * the chat line are swallowed.
     */
    private boolean chatTrayVisible = true;
    /**
     * Chat input open state, toggled by key 9; while it is open, the joystick does not spawn in
     * the bottom 18% of the height.
     */
    private boolean chatInputVisible;

    // Last vitals: hp, hp max, hp extra, sp, sp max, sp extra, stamina, stamina max.
    private int[] hudVitals = new int[8];
    /**
     * Separate paints for the vitals, so the bars leave fill, edge and text untouched.
     */
    private final Paint vitalPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            vitalText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path vitalClip = new Path();
    private final RectF vitalRect = new RectF();
    /**
     * False until vitals with a positive hp max arrive, and again after a failed poll;
     * drawVitalBars draws nothing while it is false.
     */
    private boolean hudVitalsValid;
    /**
     * Quick slots in display order; later entries are drawn on top and hit-tested first.
     */
    private final ArrayList<HudQuickSlot> hudQuickSlots = new ArrayList<>();
    /**
     * Bit i set means quick slot i holds something; it is read from NativeLib every 400 ms.
     */
    private int quickSlotMask;

    /**
     * One quick slot: its fixed index, its centre as fractions of width and height, and its radius
     * as a fraction of the short side before hudScale.
     */
    private static final class HudQuickSlot {
        final int index;
        float x;
        float y;
        float radius;

        HudQuickSlot(int index, float x, float y, float radius) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }

    /**
     * Restores the scale and both layouts, publishes the layout file, sets up the paints and
     * decodes the art assets. A failure while decoding leaves that bitmap null, and the drawing
     * code then skips it or falls back. The closing postInvalidateDelayed starts the redraw loop
     * that onDraw keeps going.
     */
    public MobileHudView(Context context) {
        super(context);
        // Migration and loading read the same preferences file that every later save writes.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An older layout version resets the scale, the quick-slot layout and the mount button position.
        if (sp.getInt(PREF_HUD_LAYOUT_VERSION, 0) < HUD_LAYOUT_VERSION) {
            hudScale = DEFAULT_HUD_SCALE;
            SharedPreferences.Editor migration = sp.edit()
                    .putFloat(PREF_HUD_SCALE, hudScale)
                    .putInt(PREF_HUD_LAYOUT_VERSION, HUD_LAYOUT_VERSION)
                    .remove("mobile_quickslot_layout_saved");
            // Removing every x, y and active key for all 32 indices, plus the saved flag, makes
            // loadQuickSlotLayout fall back to the first six default slots.
            for (int i = 0; i < MAX_MOBILE_QUICK_SLOTS; i++) {
                migration.remove("mobile_quickslot_x_" + i)
                        .remove("mobile_quickslot_y_" + i)
                        .remove("mobile_quickslot_active_" + i);
            }
            for (int i = 0; i < BUTTONS.length; i++) {
                int key = (Integer) BUTTONS[i][0];
                // Only the key 24 button loses its stored position; other moved buttons keep
                // theirs.
                if (key == 24) {
                    migration.remove("mobile_btn_x_" + i)
                            .remove("mobile_btn_y_" + i);
                }
            }
            // commit() writes to storage before returning; the loaders below then read the
            // migrated values.
            migration.commit();
        } else {
            // Clamped so a stored value outside the range cannot size the HUD beyond its limits.
            hudScale = clampHudScale(sp.getFloat(PREF_HUD_SCALE, DEFAULT_HUD_SCALE));
        }
        loadQuickSlotLayout(sp);
        loadButtonLayout(sp);
        writeSharedHudLayout();
        // Required so that onDraw runs for this View.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(2.5f);
        edge.setColor(Color.rgb(174, 135, 65));
        text.setColor(Color.rgb(230, 215, 177));
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // Each asset is decoded in its own try block, so one missing file does not stop the others
        // from loading.
        try (InputStream in =
                context.getAssets().open("overrides/mobile2009/hud_v4_live_holes.png")) {
            hudOverlay = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.e("Mobile2009", "HUD V4 overlay could not be loaded", t);
            hudOverlay = null;
        }
        try (InputStream in =
                context.getAssets().open("overrides/mobile2009/hud_icon_atlas.png")) {
            hudIconAtlas = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.e("Mobile2009", "HUD icon atlas could not be loaded", t);
            hudIconAtlas = null;
        }
        try (InputStream in =
                context.getAssets().open("overrides/mobile2009/hud_utility_atlas.png")) {
            hudUtilityAtlas = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.e("Mobile2009", "HUD utility atlas could not be loaded", t);
            hudUtilityAtlas = null;
        }
        try (InputStream in = context.getAssets().open("overrides/mobile2009/hud_exp_orb.png")) {
            hudExpOrb = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            hudExpOrb = null; // the exp-orb code below falls back to a vector gradient
        }
        // A failed portrait leaves its entry null, and drawLivePortrait then draws no face for
        // that index.
        for (int i = 0; i < PORTRAIT_ASSETS.length; i++) {
            try (InputStream in =
                    context.getAssets().open("overrides/mobile2009/portraits/" + PORTRAIT_ASSETS[i])) {
                hudPortraits[i] = BitmapFactory.decodeStream(in);
            } catch (Throwable t) {
                Log.e("Mobile2009", "HUD portrait could not be loaded: " + PORTRAIT_ASSETS[i], t);
            }
        }
        // Starts the redraw loop; after this, onDraw reposts itself on every frame.
        postInvalidateDelayed(33);
    }

    /**
     * True during the JOY_LINGER_MS after a release while no finger holds the joystick, so the
     * stick stays drawn for 2 s after the lift.
     */
    private boolean isJoystickLingering() {
        return joyPointer < 0
                && joyReleaseMs > 0L
                && SystemClock.uptimeMillis() - joyReleaseMs < JOY_LINGER_MS;
    }

    // --- Quick slots ------------------------------------------------------------------------------

    // Slots beyond the defaults fill a six-column grid.
    private static float defaultQuickSlotX(int index) {
        if (index < DEFAULT_QUICK_SLOTS.length) return DEFAULT_QUICK_SLOTS[index][0];
        // Example: index 15 is 7 past the defaults, so its column is 7 % 6 = 1 and x = 0.620 +
        // 0.055 = 0.675.
        return 0.620f + (index - DEFAULT_QUICK_SLOTS.length) % 6 * 0.055f;
    }

    private static float defaultQuickSlotY(int index) {
        if (index < DEFAULT_QUICK_SLOTS.length) return DEFAULT_QUICK_SLOTS[index][1];
        // The same index 15 has row 7 / 6 = 1, so y = 0.550 + 0.090 = 0.640; integer division puts
        // six slots in each row.
        return 0.550f + (index - DEFAULT_QUICK_SLOTS.length) / 6 * 0.090f;
    }

    /**
     * Recycles every decoded bitmap and nulls its field, so later draws take the null-bitmap
     * paths. Nothing here loads them again.
     */
    void releaseArt() {
        if (hudOverlay != null) {
            hudOverlay.recycle();
            hudOverlay = null;
        }
        if (hudIconAtlas != null) {
            hudIconAtlas.recycle();
            hudIconAtlas = null;
        }
        if (hudUtilityAtlas != null) {
            hudUtilityAtlas.recycle();
            hudUtilityAtlas = null;
        }
        if (hudExpOrb != null) {
            hudExpOrb.recycle();
            hudExpOrb = null;
        }
        for (int i = 0; i < hudPortraits.length; i++) {
            if (hudPortraits[i] != null) {
                hudPortraits[i].recycle();
                hudPortraits[i] = null;
            }
        }
    }

    /**
     * Example: 2.0 becomes 1.45 and 0.5 becomes 0.68.
     */
    private static float clampHudScale(float scale) {
        return Math.max(MIN_HUD_SCALE, Math.min(MAX_HUD_SCALE, scale));
    }

    // Without a saved layout, the first six slots are shown.
    private void loadQuickSlotLayout(SharedPreferences sp) {
        // Clearing first means a reload never duplicates slots.
        hudQuickSlots.clear();

        boolean savedLayout = sp.getBoolean("mobile_quickslot_layout_saved", false);
        for (int i = 0; i < MAX_MOBILE_QUICK_SLOTS; i++) {
            // With a saved layout only the indices flagged active load; without one, indices 0..5
            // load. Missing coordinates fall back to the default positions.
            if (savedLayout ? !sp.getBoolean("mobile_quickslot_active_" + i, false) : i >= 6) continue;
            float x = sp.getFloat("mobile_quickslot_x_" + i, defaultQuickSlotX(i));
            float y = sp.getFloat("mobile_quickslot_y_" + i, defaultQuickSlotY(i));
            // 0.046 is the radius as a fraction of the short side; drawing multiplies it by
            // hudScale.
            hudQuickSlots.add(new HudQuickSlot(i, x, y, 0.046f));
        }
    }

    /**
     * A stored button layout version below this resets every button to its BUTTONS position.
     */
    private static final int BUTTON_LAYOUT_VERSION = 2;

    private void loadButtonLayout(SharedPreferences sp) {
        // A missing version reads as 1, so a first start also takes the table positions and stores
        // them.
        boolean restoreDefaults = sp.getInt("mobile_btn_layout_version", 1) < BUTTON_LAYOUT_VERSION;
        if (restoreDefaults) {
            // The table positions loaded below are stored at once, so the old ones do not come
            // back at the next start.
            sp.edit().putInt("mobile_btn_layout_version", BUTTON_LAYOUT_VERSION).apply();
        }
        for (int i = 0; i < BUTTONS.length; i++) {
            int key = (Integer) BUTTONS[i][0];
            // Keys 19, 23, 9 and 100 always use their table positions; isMovableButton excludes
            // the same four keys, so edits never move them.
            if (restoreDefaults
                    || key == 19
                    || key == 23
                    || key == 9
                    || key == 100) {
                buttonPos[i][0] = (Float) BUTTONS[i][1];
                buttonPos[i][1] = (Float) BUTTONS[i][2];
            } else {
                // Other buttons take the stored fraction, or the table value when none is stored.
                buttonPos[i][0] = sp.getFloat("mobile_btn_x_" + i, (Float) BUTTONS[i][1]);
                buttonPos[i][1] = sp.getFloat("mobile_btn_y_" + i, (Float) BUTTONS[i][2]);
            }
        }
        if (restoreDefaults) persistButtonLayout();
    }

    /**
     * Writes the position of every button, including the fixed ones, under its BUTTONS index, so
     * stored positions follow table order rather than keys.
     */
    private void persistButtonLayout() {
        SharedPreferences.Editor editor =
                getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < BUTTONS.length; i++) {
            editor.putFloat("mobile_btn_x_" + i, buttonPos[i][0]);
            editor.putFloat("mobile_btn_y_" + i, buttonPos[i][1]);
        }
        editor.apply();
    }

    /**
     * Buttons the user may drag while editing; it excludes the same keys that loadButtonLayout
     * keeps at fixed positions.
     */
    private boolean isMovableButton(int i) {
        int key = (Integer) BUTTONS[i][0];
        return key != 9 && key != 19 && key != 23 && key != 100;
    }

    /**
     * Returns the BUTTONS index of the movable button under (x, y), or -1. It scans from the end
     * so a later entry wins where two overlap, and it accepts touches within 1.25 times the drawn
     * radius.
     */
    private int hitMovableButton(float x, float y) {
        final float w = getWidth(), h = getHeight(), m = Math.min(w, h);
        for (int i = BUTTONS.length - 1; i >= 0; i--) {
            if (!isMovableButton(i)) continue;
            float dx = x - buttonX(i, w), dy = y - buttonY(i, h);
            float r = (Float) BUTTONS[i][3] * m * hudScale * 1.25f;
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    /**
     * Stores the whole quick-slot bar. It first marks all 32 indices inactive so a deleted slot
     * does not load again, then flags and positions each slot on the bar. Afterwards it
     * republishes the layout file and calls NativeLib.openQuickSlotPicker(-1).
     */
    private void persistQuickSlotLayout() {
        SharedPreferences.Editor editor =
                getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("mobile_quickslot_layout_saved", true);
        for (int i = 0; i < MAX_MOBILE_QUICK_SLOTS; i++) editor.putBoolean("mobile_quickslot_active_" + i, false);
        for (HudQuickSlot slot : hudQuickSlots) {
            editor.putBoolean("mobile_quickslot_active_" + slot.index, true);
            editor.putFloat("mobile_quickslot_x_" + slot.index, slot.x);
            editor.putFloat("mobile_quickslot_y_" + slot.index, slot.y);
        }
        editor.apply();
        writeSharedHudLayout();
        NativeLib.openQuickSlotPicker(-1);
    }

    /**
     * Clamps, stores and publishes the scale, then redraws; updateHudCover calls this whenever
     * NativeLib requests a scale.
     */
    public void setHudScale(float scale) {
        hudScale = clampHudScale(scale);
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(PREF_HUD_SCALE, hudScale)
                .apply();
        writeSharedHudLayout();
        NativeLib.openQuickSlotPicker(-1);
        invalidate();
    }

    public float getHudScale() {
        return hudScale;
    }

    public void resetHudScale() {
        setHudScale(DEFAULT_HUD_SCALE);
    }

    // Publishes the current layout to mobile2009_hud_layout.cfg in the app's files directory.
    private void writeSharedHudLayout() {
        // Uses the external files directory when one is available and internal storage otherwise;
        // drawLivePortrait picks its directory the same way.
        File base = getContext().getExternalFilesDir(null);
        if (base == null) base = getContext().getFilesDir();
        File out = new File(base, "mobile2009_hud_layout.cfg");
        // Example output: the lines version=1, scale=0.85 and edit=0, then one
        // slot.<index>=x,y,radius line per slot, such as slot.3=0.65,0.75,0.046.
        StringBuilder doc = new StringBuilder(256);
        doc.append("version=1\n");
        doc.append("scale=").append(hudScale).append('\n');
        doc.append("edit=").append(quickSlotEditMode ? 1 : 0).append('\n');
        for (HudQuickSlot slot : hudQuickSlots) {
            doc.append("slot.").append(slot.index).append('=')
                    .append(slot.x).append(',').append(slot.y).append(',').append(slot.radius).append('\n');
        }
        FileOutputStream stream = null;
        try {
            // append is false, so each call replaces the whole file.
            stream = new FileOutputStream(out, false);
            stream.write(doc.toString().getBytes("US-ASCII"));
        } catch (IOException exception) {
            Log.e("Mobile2009", "HUD layout could not be published", exception);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Any Throwable from NativeLib.isGameReady counts as not ready, which turns drawing and touch
     * handling off instead of failing.
     */
    private boolean ready() {
        try {
            return NativeLib.isGameReady();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Each frame refreshes the cover rectangle, draws chrome, joystick and lock, polls the native
     * state on its timers, draws buttons, quick slots and the slot editor, then schedules the next
     * frame 33 ms later.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!ready()) {
            // Until the game is ready, the HUD is cleared and checked again every 250 ms instead
            // of every 33 ms.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            postInvalidateDelayed(250);
            return;
        }
        final float w = getWidth(), h = getHeight();
        float m = Math.min(w, h);
        // Runs first so that every isCovered test in this frame uses this frame's cover rectangle
        // and scale.
        updateHudCover(w, h);
        // Panel chrome, vitals, portrait and experience orbs are drawn only when the overlay
        // bitmap loaded.
        if (hudOverlay != null) {
            drawLiveHoleBackplates(canvas, w, h);
            drawResponsiveChrome(canvas, w, h);
        }

        if (joyPointer >= 0 || autoRun || isJoystickLingering()) {
            // Without a stored centre the joystick is drawn at its default spot. Its drawn radius
            // is 0.094 of the short side times hudScale, smaller than the 0.122 used to normalise
            // touches.
            float cx = joyCenterX > 0 ? joyCenterX : w * 0.093f;
            float cy = joyCenterY > 0 ? joyCenterY : h * 0.832f;
            float r = 0.094f * m * hudScale;
            drawJoystick(canvas, cx, cy, r);
            drawAutoRunLock(canvas, cx, cy, r);
        }
        drawCameraSlider(canvas, w, h, m * hudScale);

        final long now = SystemClock.uptimeMillis();
        if (autoRun) {
            // Example: with pings every 80 ms, a frame 81 ms after the last ping resends the axes,
            // and the extra postInvalidateDelayed keeps frames coming at that interval.
            if (now - lastAutoRunPingMs >= AUTORUN_PING_MS) {
                lastAutoRunPingMs = now;
                // Autorun re-sends the held axes on every ping.
                NativeLib.joystickMove(joyX, joyY);
            }
            postInvalidateDelayed(AUTORUN_PING_MS);
        }
        // Polls on a 400 ms timer; each query has its own catch, so one failing query resets only
        // its own value.
        if (now - hudNotificationsCheckedMs > 400) {
            hudNotificationsCheckedMs = now;
            try {
                hudNotifications = NativeLib.getHudNotifications();
            } catch (Throwable t) {
                hudNotifications = 0;
            }
            // Packed as total (high 32 bits) and current (low 32 bits).
            try {
                long exp = NativeLib.getHudExperience();
                // Example: 1000 in the high half and 250 in the low half give a ratio of 0.25, and
                // a zero total gives 0.
                long total = (exp >>> 32) & 0xFFFFFFFFL;
                long have = exp & 0xFFFFFFFFL;
                hudExpRatio =
                        total > 0
                                ? Math.max(0f, Math.min(1f, (float) ((double) have / total)))
                                : 0f;
            } catch (Throwable t) {
                hudExpRatio = 0f;
            }
            try {
                fishingMode = NativeLib.isFishingMode();
            } catch (Throwable t) {
                fishingMode = false;
            }
            // A change in the mask is logged together with the slot indices on the bar.
            int previousMask = quickSlotMask;
            try {
                quickSlotMask = NativeLib.getQuickSlotMask();
            } catch (Throwable t) {
                quickSlotMask = 0;
            }
            if (quickSlotMask != previousMask) {
                try {
                    StringBuilder drawn = new StringBuilder();
                    for (HudQuickSlot slot : hudQuickSlots) drawn.append(slot.index).append(',');
                    NativeLib.debugLog("quickSlotMask=" + Integer.toBinaryString(quickSlotMask)
                            + " drawnSlots=" + drawn);
                } catch (Throwable ignored) { }
            }
        }
        // Vitals are polled every 100 ms; an array with fewer than eight entries is ignored and
        // leaves the previous values.
        if (now - hudVitalsCheckedMs > 100) {
            hudVitalsCheckedMs = now;
            try {
                int[] v = NativeLib.getHudVitals();
                if (v != null && v.length >= 8) updateVitals(v, now);
            } catch (Throwable t) {
                hudVitalsValid = false;
            }
        }
        // Covered buttons are neither drawn nor hit-tested. Only the keys for which
        // isNeverCoveredKey is false (1, 5, 24 and 100) can be hidden this way.
        for (int i = 0; i < BUTTONS.length; i++) {
            Object[] b = BUTTONS[i];
            float r = (Float) b[3] * m * hudScale;
            int key = (Integer) b[0];
            float x = buttonX(i, w), y = buttonY(i, h);
            if (!isNeverCoveredKey(key) && isCovered(x, y, r)) continue;
            if (key == KEY_ATTACK)
                drawAttackButton(
                        canvas,
                        x,
                        y,
                        r,
                        activeKey == key || key == KEY_ATTACK && attackLatched,
                        fishingMode);
            else drawDisc(canvas, x, y, r, (String) b[4], activeKey == key);
            // Notification dots for keys 13, 14 and 15 appear while their bit is set in
            // hudNotifications.
            int noticeBit = notificationBitFor(key);
            if (noticeBit != 0 && (noticeBit & hudNotifications) != 0)
                drawNotificationDot(canvas, x, y, r);
            // The move badge marks draggable buttons only while edit mode is on.
            if (quickSlotEditMode && isMovableButton(i)) drawMoveBadge(canvas, x, y, r);
        }
        // Quick slots first, then the edit controls above them.
        drawQuickSlots(canvas, w, h, m);
        if (quickSlotEditMode) drawQuickSlotEditor(canvas, w, h, m);

        // Keeps the frame loop running at about 30 frames a second.
        postInvalidateDelayed(33);
    }

    // The native side reports a rectangle, in 1/10000 of the view, that hides HUD controls under it.
    private void updateHudCover(float w, float h) {
        // A non-negative scale request is in thousandths, so 850 becomes 0.85. The scale in effect
        // is reported back rounded to thousandths, so 0.85 gives 850.
        try {
            int scale = NativeLib.getHudScaleRequest();
            if (scale >= 0) setHudScale(scale / 1000f);
            NativeLib.setHudScaleActual((int) (hudScale * 1000f + 0.5f));
            // The long packs left, top, right and bottom as 16-bit fields from low to high, each
            // in 1/10000 of the width or height. A left field of 5000 on a view 2000 px wide gives
            // 1000 px.
            long r = NativeLib.getHudCoverRect();
            coverLeft = (r & 0xFFFFL) * w / 10000f;
            coverTop = ((r >>> 16) & 0xFFFFL) * h / 10000f;
            coverRight = ((r >>> 32) & 0xFFFFL) * w / 10000f;
            coverBottom = ((r >>> 48) & 0xFFFFL) * h / 10000f;
        } catch (Throwable t) {
            // Any failure empties the rectangle, which isCovered treats as covering nothing.
            coverLeft = coverTop = coverRight = coverBottom = 0f;
        }
    }

    /**
     * Cover rectangle in pixels; controls that overlap it, with a margin, are hidden and ignore
     * touches.
     */
    private float coverLeft, coverTop, coverRight, coverBottom;

    private void drawResponsiveChrome(Canvas canvas, float w, float h) {
        drawPlayerPanelChrome(canvas, w, h);
    }

    /** Player panel: portrait ring and three rails with the HP/SP bars. */
    private void drawPlayerPanelChrome(Canvas canvas, float w, float h) {
        // Portrait centre and ring radius; the rails run from the left-edge offset to 0.235 of the
        // width.
        final float m = Math.min(w, h);
        final float cx = w * 0.038f;
        final float cy = h * 0.061f;
        final float r = 0.054f * m * hudScale;
        final float railLeft = 0.064f * w;
        final float railRight = w * 0.235f;
        // Three rail bands as height fractions; the second and third enclose the HP and SP bars
        // that drawVitalBars draws at the same heights.
        float[][] rows = {{0.014f, 0.043f}, {0.044f, 0.068f}, {0.069f, 0.093f}};
        for (int row = 0; row < 3; row++) {
            float[] rail = rows[row];
            dstRect.set(railLeft, rail[0] * h, railRight, rail[1] * h);
            fill.reset();
            fill.setAntiAlias(true);
            fill.setColor(0x180a0806);
            canvas.drawRoundRect(dstRect, 0.006f * m, 0.006f * m, fill);
            edge.reset();
            edge.setAntiAlias(true);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(Math.max(1.5f, 0.0023f * m));
            edge.setColor(0xd8a8823c);
            canvas.drawRoundRect(dstRect, 0.006f * m, 0.006f * m, edge);
        }
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0x506a4f20);
        // Strip joining the portrait ring to the rails, drawn before the ring so the ring covers
        // its left end.
        canvas.drawRect(cx + r * 0.72f, 0.022f * h,
                0.008f * m + railLeft, h * 0.087f, fill);
        // The bars go first and the portrait, shadow and two rings after, so the rings overlap the
        // left ends of the bars.
        drawVitalBars(canvas, w, h, m, cx + r, railRight);
        drawLivePortrait(canvas, w, h, cx, cy, r * 0.72f);
        drawShadow(canvas, cx, cy, r);
        drawMetalRing(canvas, cx, cy, r, r * 0.13f);
        drawMetalRing(canvas, cx, cy, r * 0.790f, r * 0.045f);
    }

    /**
     * Displayed HP and SP ratios and their pale trails; a trail above its ratio marks recent loss.
     */
    private float hpRatio, spRatio;
    private float hpTrail, spTrail;
    /**
     * Uptime until which each trail holds still before it decays.
     */
    private long hpTrailHoldUntil, spTrailHoldUntil;
    /**
     * Poll time of the vitals and last frame time of the bars; 0 means no frame yet, so the first
     * decay step is zero.
     */
    private long hudVitalsCheckedMs, hudVitalsLastFrameMs;

    /**
     * Clamped to 0..1, and a zero or negative max gives 0. Example: 600 of 1000 gives 0.6.
     */
    private static float ratioOf(int value, int max) {
        return max > 0 ? Math.max(0f, Math.min(1f, value / (float) max)) : 0f;
    }

    /**
     * Stores the new ratios and restarts the trail hold on a drop. Example: HP falls from 0.8 to
     * 0.5, so hpTrail stays at 0.8 and holds for 350 ms. decayTrail then lowers it by 0.0009 per
     * ms, and it reaches 0.5 about 333 ms later.
     */
    private void updateVitals(int[] v, long now) {
        float hp = ratioOf(v[0], v[1]);
        float sp = ratioOf(v[3], v[4]);
        // A drop below the current value holds the trail for 350 ms before it decays.
        if (!hudVitalsValid || hp >= hpTrail) hpTrail = hp;
        else if (hp < hpRatio) hpTrailHoldUntil = now + 350L;
        if (!hudVitalsValid || sp >= spTrail) spTrail = sp;
        else if (sp < spRatio) spTrailHoldUntil = now + 350L;

        hpRatio = hp;
        spRatio = sp;
        stRatio = ratioOf(v[6], v[7]);
        System.arraycopy(v, 0, hudVitals, 0, hudVitals.length);
        // A zero hp max marks the vitals invalid, which hides the bars.
        hudVitalsValid = v[1] > 0;
    }

    /**
     * Returns the trail for this frame: it never falls below the current ratio, stays put while
     * held, and otherwise drops by 0.0009 per elapsed ms. Example: trail 0.7, current 0.4 and 50
     * ms elapsed give 0.655.
     */
    private static float decayTrail(float trail, float current, long now, long heldUntil,
                                    long elapsed) {
        if (trail <= current || now < heldUntil) return Math.max(trail, current);
        return Math.max(current, trail - elapsed * 0.0009f);
    }

    private void drawVitalBars(Canvas canvas, float w, float h, float m, float left, float right) {
        if (!hudVitalsValid) return;
        long now = SystemClock.uptimeMillis();
        long elapsed = hudVitalsLastFrameMs == 0L ? 0L : now - hudVitalsLastFrameMs;
        hudVitalsLastFrameMs = now;
        // Capping the step at 100 ms stops a long pause between frames from dropping a trail by
        // more than 0.09 at once.
        elapsed = Math.min(elapsed, 100L);
        hpTrail = decayTrail(hpTrail, hpRatio, now, hpTrailHoldUntil, elapsed);
        spTrail = decayTrail(spTrail, spRatio, now, spTrailHoldUntil, elapsed);

        float inset = Math.max(2f, 0.0035f * m);
        left += inset;
        right -= inset;
        // The limit ratio adds the non-negative extra value to the current one. Example: 600 hp
        // plus 200 extra out of 1000 max draws the limit band to 0.8 behind a fill of 0.6.
        drawVitalBar(canvas, left, 0.044f * h + inset, right, 0.068f * h - inset,
                hpRatio, ratioOf(hudVitals[0] + Math.max(0, hudVitals[2]), hudVitals[1]), hpTrail,
                0xffe2493b, 0xff9e1a14, 0x90ff8a7a,
                hudVitals[0] + " / " + hudVitals[1]);
        drawVitalBar(canvas, left, 0.069f * h + inset, right, 0.093f * h - inset,
                spRatio, ratioOf(hudVitals[3] + Math.max(0, hudVitals[5]), hudVitals[4]), spTrail,
                0xff4f8bea, 0xff1c4aa3, 0x9080b4ff,
                hudVitals[3] + " / " + hudVitals[4]);
        // The thin stamina bar appears only when stamina max is positive; a limit colour of 0 and
        // null text leave out its limit band and number.
        if (hudVitals[7] > 0) {
            drawVitalBar(canvas, left, h * 0.0955f, right, h * 0.1005f, stRatio, stRatio, stRatio,
                    0xfff2cf5b, 0xffb98a1e, 0, null);
        }
    }

    /**
     * Draws these layers, all clipped to the rounded bar: a dark track, a pale trail when it is
     * ahead of the ratio, a limit band when it is ahead of the ratio, and a gradient fill with a
     * highlight band. An outline and centred text follow. A rectangle of zero width or height
     * draws nothing.
     */
    private void drawVitalBar(Canvas canvas, float left, float top, float right, float bottom,
                              float ratio, float limitRatio, float trailRatio, int highColor,
                              int lowColor, int limitColor, String numericText) {
        if (right <= left || bottom <= top) return;
        // Half the height gives fully rounded ends.
        float radius = (bottom - top) * 0.5f;
        float width = right - left;
        vitalRect.set(left, top, right, bottom);
        vitalClip.reset();
        vitalClip.addRoundRect(vitalRect, radius, radius, Path.Direction.CW);

        vitalPaint.reset();
        vitalPaint.setAntiAlias(true);
        vitalPaint.setColor(0xe00c0907);
        canvas.drawRoundRect(vitalRect, radius, radius, vitalPaint);

        canvas.save();
        canvas.clipPath(vitalClip);
        // Trail and limit are drawn before the fill, so the fill covers the part they share.
        if (trailRatio > ratio) {
            vitalPaint.setColor(0xb8f3dfc4);
            vitalRect.set(left, top, left + width * trailRatio, bottom);
            canvas.drawRoundRect(vitalRect, radius, radius, vitalPaint);
        }
        if (limitColor != 0 && limitRatio > ratio) {
            vitalPaint.setColor(limitColor);
            vitalRect.set(left, top, left + width * limitRatio, bottom);
            canvas.drawRoundRect(vitalRect, radius, radius, vitalPaint);
        }
        if (ratio > 0f) {
            float filledWidth = width * ratio;
            // The fill rectangle is at least one bar height wide so its rounded left cap keeps its
            // shape, and the clipRect below cuts it to the true width. Example: ratio 0.02 on a
            // 300 px bar 20 px tall is 6 px wide but is cut from a 20 px rounded rectangle.
            float filledRight = left + Math.max((bottom - top), filledWidth);
            canvas.save();
            canvas.clipRect(left, top, left + filledWidth, bottom);
            vitalPaint.setShader(new LinearGradient(0f, top, 0f, bottom,
                    new int[] {highColor, lowColor}, null, Shader.TileMode.CLAMP));
            vitalRect.set(left, top, filledRight, bottom);
            canvas.drawRoundRect(vitalRect, radius, radius, vitalPaint);
            vitalPaint.setShader(null);
            vitalPaint.setColor(0x38ffffff); // top highlight band
            vitalRect.set(left + radius * 0.5f, top + (bottom - top) * 0.12f, filledRight - radius * 0.5f, top + (bottom - top) * 0.45f);
            canvas.drawRoundRect(vitalRect, radius * 0.5f, radius * 0.5f, vitalPaint);
            canvas.restore();
        }
        canvas.restore();

        vitalPaint.reset();
        vitalPaint.setAntiAlias(true);
        vitalPaint.setStyle(Paint.Style.STROKE);
        vitalPaint.setStrokeWidth(Math.max(1f, (bottom - top) * 0.07f));
        vitalPaint.setColor(0xc0000000);
        vitalRect.set(left, top, right, bottom);
        canvas.drawRoundRect(vitalRect, radius, radius, vitalPaint);
        if (numericText != null) {
            vitalText.setColor(0xfffff8ec);
            vitalText.setTextAlign(Paint.Align.CENTER);
            vitalText.setFakeBoldText(true);
            vitalText.setTextSize((bottom - top) * 0.74f);
            vitalText.setShadowLayer(Math.max(1f, (bottom - top) * 0.12f), 0f, 0f, Color.BLACK);
            Paint.FontMetrics fm = vitalText.getFontMetrics();
            // Puts the middle of the box between ascent and descent on the middle of the bar,
            // which centres the text vertically.
            float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(numericText, (left + right) / 2f, baseline, vitalText);
        }
    }

    /**
     * Ring chrome with four small diamonds at 0, 90, 180 and 270 degrees; each diamond is a square
     * rotated 45 degrees past its angle about its own centre.
     */
    private void drawMiniMapChrome(Canvas canvas, float w, float h) {
        final float m = Math.min(w, h);
        final float cx = w * 0.934f, cy = h * 0.105f;
        final float r = m * 0.12f * hudScale;
        drawShadow(canvas, cx, cy, r);
        drawMetalRing(canvas, cx, cy, r, r * 0.105f);
        drawMetalRing(canvas, cx, cy, r * 0.855f, r * 0.035f);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(BRONZE_LIT);
        float[] deg = {0f, 90f, 180f, 270f};
        for (float a : deg) {
            float x = cx + (float) Math.cos(Math.toRadians(a)) * r;
            float y = cy + (float) Math.sin(Math.toRadians(a)) * r;
            canvas.save();
            canvas.rotate(a + 45f, x, y);
            float t = r * 0.055f; // diamond
            canvas.drawRect(x - t, y - t, x + t, y + t, fill);
            canvas.restore();
        }
    }

    /**
     * Decoded art; each stays null when its asset failed to load, and becomes null after
     * releaseArt.
     */
    private Bitmap hudOverlay, hudExpOrb;
    private Bitmap hudIconAtlas, hudUtilityAtlas;

    /**
     * Reused destination rectangle for bitmaps and rounded shapes.
     */
    private final RectF dstRect = new RectF();

    // The portrait index ('0'..'7') is read at most once a second from mobile2009_portrait.cfg.
    private void drawLivePortrait(Canvas canvas, float w, float h, float cx, float cy, float r) {
        long now = SystemClock.uptimeMillis();
        if (now >= nextPortraitReadMs) {
            nextPortraitReadMs = now + 1000L;
            File base = getContext().getExternalFilesDir(null);
            if (base == null) base = getContext().getFilesDir();
            File in = new File(base, "mobile2009_portrait.cfg");
            try (FileInputStream stream = new FileInputStream(in)) {
                // Only the first byte is read. A byte outside '0'..'7', an empty file or a missing
                // file keeps the last index.
                int b = stream.read();
                if (b >= '0' && b <= '7') hudPortraitRace = b - '0';
            } catch (IOException ignored) { /* keep last known/default race */ }
        }
        // Clamped so a bad index cannot leave the array; a null bitmap for that index draws
        // nothing.
        Bitmap portrait = hudPortraits[Math.max(0, Math.min(PORTRAIT_ASSETS.length - 1, hudPortraitRace))];
        if (portrait == null) return;
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        // The circular clip makes the square portrait round.
        canvas.clipPath(path);
        dstRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawBitmap(portrait, null, dstRect, bmpPaint);
        canvas.restore();
    }

    // Four experience orbs; each fills a quarter of the experience ratio.
    private void drawLiveHoleBackplates(Canvas canvas, float w, float h) {
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0x72060403);
        // Orb size follows the short side only, not hudScale.
        float unit = Math.min(w, h) * 0.024f;
        float[] expXs = {0.0895f, 0.1215f, 0.1535f, 0.1855f};
        for (int i = 0; i < 4; i++) {
            float cx = w * expXs[i], cy = h * 0.125f;
            canvas.drawCircle(cx, cy, unit * 0.78f, fill);
            // Each orb takes one quarter of the ratio. Example: a ratio of 0.6 gives 2.4, so orbs
            // 0 and 1 are full, orb 2 is 0.4 full and orb 3 is empty.
            float filled = Math.max(0f, Math.min(1f, hudExpRatio * 4f - i));
            if (filled > 0f) {
                float r = unit * 0.70f;
                canvas.save();
                expClip.reset();
                expClip.addCircle(cx, cy, r, Path.Direction.CW);
                canvas.clipPath(expClip);
                // The fill rises from the bottom: a full orb starts at its top edge and an empty
                // one at its bottom edge.
                float top = cy + r - 2f * r * filled;
                if (hudExpOrb != null) {
                    canvas.clipRect(cx - r, top, cx + r, cy + r);
                    dstRect.set(cx - r, cy - r, cx + r, cy + r);
                    canvas.drawBitmap(hudExpOrb, null, dstRect, bmpPaint);
                } else {
                    fill.setShader(new LinearGradient(0f, cy - r, 0f, cy + r,
                            new int[] {0xffffff8c, 0xffffea00, 0xffffc800},
                            new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                    canvas.drawRect(cx - r, top, cx + r, cy + r, fill);
                    fill.setShader(null);
                }
                canvas.restore();
                // Restores the backplate colour for the next orb after the fill drawing above.
                fill.setColor(0x72060403);
            }
            drawMetalRing(canvas, cx, cy, unit * 0.92f, unit * 0.13f);
        }
    }

    /**
     * Rounded dark tray spanning 0.504 to 0.832 of the width at the top of the view.
     */
    private void drawTopMenuTray(Canvas canvas, float w, float h, float m) {
        float left = w * 0.504f, top = h * 0.012f;
        float right = w * 0.832f, bottom = h * 0.112f;
        float radius = Math.max(8f, 0.014f * m);
        dstRect.set(left, top, right, bottom);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(new LinearGradient(left, top, left, bottom,
                new int[] {0xd43b3022, 0xe20b0906}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(dstRect, radius, radius, fill);
        fill.setShader(null);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1.5f, m * 0.003f));
        edge.setColor(0xc0a8823c);
        canvas.drawRoundRect(dstRect, radius, radius, edge);
    }

    /**
     * Smaller knob style: a dark well of 0.37 r and a bronze knob offset by up to 0.47 r along the
     * axes.
     */
    private void drawJoystickThumb(Canvas canvas, float cx, float cy, float r) {
        float disc = r * 0.47f;
        float kx = cx + joyX * disc, ky = cy + joyY * disc, tr = r * 0.31f;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0xf0120e09);
        canvas.drawCircle(cx, cy, r * 0.37f, fill);
        fill.setShader(
                new RadialGradient(
                        kx - tr * 0.28f,
                        ky - tr * 0.32f,
                        tr * 1.55f,
                        new int[] {0xfff2dda8, BRONZE, BRONZE_DARK},
                        null,
                        Shader.TileMode.CLAMP));
        canvas.drawCircle(kx, ky, tr, fill);
        fill.setShader(null);
        drawMetalRing(canvas, kx, ky, tr, Math.max(2f, tr * 0.12f));
    }

    /**
     * Draws one region of the overlay bitmap; hudOverlay must be non-null.
     */
    private void drawChromePart(Canvas canvas, Rect source, RectF destination) {
        canvas.drawBitmap(hudOverlay, source, destination, bmpPaint);
    }

    /**
     * Chat tray: a gradient body, a double outline, and an input field with a small dot at its
     * left end.
     */
    private void drawChatTray(Canvas canvas, float w, float h, float m) {
        float left = w * 0.265f, right = w * 0.735f;
        float top = h * 0.842f, bottom = h * 0.982f;
        float radius = Math.max(8f, 0.014f * m);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(new LinearGradient(left, top, left, bottom,
                new int[] {0x32130f0a, 0x8a100c08, 0xd0080604},
                new float[] {0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        dstRect.set(left, top, right, bottom);
        canvas.drawRoundRect(dstRect, radius, radius, fill);
        fill.setShader(null);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1.2f, m * 0.0022f));
        edge.setColor(0xc0906b31);
        canvas.drawRoundRect(dstRect, radius, radius, edge);
        dstRect.inset(Math.max(2f, m * 0.004f), Math.max(2f, m * 0.004f));
        edge.setStrokeWidth(Math.max(1f, m * 0.0015f));
        edge.setColor(0x446f5a35);
        canvas.drawRoundRect(dstRect, radius * 0.72f, radius * 0.72f, edge);

        // Input field along the bottom of the tray.
        float fieldLeft = left + 0.014f * m, fieldRight = right - 0.014f * m;
        float fieldBottom = bottom - m * 0.010f, fieldTop = fieldBottom - m * 0.034f;
        fill.setColor(0xb0080604);
        dstRect.set(fieldLeft, fieldTop, fieldRight, fieldBottom);
        canvas.drawRoundRect(dstRect, radius * 0.58f, radius * 0.58f, fill);
        edge.setStrokeWidth(Math.max(1.2f, m * 0.002f));
        edge.setColor(0xb89c783c);
        canvas.drawRoundRect(dstRect, radius * 0.58f, radius * 0.58f, edge);
        fill.setColor(0x486e5a35);
        canvas.drawCircle(fieldLeft + m * 0.020f, (fieldTop + fieldBottom) * 0.5f, m * 0.006f, fill);
    }

    /**
     * Each slot is drawn at its fractional centre with a radius of 0.046 times the short side
     * times hudScale, so 0.046 * 1080 * 0.85 is about 42 px. Covered slots are skipped.
     */
    private void drawQuickSlots(Canvas canvas, float w, float h, float m) {
        for (HudQuickSlot slot : hudQuickSlots) {
            float cx = w * slot.x, cy = h * slot.y;
            float r = slot.radius * m * hudScale;
            if (isCovered(cx, cy, r)) continue;
            drawSlotSocket(canvas, cx, cy, r, isQuickSlotOccupied(slot.index));
        }
    }

    /**
     * Tests the circle's bounding square, widened by 0.35 r on each side, against the cover
     * rectangle; r = 40 makes a 108 px square. An empty or inverted cover never covers, and r = 0
     * makes this a point test.
     */
    private boolean isCovered(float x, float y, float r) {
        if (coverRight <= coverLeft || coverBottom <= coverTop) return false;
        float guard = r * 0.35f;
        return x + r + guard > coverLeft && x - r - guard < coverRight
                && y + r + guard > coverTop && y - r - guard < coverBottom;
    }

    /**
     * Plain rectangle overlap against the cover, with no margin.
     */
    private boolean isRectCovered(float left, float top, float right, float bottom) {
        if (coverRight <= coverLeft || coverBottom <= coverTop) return false;
        return right > coverLeft && left < coverRight && bottom > coverTop && top < coverBottom;
    }

    /**
     * Draws a shadow, then a dark ring for an occupied slot or a dark disc for an empty one, then
     * the metal rim.
     */
    private void drawSlotSocket(Canvas canvas, float cx, float cy, float r, boolean occupied) {
        drawShadow(canvas, cx, cy, r);
        float opening = r * SLOT_OPENING;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0xf00b0805);
        if (occupied) {
            // Occupied slots get only a dark ring so the game's icon shows through the opening.
            slotGapPath.reset();
            slotGapPath.setFillType(Path.FillType.EVEN_ODD);
            slotGapPath.addCircle(cx, cy, r * SLOT_RIM_OUTER, Path.Direction.CW);
            slotGapPath.addCircle(cx, cy, opening, Path.Direction.CW);
            canvas.drawPath(slotGapPath, fill);
        } else {
            canvas.drawCircle(cx, cy, opening, fill);
        }
        // The ring is centred at 0.95 r, halfway between the opening (0.90 r) and the outer rim
        // (1.00 r). Its stroke of 0.10 r spans exactly that gap.
        drawMetalRing(canvas, cx, cy, r * (SLOT_OPENING + SLOT_RIM_OUTER) * 0.5f, r * (SLOT_RIM_OUTER - SLOT_OPENING));
    }

    /**
     * Edit-mode controls: an add disc at 0.97 of the width and 0.63 of the height, and a remove
     * badge up and left of each slot by 0.72 of its radius.
     */
    private void drawQuickSlotEditor(Canvas canvas, float w, float h, float m) {
        float x = w * 0.970f, y = h * 0.630f, r = 0.030f * m * hudScale;
        if (!isCovered(x, y, r)) drawDisc(canvas, x, y, r, "slot_add", false);

        for (HudQuickSlot slot : hudQuickSlots) {
            float derivedR = slot.radius * m * hudScale;
            float dx = w * slot.x - derivedR * 0.72f;
            float dy = h * slot.y - derivedR * 0.72f;
            float dr = derivedR * 0.440f;
            if (!isCovered(dx, dy, dr)) drawDisc(canvas, dx, dy, dr, "slot_remove", false);
        }
    }

    /**
     * The bounds keep the shift within 0..31; Java masks int shift counts to five bits, so 1 << 32
     * would test bit 0 again.
     */
    private boolean isQuickSlotOccupied(int index) {
        return index >= 0 && index < MAX_MOBILE_QUICK_SLOTS && (quickSlotMask & (1 << index)) != 0;
    }

    /**
     * Returns the position in hudQuickSlots, not the slot index, or -1. It scans from the end so
     * the slot drawn last wins, skips covered slots, and accepts touches within 1.18 times the
     * drawn radius.
     */
    private int hitQuickSlot(float x, float y, float w, float h, float m) {
        for (int i = hudQuickSlots.size() - 1; i >= 0; i--) {
            HudQuickSlot slot = hudQuickSlots.get(i);
            // Empty slots only react while editing.
            if (!quickSlotEditMode && !isQuickSlotOccupied(slot.index)) continue;
            float radius = slot.radius * m * hudScale;
            if (isCovered(slot.x * w, slot.y * h, radius)) continue;
            float dx = x - slot.x * w, dy = y - slot.y * h;
            radius *= 1.18f;
            if (dx * dx + dy * dy <= radius * radius) return i;
        }
        return -1;
    }

    /**
     * Returns the point clamped into a square around the slot centre; a position outside the list
     * returns the point unchanged.
     */
    private float[] clampToQuickSlotCell(int index, float x, float y) {
        if (index < 0 || index >= hudQuickSlots.size()) return new float[] {x, y};
        float width = getWidth(), height = getHeight(), min = Math.min(width, height);
        HudQuickSlot slot = hudQuickSlots.get(index);
        // Keep the forwarded tap inside a square inscribed in the slot opening.
        float safeRadius = min * slot.radius * hudScale * SLOT_OPENING * 0.70711f * 0.80f;
        // Example: a short side of 1000 and hudScale 1 give 1000 * 0.046 * 0.9 * 0.70711 * 0.8,
        // about 23.4 px on either side of the centre.
        float cx = width * slot.x, cy = height * slot.y;
        return new float[] {
                Math.max(cx - safeRadius, Math.min(cx + safeRadius, x)),
                Math.max(cy - safeRadius, Math.min(cy + safeRadius, y))
        };
    }

    /**
     * Hit test for the remove badges, returning the position in hudQuickSlots. It does not consult
     * the cover rectangle, and outside edit mode it returns -1.
     */
    private int hitQuickSlotDelete(float x, float y, float w, float h, float m) {
        if (!quickSlotEditMode) return -1;

        for (int i = hudQuickSlots.size() - 1; i >= 0; i--) {
            HudQuickSlot slot = hudQuickSlots.get(i);
            float derivedR = slot.radius * m * hudScale;
            float dx = x - (slot.x * w - derivedR * 0.72f);
            float dy = y - (slot.y * h - derivedR * 0.72f);
            float dr = derivedR * 0.85f; // larger than the drawn badge
            if (dx * dx + dy * dy <= dr * dr) return i;
        }
        return -1;
    }

    /**
     * Accepts a touch within 0.05 of the short side times hudScale around the add disc, larger
     * than its drawn 0.03.
     */
    private boolean hitQuickSlotAdd(float x, float y, float w, float h, float m) {
        float dx = x - w * 0.970f, dy = y - h * 0.630f, r = m * 0.050f * hudScale;
        return quickSlotEditMode && dx * dx + dy * dy <= r * r;
    }

    private void addQuickSlot() {
        // A full bar of 32 slots ignores the request.
        if (hudQuickSlots.size() >= MAX_MOBILE_QUICK_SLOTS) return;
        int wantedIndex = 0;
        // Use the lowest slot index not yet on the bar.
        while (wantedIndex < MAX_MOBILE_QUICK_SLOTS) {
            boolean occupied = false;
            for (HudQuickSlot slot : hudQuickSlots) {
                if (slot.index == wantedIndex) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) break;
            wantedIndex++;
        }
        // Example: a bar holding indices 0, 1, 2 and 4 adds index 3 at its default position.
        hudQuickSlots.add(new HudQuickSlot(wantedIndex, defaultQuickSlotX(wantedIndex),
                defaultQuickSlotY(wantedIndex), 0.046f));
        persistQuickSlotLayout();
        invalidate();
    }

    /**
     * Takes a position in hudQuickSlots; the layout is saved and redrawn only when a slot was
     * removed.
     */
    private void deleteQuickSlot(int displayIndex) {
        // The last slot cannot be removed.
        if (hudQuickSlots.size() <= 1 || displayIndex < 0 || displayIndex >= hudQuickSlots.size()) return;
        hudQuickSlots.remove(displayIndex);
        persistQuickSlotLayout();
        invalidate();
    }

    /**
     * Soft shadow whose centre is 0.10 r lower and which reaches out to 1.28 r.
     */
    private void drawShadow(Canvas canvas, float cx, float cy, float r) {
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(
                new RadialGradient(
                        cx,
                        cy + r * 0.10f,
                        r * 1.28f,
                        new int[] {0x66000000, 0x33000000, 0x00000000},
                        new float[] {0f, 0.7f, 1f},
                        Shader.TileMode.CLAMP));
        // Drawn as a ring so the shadow does not darken the control itself.
        hudShadowPath.reset();
        hudShadowPath.setFillType(Path.FillType.EVEN_ODD);
        hudShadowPath.addCircle(cx, cy + r * 0.10f, r * 1.28f, Path.Direction.CW);
        hudShadowPath.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.drawPath(hudShadowPath, fill);
        fill.setShader(null);
    }

    /**
     * Bronze ring drawn as a stroke centred on r. A sweep gradient rotated by -125 degrees fixes
     * the angle of its light and dark bands, then a dark hairline follows the outer edge and a
     * pale one the inner edge.
     */
    private void drawMetalRing(Canvas canvas, float cx, float cy, float r, float stroke) {
        SweepGradient sweep =
                new SweepGradient(
                        cx,
                        cy,
                        new int[] {
                            BRONZE_DIM,
                            BRONZE_LIT,
                            BRONZE,
                            BRONZE_DARK,
                            BRONZE,
                            BRONZE_LIT,
                            BRONZE_DIM
                        },
                        new float[] {0f, 0.16f, 0.34f, 0.52f, 0.70f, 0.86f, 1f});
        shaderMatrix.reset();
        shaderMatrix.setRotate(-125f, cx, cy);
        sweep.setLocalMatrix(shaderMatrix);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(stroke);
        edge.setShader(sweep);
        canvas.drawCircle(cx, cy, r, edge);
        edge.setShader(null);
        edge.setStrokeWidth(Math.max(1f, stroke * 0.18f));
        edge.setColor(0x55000000);
        canvas.drawCircle(cx, cy, r + stroke * 0.5f, edge);
        edge.setColor(0x33ffe9bc);
        canvas.drawCircle(cx, cy, r - stroke * 0.5f, edge);
    }

    /**
     * Red dot centred 0.74 r to the right of and above the button centre, with a radius of 0.27 r.
     */
    private void drawNotificationDot(Canvas canvas, float cx, float cy, float r) {
        float dx = cx + r * 0.74f, dy = cy - r * 0.74f, dr = r * 0.27f;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0x99000000);
        canvas.drawCircle(dx, dy + dr * 0.16f, dr * 1.06f, fill); // soft shadow for legibility
        fill.setShader(
                new RadialGradient(
                        dx - dr * 0.30f,
                        dy - dr * 0.35f,
                        dr * 1.6f,
                        new int[] {0xffff8a76, 0xffe23a22, 0xff8e1408},
                        new float[] {0f, 0.55f, 1f},
                        Shader.TileMode.CLAMP));
        canvas.drawCircle(dx, dy, dr, fill);
        fill.setShader(null);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, dr * 0.18f));
        edge.setColor(0xcc3a0b04);
        canvas.drawCircle(dx, dy, dr, edge);
    }

    // Four-arrow badge on movable buttons while editing the layout.
    private void drawMoveBadge(Canvas canvas, float cx, float cy, float r) {
        // The badge sits up and to the right of the button by 0.78 r, with a radius of 0.30 r.
        float br = r * 0.30f, ox = cx + r * 0.78f, oy = cy - r * 0.78f;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0xd8120e08);
        canvas.drawCircle(ox, oy, br, fill);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, br * 0.16f));
        edge.setColor(0xd8e8ce92);
        canvas.drawCircle(ox, oy, br, edge);
        edge.setStrokeCap(Paint.Cap.ROUND);
        float a = br * 0.52f, t = br * 0.22f;
        for (int i = 0; i < 4; i++) {
            // Directions are right, left, down and up; each arrowhead is two strokes from the tip,
            // back by t and out sideways by t.
            float dx = (i == 0 ? 1f : i == 1 ? -1f : 0f),
                    dy = (i == 2 ? 1f : i == 3 ? -1f : 0f);
            float tx = ox + dx * a, ty = oy + dy * a;
            canvas.drawLine(ox, oy, tx, ty, edge);
            canvas.drawLine(tx, ty, ox + dx * (a - t) + dy * t, oy + dy * (a - t) + dx * t, edge);
            canvas.drawLine(tx, ty, ox + dx * (a - t) - dy * t, oy + dy * (a - t) - dx * t, edge);
        }
    }

    /**
     * Padlock centre; it uses the same default joystick centre as onDraw when none is stored.
     */
    private float autoRunLockX() {
        return joyCenterX > 0 ? joyCenterX : getWidth() * 0.093f;
    }

    private float autoRunLockY(float r) {
        float cy = joyCenterY > 0 ? joyCenterY : getHeight() * 0.832f;
        return cy - r * AUTORUN_LOCK_GAP;
    }

    // Padlock above the joystick with chevrons leading up to it; lit while autorun is on or armed.
    private void drawAutoRunLock(Canvas canvas, float cx, float cy, float r) {
        // Five chevrons climb from 0.40 to 0.84 of the gap between joystick and padlock, and they
        // light up together with the lock.
        float gap = r * AUTORUN_LOCK_GAP;
        float lx = cx, ly = cy - gap, or = r * 0.30f;
        boolean on = autoRun || joyLockArmed;
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeCap(Paint.Cap.ROUND);
        edge.setStrokeWidth(Math.max(2f, r * 0.045f));
        edge.setColor(on ? 0xffffd478 : 0x55d6ba82);
        for (int i = 0; i < 5; i++) {
            float cy2 = cy - (i * 0.11f + 0.40f) * gap, w = r * 0.13f;
            float low = cy2 + 0.45f * w, high = cy2 - 0.35f * w;
            canvas.drawLine(cx - w, low, cx, high, edge);
            canvas.drawLine(cx, high, cx + w, low, edge);
        }

        drawShadow(canvas, lx, ly, or);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(on ? 0xff6b4e16 : 0x66140f09);
        canvas.drawCircle(lx, ly, or, fill);
        drawMetalRing(canvas, lx, ly, or * 0.96f, or * 0.085f);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeCap(Paint.Cap.ROUND);
        edge.setStrokeWidth(Math.max(2f, or * 0.17f));
        edge.setColor(on ? 0xfffff0c8 : 0x66d6ba82);
        float bw = or * 0.34f, bh = or * 0.52f, bt = or * 0.10f;
        canvas.drawArc(new RectF(lx - bw, ly - bh, lx + bw, ly + bt), 180, -180, false, edge); // shackle
        canvas.drawRoundRect(
                new RectF(lx - or * 0.46f, ly - or * 0.04f, lx + or * 0.46f, ly + bh), bt, bt, edge);
        fill.setColor(on ? 0xfffff0c8 : 0x77d6ba82);
        canvas.drawCircle(lx, ly + or * 0.18f, or * 0.09f, fill);
        canvas.drawRoundRect(
                new RectF(lx - or * 0.035f, ly + or * 0.18f, lx + or * 0.035f, ly + or * 0.37f),
                or * 0.02f,
                or * 0.02f,
                fill);
    }

    /**
     * Hit test for the padlock, active only while the joystick is shown. It accepts touches within
     * 0.36 of the drawn joystick radius, a little wider than the lock drawn at 0.30.
     */
    private boolean isInAutoRunLock(float x, float y) {
        if (joyPointer < 0 && !autoRun && !isJoystickLingering()) return false;
        float m = Math.min(getWidth(), getHeight()), r = m * 0.094f * hudScale;
        float lx = autoRunLockX(), ly = autoRunLockY(r), ex = x - lx, ey = y - ly, hr = r * 0.36f;
        return ex * ex + ey * ey <= hr * hr;
    }

    /**
     * Turning autorun on fills in a default joystick centre if needed, sets the axes straight up
     * and sends them at once; onDraw then repeats them every AUTORUN_PING_MS. Turning it off sends
     * zero axes.
     */
    private void setAutoRun(boolean on) {
        autoRun = on;
        if (on) {
            if (joyCenterX <= 0 || joyCenterY <= 0) {
                joyCenterX = getWidth() * 0.093f;
                joyCenterY = getHeight() * 0.832f;
            }
            // Autorun walks "up" the screen.
            joyX = 0f;
            joyY = -1f;
            lastAutoRunPingMs = SystemClock.uptimeMillis();
            NativeLib.joystickMove(0f, -1f);
        } else {
            joyX = 0f;
            joyY = 0f;
            NativeLib.joystickMove(0f, 0f);
        }
        invalidate();
    }

    /**
     * Uptime of the last autorun axis resend.
     */
    private long lastAutoRunPingMs;

    // --- Virtual joystick -----------------------------------------------------------------------

    private void drawJoystick(Canvas canvas, float cx, float cy, float r) {
        // Draws the base disc, rim, inner guide ring and eight ticks, then a bronze knob offset by
        // up to 0.55 r along the axes.
        drawShadow(canvas, cx, cy, r);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(
                new RadialGradient(
                        cx - r * 0.28f,
                        cy - r * 0.32f,
                        r * 1.45f,
                        new int[] {0x443a3227, 0x66262019, 0x880c0a07},
                        new float[] {0f, 0.45f, 1f},
                        Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, fill);
        fill.setShader(null);
        drawMetalRing(canvas, cx, cy, r * 0.965f, r * 0.085f);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, r * 0.035f));
        edge.setColor(0x40d6ba82);
        canvas.drawCircle(cx, cy, r * 0.60f, edge);

        // Eight ticks, the four main directions longer.
        edge.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 8; i++) {
            boolean major = i % 2 == 0;
            double a = i * (Math.PI / 4);
            float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
            float r0 = r * (major ? 0.70f : 0.74f), r1 = r * 0.84f;
            edge.setStrokeWidth(r * (major ? 0.075f : 0.050f));
            edge.setColor(major ? 0x99e8ce92 : 0x55a8823c);
            canvas.drawLine(cx + cosA * r0, cy + sinA * r0, cx + cosA * r1, cy + sinA * r1, edge);
        }
        float kx = cx + joyX * r * 0.55f, ky = cy + joyY * r * 0.55f;
        float kr = r * 0.46f;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setColor(0x77000000);
        canvas.drawCircle(kx, ky + kr * 0.16f, kr * 1.02f, fill);
        fill.setShader(
                new RadialGradient(
                        kx - kr * 0.35f,
                        ky - kr * 0.40f,
                        kr * 1.7f,
                        new int[] {0xfff6e6bc, BRONZE_LIT, BRONZE, BRONZE_DIM, BRONZE_DARK},
                        new float[] {0f, 0.22f, 0.50f, 0.78f, 1f},
                        Shader.TileMode.CLAMP));
        canvas.drawCircle(kx, ky, kr, fill);
        fill.setShader(null);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, kr * 0.11f));
        edge.setColor(0xaa2a1d0a);
        canvas.drawCircle(kx, ky, kr, edge);
        // Specular highlight.
        fill.setShader(
                new RadialGradient(
                        kx - kr * 0.30f,
                        ky - kr * 0.38f,
                        kr * 0.62f,
                        new int[] {0x99ffffff, 0x00ffffff},
                        null,
                        Shader.TileMode.CLAMP));
        canvas.drawCircle(kx - kr * 0.30f, ky - kr * 0.38f, kr * 0.62f, fill);
        fill.setShader(null);
    }

    /**
     * Starts a camera-slider drag. A press within 0.022 * 1.7 of the short side times hudScale
     * from the top end steps the knob toward 0, and from the bottom end toward 1.
     */
    private void beginCameraSlider(int pointerId, float y, float h) {
        cameraPointer = pointerId;
        cameraLastY = y;
        // Tapping either end of the rail steps the zoom.
        float hit = Math.min(getWidth(), h) * hudScale * 0.022f * 1.7f;
        if (Math.abs(y - h * CAM_TOP) <= hit) setCameraKnob(cameraKnob - CAM_STEP_RATIO, h);
        else if (Math.abs(y - h * CAM_BOTTOM) <= hit) setCameraKnob(cameraKnob + CAM_STEP_RATIO, h);
        invalidate();
    }

    float getCameraKnob() {
        return cameraKnob;
    }

    void setCameraKnobFromPinch(float knob) {
        setCameraKnob(knob, getHeight());
        invalidate();
    }

    /**
     * Clamps to 0..1 and sends the value with NativeLib.cameraEvent code 4 at the view centre.
     */
    private void setCameraKnob(float k, float h) {
        cameraKnob = Math.max(0f, Math.min(1f, k));
        NativeLib.cameraEvent(4, getWidth() * 0.5f, h * 0.5f, cameraKnob);
    }

    private float cameraLastY;

    /**
     * Moves the knob by the finger travel divided by 1.35 rail lengths, after clamping the finger
     * to the rail. Example: a height of 1000 gives a 230 px rail, so a 100 px drag adds 100 /
     * 310.5, about 0.32.
     */
    private void updateCameraSlider(float y, float h) {
        float top = h * CAM_TOP, bottom = h * CAM_BOTTOM;
        y = Math.max(top, Math.min(bottom, y));
        float delta = (y - cameraLastY) / Math.max(1f, (bottom - top) * 1.35f);
        setCameraKnob(cameraKnob + delta, h);
        cameraLastY = y;
        invalidate();
    }

    /**
     * Same seven keys as isTopMenuKey.
     */
    private static boolean isPanelMenuKey(int key) {
        return key == 8
                || key == 13
                || key == 14
                || key == 15
                || key == 16
                || key == 22
                || key == 23;
    }

    /**
     * Keys in this set are pulsed on lift instead of on press, and a held press goes down the
     * long-press path.
     */
    private static boolean isQuickSlotKey(int key) {
        return key == 2 || key == 3 || key == 4 || key == 10 || key == 11 || key == 12;
    }

    private static boolean isTopMenuKey(int key) {
        return key == 23
                || key == 13
                || key == 14
                || key == 15
                || key == 8
                || key == 22
                || key == 16;
    }

    /**
     * Bit in hudNotifications for each key; 0 means the key shows no dot.
     */
    private static int notificationBitFor(int key) {
        if (key == 13) return 1;
        if (key == 14) return 2;
        if (key == 15) return 4;
        return 0;
    }

    // Keys 9 and 19 sit beside the chat line at the bottom; all others use the stored positions.
    private float buttonX(int i, float w) {
        int k = (Integer) BUTTONS[i][0];
        if (k == 9 || k == 19) {
            // rw is the width capped at 1280 px. Example: a view 2400 px wide gives rw 1280 and
            // half = 601.6 * 1.875 = 1128 px. Key 9 then sits left of 0.25 of the width and key 19
            // sits 1128 px further right, each clear of that point by one gap and one radius.
            float m = Math.min(w, getHeight()), r = (Float) BUTTONS[i][3] * m * hudScale, gap = m * 0.012f;
            float rw = Math.max(1f, Math.min(w, 1280f));
            float half = Math.max(430f, Math.min(760f, rw * 0.47f)) * (w / rw);
            return (k == 9) ? w * 0.250f - gap - r : w * 0.250f + half + gap + r;
        }
        return w * buttonPos[i][0];
    }

    private float buttonY(int i, float h) {
        int k = (Integer) BUTTONS[i][0];
        if (k == 9 || k == 19) {
            float w = getWidth();
            // Places the centre 28 reference pixels above the bottom, where the reference width is
            // the view width capped at 1280. Example: 2400 x 1080 gives 28 * 2400 / 1280 = 52.5
            // px, so y = 1027.5.
            return h * (1f - 28f / Math.max(1f, Math.min(w, 1280f) * h / Math.max(1f, w)));
        }
        return h * buttonPos[i][1];
    }

    /**
     * Returns the key of the topmost uncovered button within 1.35 times its radius, or 0; scanning
     * from the end lets later BUTTONS entries win.
     */
    private int hitButton(float x, float y) {
        final float w = getWidth(), h = getHeight(), m = Math.min(w, h);
        for (int i = BUTTONS.length - 1; i >= 0; i--) {
            Object[] b = BUTTONS[i];
            int key = (Integer) b[0];
            if (key == 0) continue;
            float dx = x - buttonX(i, w), dy = y - buttonY(i, h);
            float r = (Float) b[3] * m * hudScale * 1.35f;
            if (!isNeverCoveredKey(key)
                    && isCovered(buttonX(i, w), buttonY(i, h), (Float) b[3] * m * hudScale)) continue;
            if (dx * dx + dy * dy <= r * r) return key;
        }
        return 0;
    }

    // A touch near any button is swallowed even if it misses the button itself.
    private boolean isInButtonCluster(float x, float y) {
        // Uses 1.45 times the radius of each visible button, wider than the 1.35 in hitButton, so
        // near misses are consumed instead of returning false.
        float w = getWidth(), h = getHeight(), m = Math.min(w, h);
        for (int i = 0; i < BUTTONS.length; i++) {
            Object[] b = BUTTONS[i];
            float dx = x - buttonX(i, w), dy = y - buttonY(i, h);
            float r = (Float) b[3] * m * hudScale * 1.45f;
            if (isNeverCoveredKey((Integer) b[0]) || !isCovered(buttonX(i, w), buttonY(i, h), (Float) b[3] * m * hudScale)) {
                if (dx * dx + dy * dy <= r * r) return true;
            }
        }
        return isInCameraSlider(x, y);
    }

    /**
     * True means the key is drawn and hit-tested regardless of the cover rectangle; only keys 1,
     * 5, 24 and 100 return false and can be hidden by it.
     */
    private static boolean isNeverCoveredKey(int key) {
        return key != KEY_ATTACK && key != 5 && key != 24 && key != 100;
    }

    /**
     * Sends a press now and the release 500 ms later through releaseKeyAfterDelay.
     */
    private void pulseKey(final int key) {
        try {
            NativeLib.debugLog("M2KEY pulse key=" + key);
        } catch (Throwable ignored) {
        }
        NativeLib.keyEvent(key, true);
        releaseKeyAfterDelay(key);
    }

    /**
     * The release is posted on the view's message queue, so it runs on the main thread after 500
     * ms.
     */
    private void releaseKeyAfterDelay(final int key) {
        postDelayed(
                new Runnable() {
                    public void run() {
                        NativeLib.keyEvent(key, false);
                    }
                },
                500);
    }

    // --- Touch handling --------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while not ready leaves the touch unconsumed; for ACTION_DOWN it also
        // means the view gets no later events of that gesture.
        if (!ready()) return false;
        final long eventTime = ev.getEventTime();
        final int action = ev.getActionMasked(), index = ev.getActionIndex();
        // Drop a repeated delivery of the same event.
        if (eventTime == lastTouchEventTime && action == lastTouchAction && index == lastTouchIndex) return false;
        lastTouchEventTime = eventTime;
        lastTouchAction = action;
        lastTouchIndex = index;
        // Pointer id of the finger this event is about; on MOVE and UP the roles are matched
        // against it.
        final int id = ev.getPointerId(index);
        final float w = getWidth(), h = getHeight(), m = Math.min(w, h);
        // Radius used to normalise joystick travel: 0.122 of the short side times hudScale, larger
        // than the drawn 0.094, so full deflection needs a longer reach.
        final float joyRadius = 0.122f * m * hudScale;

        // A down tries its targets in a fixed order, and the first match claims the finger: chat
        // line, padlock, remove badge, add disc, button drag, joystick area, camera slider, quick
        // slot, then buttons.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = ev.getX(index), y = ev.getY(index);
            // Touches on the visible chat line are swallowed.
            if (chatTrayVisible && !chatInputVisible
                    && x >= w * 0.250f + 80f && x <= w * 0.720f - 190f
                    && y >= h * 0.905f && y <= h * 0.950f) {
                return true;
            }

            // The padlock toggles autorun on press, before the joystick area can claim the touch.
            if (isInAutoRunLock(x, y)) {
                setAutoRun(!autoRun);
                return true;
            }
            int deleteIndex = hitQuickSlotDelete(x, y, w, h, m);
            if (deleteIndex >= 0) {
                deleteQuickSlot(deleteIndex);
                return true;
            }
            if (hitQuickSlotAdd(x, y, w, h, m)) {
                addQuickSlot();
                return true;
            }

            // In edit mode, movable buttons are dragged instead of pressed.
            if (quickSlotEditMode && btnMovePointer < 0 && hitButton(x, y) != 100) {
                // The hitButton(x, y) != 100 test above keeps the edit toggle pressable while
                // editing.
                int mi = hitMovableButton(x, y);
                if (mi >= 0) {
                    btnMovePointer = id;
                    btnMoveIndex = mi;
                    btnMoved = false;
                    return true;
                }
            }

            // The joystick appears wherever the lower-left area is touched.
            if (joyPointer < 0
                    && x <= w * 0.30f && y >= h * 0.48f
                    && hitButton(x, y) == 0
                    && !isInCameraSlider(x, y)
                    && !isCovered(x, y, 0f)
                    && !(chatInputVisible && y >= 0.82f * h)) {
                // A new joystick press cancels autorun and any armed lock.
                if (autoRun) setAutoRun(false);
                joyLockArmed = false;
                joyPointer = id;
                // Clamps the centre so the ring fits: x runs from one radius to 0.30 of the width
                // minus half a radius, and y from 0.48 of the height plus half a radius to one
                // radius above the bottom.
                joyCenterX = Math.max(joyRadius, Math.min(w * 0.30f - joyRadius * 0.5f, x));
                joyCenterY = Math.max(h * 0.48f + joyRadius * 0.5f, Math.min(h - joyRadius, y));
                joyDownX = x;
                joyDownY = y;
                joyTravelled = false;
                joyDownMs = SystemClock.uptimeMillis();
                Log.i("Mobile2009", "HUD joystick DOWN id=" + id + " x=" + x + " y=" + y);
                // Sends the first axes at once, so a press away from the centre moves the
                // character immediately.
                updateJoystick(x, y, joyCenterX, joyCenterY, joyRadius);
                return true;
            }

            if (cameraPointer < 0 && isInCameraSlider(x, y)) {
                beginCameraSlider(id, y, h);
                return true;
            }

            int slotIndex = hitQuickSlot(x, y, w, h, m);
            try {
                NativeLib.debugLog("slotdown hit=" + slotIndex + " edit=" + quickSlotEditMode + " layoutPointer=" + layoutPointer + " x=" + (int) x + " y=" + (int) y);
            } catch (Throwable ignored) {}
            // Only one slot press is tracked at a time; a second finger on a slot falls through to
            // the buttons.
            if (slotIndex >= 0 && layoutPointer < 0) {
                layoutPointer = id;
                layoutSlot = slotIndex;
                layoutMoved = false;
                layoutWasEditMode = quickSlotEditMode;
                quickSlotLongPress = false;
                quickSlotX = x;
                quickSlotY = y;
                // Only edit mode schedules the long-press picker.
                if (layoutWasEditMode) holdHandler.postDelayed(quickSlotHold, 420);
                return true;
            }

            int key = hitButton(x, y);
            try {
                NativeLib.debugLog("M2KEY hit key=" + key + " at " + (int) x + "," + (int) y);
            } catch (Throwable ignored) {}
            // A near miss around a visible button is consumed without any action.
            if (key == 0 && isInButtonCluster(x, y)) return true;
            if (key != 0 && buttonPointer < 0) {
                buttonPointer = id;
                activeKey = key;
                if (key == KEY_ATTACK) attackDownMs = SystemClock.uptimeMillis();
                // Attack and quick-slot keys keep their pressed look until the finger lifts.
                if (key != KEY_ATTACK && !isQuickSlotKey(key)) {
                    // Release the pressed look of a one-shot button after a short delay.
                    postDelayed(
                            new Runnable() {
                                public void run() {
                                    // Clears the look only if this finger still owns the same key,
                                    // so an old timer cannot reset a later press.
                                    if (buttonPointer == id && activeKey == key) {
                                        buttonPointer = -1;
                                        activeKey = 0;
                                    }
                                }
                            },
                            420);
                }
                Log.i("Mobile2009", "HUD button down key=" + key + " x=" + x + " y=" + y);
                // Key 100 toggles edit mode and republishes the layout file, whose edit line
                // follows the mode.
                if (key == 100) {
                    quickSlotEditMode = !quickSlotEditMode;
                    writeSharedHudLayout();
                    NativeLib.openQuickSlotPicker(-1);
                    quickSlotX = x;
                    quickSlotY = y;
                } else if (key == 15) {
                    try {
                        // Key 15 clears notification bit 4 on the native side and locally before
                        // it is pulsed.
                        NativeLib.clearHudNotification(4);
                    } catch (Throwable ignored) {
                    }
                    hudNotifications &= ~4;
                    pulseKey(key);
                } else if (key == 19) {
                    // Key 19 toggles the chat tray and always closes chat input.
                    chatTrayVisible = !chatTrayVisible;
                    chatInputVisible = false;
                    NativeLib.openQuickSlotPicker(-2);
                    invalidate();
                } else if (key == 9) {
                    // Key 9 toggles chat input. Opening asks MainActivity for text input after 180
                    // ms, and closing hides the keyboard at once; the context must be a
                    // MainActivity.
                    chatInputVisible = !chatInputVisible;
                    NativeLib.openQuickSlotPicker(-4);
                    if (chatInputVisible) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getContext()).requestTextInput();
                            }
                        }, 180);
                    } else ((MainActivity) getContext()).hideKeyboard();
                } else if (key == 23) {
                    NativeLib.openQuickSlotPicker(-3);
                } else if (key == 20) {
                    // Keys 20 and 21 send cameraEvent code 2 with +180 and -180 at the view
                    // centre.
                    NativeLib.cameraEvent(2, w * 0.5f, h * 0.5f, 180f);
                } else if (key == 21) {
                    NativeLib.cameraEvent(2, w * 0.5f, h * 0.5f, -180f);
                } else if (isQuickSlotKey(key)) {
                    quickSlotLongPress = false;
                    quickSlotX = x;
                    quickSlotY = y;
                    // Starts the long-press timer; quickSlotHold acts only while a slot finger is
                    // tracked in layoutPointer.
                    holdHandler.postDelayed(quickSlotHold, 420);
                } else {
                    if (key == KEY_ATTACK) {
                        // Attack is held and repeated until the finger lifts.
                        NativeLib.keyEvent(key, true);
                        // The repeat keeps sending presses every 400 ms until the lift removes it
                        // and releases the key.
                        holdHandler.postDelayed(attackRepeat, ATTACK_REPEAT_MS);
                    } else {
                        pulseKey(key);
                    }
                    // Key 22 is pulsed and then asks for text input after 550 ms.
                    if (key == 22) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getContext()).requestTextInput();
                            }
                        }, 550);
                    }
                }
                return true;
            }
            // A touch that hit nothing is not consumed.
            return false;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // A tracked quick-slot finger takes the whole event: the branch returns before the
            // joystick, camera, pinch and world-drag handling below.
            if (layoutPointer >= 0) {
                int layoutIndex = ev.findPointerIndex(layoutPointer);
                if (layoutIndex >= 0 && layoutSlot >= 0 && layoutSlot < hudQuickSlots.size()) {
                    float sx = ev.getX(layoutIndex), sy = ev.getY(layoutIndex);
                    if (quickSlotEditMode && !quickSlotLongPress) {
                        // Dragging in edit mode moves the slot.
                        HudQuickSlot slot = hudQuickSlots.get(layoutSlot);
                        // Clamps the slot centre to 0.08..0.95 of the width and 0.15..0.94 of the
                        // height so it stays on screen.
                        slot.x = Math.max(0.08f, Math.min(0.95f, sx / w));
                        slot.y = Math.max(0.15f, Math.min(0.94f, sy / h));
                        // The press counts as moved once the Manhattan distance from it passes
                        // 0.012 of the short side, about 13 px on a 1080 px side; the long-press
                        // timer is then cancelled.
                        layoutMoved |= Math.abs(sx - quickSlotX) + Math.abs(sy - quickSlotY) > m * 0.012f;
                        if (layoutMoved) holdHandler.removeCallbacks(quickSlotHold);
                        invalidate();
                    } else if (quickSlotLongPress) {
                        ((MainActivity) getContext()).sendHudTouch(2, sx, sy);
                    }
                }
                return true;
            }
            // A dragged button follows the finger, clamped to 0.02..0.98, and the new position is
            // saved on lift.
            if (btnMovePointer >= 0) {
                int moveIndex = ev.findPointerIndex(btnMovePointer);
                if (moveIndex >= 0 && btnMoveIndex >= 0) {
                    float nx = Math.min(0.98f, Math.max(0.02f, ev.getX(moveIndex) / w)),
                            ny = Math.min(0.98f, Math.max(0.02f, ev.getY(moveIndex) / h));
                    buttonPos[btnMoveIndex][0] = nx;
                    buttonPos[btnMoveIndex][1] = ny;
                    btnMoved = true;
                    invalidate();
                }
                return true;
            }
            if (joyPointer >= 0) {
                int joystickIndex = ev.findPointerIndex(joyPointer);
                if (joystickIndex >= 0) {
                    float dx = ev.getX(joystickIndex) - joyDownX, dy = ev.getY(joystickIndex) - joyDownY;
                    // Travel counts beyond 0.2 of joyRadius, since 0.04 is 0.2 squared; with
                    // joyRadius at 112 px that is about 22 px.
                    if (dx * dx + dy * dy > joyRadius * joyRadius * 0.04f) {
                        joyTravelled = true;
                    }
                    updateJoystick(ev.getX(joystickIndex), ev.getY(joystickIndex), joyCenterX, joyCenterY, joyRadius);
                }
            }
            // After a long press on a quick-slot key, moves are forwarded with sendHudTouch code
            // 2.
            if (buttonPointer >= 0 && quickSlotLongPress) {
                int quickIndex = ev.findPointerIndex(buttonPointer);
                if (quickIndex >= 0) {
                    ((MainActivity) getContext()).sendHudTouch(2, ev.getX(quickIndex), ev.getY(quickIndex));
                }
            }
            if (cameraPointer >= 0) {
                int cameraIndex = ev.findPointerIndex(cameraPointer);
                if (cameraIndex >= 0) updateCameraSlider(ev.getY(cameraIndex), h);
            }
            // A second free finger next to a world drag starts a pinch.
            if (pinchPointer < 0 && freePointer >= 0 && !freeBlocked) {
                // The candidate must be untracked and outside the joystick corner, which is the
                // left 19% and bottom 32% of the view.
                for (int i = 0; i < ev.getPointerCount() && pinchPointer < 0; i++) {
                    int candidate = ev.getPointerId(i);
                    if (candidate != freePointer && candidate != joyPointer && candidate != buttonPointer
                            && candidate != cameraPointer && candidate != btnMovePointer
                            && candidate != layoutPointer) {
                        float cx = ev.getX(i), cy = ev.getY(i);
                        if (cx <= w * 0.19f && cy >= h * 0.68f) continue; // joystick corner
                        pinchPointer = candidate;
                    }
                }
            }
            if (pinchPointer >= 0) {
                int first = ev.findPointerIndex(freePointer);
                int second = ev.findPointerIndex(pinchPointer);
                if (first >= 0 && second >= 0) {
                    float dx = ev.getX(second) - ev.getX(first), dy = ev.getY(second) - ev.getY(first);
                    float span = (float) Math.sqrt(dx * dx + dy * dy);
                    // The first pinch move only records the span and ends the free finger's world
                    // drag with sendWorldDragFromHud code 1.
                    if (!pinchActive) {
                        pinchActive = true;
                        pinchLastSpan = Math.max(1f, span);
                        // End the world drag of the first finger when the pinch begins.
                        ((MainActivity) getContext()).sendWorldDragFromHud(1,
                                ev.getX(first), ev.getY(first));
                    } else if (pinchLastSpan > 20f && span > 1f) {
                        // Sends the ratio of the previous span to the current one with cameraEvent
                        // code 5. Spreading the fingers from 200 to 250 px sends 0.8, and pinching
                        // from 250 to 200 px sends 1.25; spans of 20 px or less are not used.
                        NativeLib.cameraEvent(5, 0f, 0f, pinchLastSpan / span);
                        pinchLastSpan = span;
                    }
                }
                return true;
            }

            // Any other finger drags the world.
            for (int i = 0; i < ev.getPointerCount(); i++) {
                int pi = ev.getPointerId(i);
                if (pi == joyPointer || pi == buttonPointer || pi == cameraPointer
                        || pi == btnMovePointer || pi == layoutPointer) continue;
                // After a pinch, no finger may start or continue a world drag until freeBlocked
                // clears.
                if (freeBlocked) continue;
                float cx = ev.getX(i), cy = ev.getY(i);
                if (cx <= w * 0.19f && cy >= h * 0.68f) continue; // joystick corner, never a world drag
                // The first eligible finger starts the drag with code 0; later moves of that same
                // finger send code 2, and other fingers are ignored.
                if (freePointer < 0) {
                    freePointer = pi;
                    ((MainActivity) getContext()).sendWorldDragFromHud(0, ev.getX(i), ev.getY(i));
                } else if (pi == freePointer) {
                    ((MainActivity) getContext()).sendWorldDragFromHud(2, ev.getX(i), ev.getY(i));
                }
            }
            // A move with none of these four roles active, such as one from the world-drag finger
            // alone, returns false.
            return joyPointer >= 0 || buttonPointer >= 0 || cameraPointer >= 0
                    || btnMovePointer >= 0;
        }

        // ACTION_CANCEL releases every role. Otherwise a role ends when its own finger lifts, and
        // the pinch and the world drag also end on ACTION_UP.
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Ending a pinch blocks world drags until all of its fingers are lifted.
            if (pinchPointer >= 0 && (id == pinchPointer || id == freePointer
                    || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                // The pinch finger left down takes the free finger's place and holds the block.
                if (id == freePointer) freePointer = pinchPointer;
                pinchPointer = -1;
                pinchActive = false;
                freeBlocked = true;
            }
            if (freePointer >= 0 && (id == freePointer
                    || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                // While blocked, no end code is sent here, since the drag was ended when the pinch
                // began.
                if (!freeBlocked) {
                    ((MainActivity) getContext())
                            .sendWorldDragFromHud(1, ev.getX(index), ev.getY(index));
                }
                freePointer = -1;
            }
            // The block lifts once neither drag finger remains.
            if (freePointer < 0 && pinchPointer < 0) freeBlocked = false;
            boolean handled = false;
            if (id == layoutPointer || (action == MotionEvent.ACTION_CANCEL && layoutPointer >= 0)) {
                holdHandler.removeCallbacks(quickSlotHold);
                float sx = ev.getX(index), sy = ev.getY(index);
                // Edit-mode lift: a drag saves the layout and a plain tap opens the picker for
                // that slot; after a long press, quickSlotHold has already opened it.
                if (layoutWasEditMode) {
                    if (layoutMoved) {
                        persistQuickSlotLayout();
                    } else if (!quickSlotLongPress && layoutSlot >= 0 && layoutSlot < hudQuickSlots.size()) {
                        NativeLib.openQuickSlotPicker(hudQuickSlots.get(layoutSlot).index);
                    }
                } else if (quickSlotLongPress) {
                    ((MainActivity) getContext()).sendHudTouch(action == MotionEvent.ACTION_CANCEL ? 3 : 1, sx, sy);
                } else if (action != MotionEvent.ACTION_CANCEL) {
                    // Forward a tap to the game, kept inside the slot.
                    float[] t = clampToQuickSlotCell(layoutSlot, sx, sy);
                    try {
                        NativeLib.debugLog("slotup forward slot=" + layoutSlot + " from=" + (int) sx + "," + (int) sy + " to=" + (int) t[0] + "," + (int) t[1]);
                    } catch (Throwable ignored) {}
                    ((MainActivity) getContext()).sendHudTouch(0, t[0], t[1]);
                    ((MainActivity) getContext()).sendHudTouch(1, t[0], t[1]);
                }
                // Resets every slot-press field so the next press starts clean.
                layoutPointer = -1;
                layoutSlot = -1;
                layoutMoved = false;
                layoutWasEditMode = false;
                quickSlotLongPress = false;
                handled = true;
            }
            // Saves only when the button actually moved.
            if (id == btnMovePointer || action == MotionEvent.ACTION_CANCEL) {
                if (btnMovePointer >= 0) {
                    if (btnMoved) persistButtonLayout();
                    handled = true;
                }
                btnMovePointer = -1;
                btnMoveIndex = -1;
                btnMoved = false;
            }
            if (id == joyPointer
                    || action == MotionEvent.ACTION_CANCEL) {
                handled |= joyPointer >= 0;
                Log.i("Mobile2009", "HUD joystick UP id=" + id + " axis=" + joyX + "," + joyY);
                // Lifting the finger on the padlock turns autorun on.
                boolean armOnLift = action != MotionEvent.ACTION_CANCEL && joyLockArmed;
                joyPointer = -1;
                joyX = 0f;
                joyY = 0f;
                // Zeroing the timestamp lets the next joystick press send its axes without waiting
                // for the 12 ms throttle.
                lastJoystickDispatchNs = 0L;
                NativeLib.joystickMove(0f, 0f);
                joyLockArmed = false;
                // An armed lift starts autorun through setAutoRun, which sends axes again;
                // otherwise autorun is only flagged off, since zero axes were just sent.
                if (armOnLift) setAutoRun(true);
                else autoRun = false;
                // Starts the 2 s linger during which the stick stays drawn.
                joyReleaseMs = SystemClock.uptimeMillis();
                // A short tap without movement is forwarded to the game as a touch.
                if (action != MotionEvent.ACTION_CANCEL && !joyTravelled && !armOnLift
                        && joyReleaseMs - joyDownMs < 300) {
                    // Example: a press lifted after 200 ms with less than 0.2 joyRadius of travel
                    // sends code 0 at the press point now and code 1 there 60 ms later.
                    final float dx = joyDownX, dy = joyDownY;
                    final MainActivity act = (MainActivity) getContext();
                    act.sendHudTouch(0, dx, dy);
                    postDelayed(
                            new Runnable() {
                                public void run() {
                                    act.sendHudTouch(1, dx, dy);
                                }
                            },
                            60);
                }
                invalidate();
                postInvalidateDelayed(JOY_LINGER_MS + 50); // redraw once the linger has ended
            }
            if (id == buttonPointer || action == MotionEvent.ACTION_CANCEL) {
                handled |= buttonPointer >= 0;
                // Lifting the button finger cancels both the long-press timer and the attack
                // repeat.
                holdHandler.removeCallbacks(quickSlotHold);
                holdHandler.removeCallbacks(attackRepeat);
                if (isQuickSlotKey(activeKey)) {
                    if (quickSlotLongPress) {
                        ((MainActivity) getContext())
                                .sendHudTouch(action == MotionEvent.ACTION_CANCEL ? 3 : 1,
                                              ev.getX(index),
                                              ev.getY(index));
                    } else if (action != MotionEvent.ACTION_CANCEL) {
                        // A quick-slot key without a long press is pulsed on lift rather than on
                        // press; a cancelled touch pulses nothing.
                        pulseKey(activeKey);
                    }
                } else {
                    // Copied to a local because activeKey is cleared below, before the delayed
                    // release runs.
                    int originKey = activeKey;
                    if (originKey != 100) {
                        if (originKey == KEY_ATTACK) {
                            attackLatched = false;
                            // Attack is released 80 ms after the lift. Other keys get no release
                            // here; pulseKey schedules its own, and key 100 sends no key event.
                            postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            NativeLib.keyEvent(originKey, false);
                                        }
                                    },
                                    80);
                        }
                    }
                }
                buttonPointer = -1;
                activeKey = 0;
                quickSlotLongPress = false;
            }
            if (id == cameraPointer || action == MotionEvent.ACTION_CANCEL) {
                handled |= cameraPointer >= 0;
                cameraPointer = -1;
            }
            // True when this lift ended a role tracked here.
            return handled;
        }
        return false;
    }

    /**
     * Converts a finger position to axes. Inside the padlock zone it locks straight up; otherwise
     * the offset from the centre divided by radius is clamped to length 1. Example: radius 100 and
     * offset (60, 80) give (0.6, 0.8), while offset (150, 0) gives 1.5, clamped to (1, 0).
     */
    private void updateJoystick(float x, float y, float cx, float cy, float radius) {
        float r = Math.min(getWidth(), getHeight()) * 0.094f * hudScale;
        float lx = x - autoRunLockX(), ly = y - autoRunLockY(r);
        // Dragging onto the padlock arms autorun and walks straight up.
        joyLockArmed = lx * lx + ly * ly <= r * r * 0.18f;
        if (joyLockArmed) {
            joyX = 0f;
            joyY = -1f;
            NativeLib.joystickMove(0f, -1f);
            invalidate();
            return;
        }
        float nx = (x - cx) / radius;
        float ny = (y - cy) / radius;
        float len = (float) Math.sqrt(nx * nx + ny * ny);
        if (len > 1f) {
            nx /= len;
            ny /= len;
        }
        joyX = nx;
        joyY = ny;
        // Axis updates are sent at most every 12 ms.
        long now = System.nanoTime();
        // The axes are stored on every call but sent only when 12 ms have passed since the last
        // send, or when nothing was sent since the last release.
        if (lastJoystickDispatchNs == 0L || now - lastJoystickDispatchNs >= 12000000L) {
            if (lastJoystickDispatchNs == 0L) {
                Log.i("Mobile2009", "HUD joystick AXIS=" + nx + "," + ny);
            }
            lastJoystickDispatchNs = now;
            NativeLib.joystickMove(nx, ny);
        }
        // Redraws on every call, so the knob follows the finger even when the send is throttled.
        invalidate();
    }

    /**
     * Pointer id of the finger dragging the world; -1 when there is none.
     */
    private int freePointer = -1;
    /**
     * Press time of the attack button; attackLatched is cleared when the attack finger lifts.
     */
    private long attackDownMs;
    private boolean attackLatched;

    // The camera slider is currently not drawn.
    private void drawCameraSlider(Canvas c, float w, float h, float m) {
    }

    private boolean isInCameraSlider(float x, float y) {
        return false;
    }

    /**
     * Menu-style button with a vertical gradient disc, a bronze rim and an icon; a pressed button
     * is 6% smaller and darker.
     */
    private void drawDisc(Canvas c, float x, float y, float r, String icon, boolean pressed) {
        if (pressed) r = 0.94f * r;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(
                new LinearGradient(
                        x,
                        y - r,
                        x,
                        y + r,
                        pressed
                                ? new int[] {0xee15110c, 0xf4070504}
                                : new int[] {GLASS_TOP, GLASS_BOT},
                        null,
                        Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, fill);
        fill.setShader(null);
        drawMetalRing(c, x, y, r * 0.95f, r * 0.085f);
        drawIcon(c, x, y, r, icon, pressed);
    }

    /**
     * Attack button with a radial red face, an inner ring, a rim and a sword icon, or a fish icon
     * in fishing mode; a pressed button is 5% smaller.
     */
    private void drawAttackButton(
            Canvas c, float x, float y, float r, boolean pressed, boolean fishing) {
        if (pressed) r *= 0.95f;
        drawShadow(c, x, y, r);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(
                new RadialGradient(
                        x - r * 0.24f,
                        y - r * 0.28f,
                        r * 1.35f,
                        pressed
                                ? new int[] {0xff65241f, 0xff2a1010, 0xff080404}
                                : new int[] {0xff7e352c, 0xff411817, 0xff100707},
                        null,
                        Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, fill);
        fill.setShader(null);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(2f, r * 0.035f));
        edge.setColor(pressed ? 0xddb94c32 : 0x88a43a27);
        c.drawCircle(x, y, r * 0.82f, edge);
        drawMetalRing(c, x, y, r * 0.95f, r * 0.080f);
        drawIcon(c, x, y, r * 0.92f, fishing ? "fish" : "sword", pressed);
    }

    /**
     * Inner face and icon only, with no rim; a pressed face is smaller and darker.
     */
    private void drawBakedMenuFace(Canvas c, float x, float y, float r, String icon, boolean pressed) {
        float face = r * (pressed ? 0.72f : 0.78f);
        fill.reset();
        fill.setAntiAlias(true);
        fill.setShader(
                new RadialGradient(
                        x - face * 0.22f,
                        y - face * 0.26f,
                        face * 1.45f,
                        pressed
                                ? new int[] {0xee17110b, 0xff050403}
                                : new int[] {0xe441382b, 0xf20b0906},
                        null,
                        Shader.TileMode.CLAMP));
        c.drawCircle(x, y, face, fill);
        fill.setShader(null);
        drawIcon(c, x, y, r * 0.86f, icon, pressed);
    }

    // Atlas icons first; vector glyphs are the fallback.
    private void drawIcon(Canvas c, float x, float y, float s, String name, boolean pressed) {
        if (drawAtlasIcon(c, x, y, s, name, pressed)) return;
        if ("zoom_in".equals(name) && drawUtilityAtlasIcon(c, x, y, s, 0, pressed)) return;
        if ("zoom_out".equals(name) && drawUtilityAtlasIcon(c, x, y, s, 1, pressed)) return;
        // chat_hide uses utility cell 3 while the tray is shown and cell 2 while it is hidden.
        if ("chat_hide".equals(name) && drawUtilityAtlasIcon(c, x, y, s, chatTrayVisible ? 3 : 2, pressed)) return;
        // Vector glyphs use the dim colour when pressed and the lit one otherwise; fill and edge
        // start from this colour, though some glyphs change it.
        int color = pressed ? ICON_DIM : ICON_LIT;
        fill.reset();
        fill.setAntiAlias(true);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
        edge.reset();
        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeCap(Paint.Cap.ROUND);
        edge.setStrokeJoin(Paint.Join.ROUND);
        edge.setColor(color);
        if ("sword".equals(name)) {
            float u = s * 0.62f;
            c.save();
            // The sword is built pointing up, then rotated 45 degrees counter-clockwise about the
            // centre; save and restore keep the rotation from reaching later drawing.
            c.rotate(-45f, x, y);
            float bw = u * 0.17f;
            path.reset();
            path.moveTo(x, y - u * 1.06f);
            path.lineTo(x + bw, y - u * 1.06f + u * 0.26f);
            path.lineTo(x + bw, y + u * 0.30f);
            path.lineTo(x - bw, y + u * 0.30f);
            path.lineTo(x - bw, y - u * 1.06f + u * 0.26f);
            path.close();
            c.drawPath(path, fill); // blade
            edge.setStrokeWidth(Math.max(1f, u * 0.075f));
            edge.setColor(0x66000000); // fuller
            c.drawLine(x, y - u * 1.06f + u * 0.30f, x, y + u * 0.30f - u * 0.10f, edge);
            edge.setColor(0xfff3e4c0);
            path.reset();
            path.moveTo(x - u * 0.62f, y + u * 0.30f + u * 0.10f);
            path.lineTo(x - u * 0.52f, y + u * 0.30f - u * 0.09f);
            path.lineTo(x + u * 0.52f, y + u * 0.30f - u * 0.09f);
            path.lineTo(x + u * 0.62f, y + u * 0.30f + u * 0.10f);
            path.lineTo(x + u * 0.40f, y + u * 0.30f + u * 0.13f);
            path.lineTo(x - u * 0.40f, y + u * 0.30f + u * 0.13f);
            path.close();
            c.drawPath(path, fill); // cross-guard
            edge.setStrokeCap(Paint.Cap.ROUND);
            edge.setStrokeWidth(Math.max(2f, u * 0.21f));
            c.drawLine(x, y + u * 0.30f + u * 0.16f, x, y + u * 0.86f - u * 0.10f, edge); // handle
            c.drawCircle(x, y + u * 0.86f, u * 0.17f, fill); // pommel
            edge.setStrokeWidth(Math.max(1f, u * 0.060f));
            edge.setColor(0x77000000); // grip wraps
            c.drawLine(x - u * 0.11f, y + u * 0.30f + u * 0.32f, x + u * 0.11f, y + u * 0.30f + u * 0.32f, edge);
            c.drawLine(x - u * 0.11f, y + u * 0.30f + u * 0.48f, x + u * 0.11f, y + u * 0.30f + u * 0.48f, edge);
            edge.setColor(0xfff3e4c0);
            c.restore();
        } else if ("fish".equals(name)) {
            float u = s * 0.62f;
            path.reset();
            path.moveTo(x - u * 0.78f, y);
            // The body comes from two mirrored cubic curves, followed by a triangular tail, an eye
            // and an arc fin.
            path.cubicTo(x - u * 0.38f, y - u * 0.62f, x + u * 0.42f, y - u * 0.58f, x + u * 0.72f, y);
            path.cubicTo(x + u * 0.42f, y + u * 0.58f, x - u * 0.38f, y + u * 0.62f, x - u * 0.78f, y);
            path.close();
            c.drawPath(path, fill);
            path.reset();
            path.moveTo(x - u * 0.72f, y);
            path.lineTo(x - u * 1.18f, y - u * 0.48f);
            path.lineTo(x - u * 1.12f, y + u * 0.52f);
            path.close();
            c.drawPath(path, fill);
            fill.setColor(0xff2b160b);
            c.drawCircle(x + u * 0.42f, y - u * 0.14f, Math.max(1.5f, u * 0.075f), fill);
            fill.setColor(color);
            edge.setStrokeWidth(Math.max(1.5f, u * 0.09f));
            c.drawArc(new RectF(x - u * 0.05f, y - u * 0.82f, x + u * 0.52f, y - u * 0.06f), 202f, 132f, false, edge);
        } else if ("pickup".equals(name)) {
            // Hand with four fingers.
            float u = s * 0.60f;
            path.reset();
            path.moveTo(x - u * 0.52f, y - u * 0.05f);
            path.lineTo(x - u * 0.52f, y + u * 0.40f);
            path.cubicTo(x - u * 0.52f, y + u * 0.88f, x - u * 0.18f, y + u * 1.02f, x + u * 0.14f, y + u * 1.02f);
            path.cubicTo(x + u * 0.52f, y + u * 1.02f, x + u * 0.66f, y + u * 0.70f, x + u * 0.66f, y + u * 0.34f);
            path.lineTo(x + u * 0.66f, y - u * 0.16f);
            path.close();
            c.drawPath(path, fill);
            edge.setStrokeCap(Paint.Cap.ROUND);
            edge.setStrokeWidth(Math.max(2f, u * 0.30f));
            // Four finger strokes rise from the palm to different heights.
            float[][] dirs = {
                    {-0.37f, -0.66f}, {-0.09f, -0.86f}, {0.19f, -0.78f}, {0.47f, -0.52f}
            };
            for (int i = 0; i < 4; i++) {
                c.drawLine(x + u * dirs[i][0], y + u * 0.04f, x + u * dirs[i][0], y + u * dirs[i][1], edge);
            }
            // thumb
            edge.setStrokeWidth(Math.max(2f, u * 0.30f));
            c.drawLine(x - u * 0.50f, y + u * 0.34f, x - u * 0.86f, y + u * 0.02f, edge);
            fill.setColor(0x99000000);
            c.drawCircle(x + u * 0.06f, y + u * 0.46f, u * 0.20f, fill);
            fill.setColor(0xfff3e4c0);
        } else if ("boot".equals(name)) {
            float u = s * 0.56f;
            // Outline of a boot shape with a line across it at 0.40 u.
            edge.setStrokeWidth(Math.max(2f, s * 0.105f));
            path.reset();
            path.moveTo(x - u * 0.34f, y - u * 0.92f);
            path.lineTo(x + u * 0.16f, y - u * 0.92f);
            path.lineTo(x + u * 0.16f, y + u * 0.10f);
            path.lineTo(x + u * 0.88f, y + u * 0.52f);
            path.lineTo(x + u * 0.88f, y + u * 0.92f);
            path.lineTo(x - u * 0.34f, y + u * 0.92f);
            path.close();
            c.drawPath(path, edge);
            edge.setStrokeWidth(Math.max(1.5f, s * 0.075f));
            c.drawLine(x - u * 0.34f, y + u * 0.40f, x + u * 0.30f, y + u * 0.40f, edge);
        } else if ("zoom_in".equals(name) || "zoom_out".equals(name)) {
            // A minus for zoom_out, with a vertical bar added for zoom_in.
            edge.setStrokeWidth(Math.max(2.5f, s * 0.155f));
            float u = s * 0.40f;
            c.drawLine(x - u, y, x + u, y, edge);
            if ("zoom_in".equals(name)) c.drawLine(x, y - u, x, y + u, edge);
        } else if ("mount".equals(name)) {
            float u = s * 0.62f;
            edge.setColor(color);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeCap(Paint.Cap.ROUND);
            edge.setStrokeWidth(Math.max(3f, s * 0.22f));
            // Open arc with four dark dots; when the atlas is loaded, its cell 10 is drawn
            // instead.
            c.drawArc(new RectF(x - u, y - u * 0.92f, x + u, y + u * 1.05f), 200f, -220f, false, edge);
            fill.setColor(0xff2b160b);
            float dot = Math.max(1.2f, s * 0.05f);
            c.drawCircle(x - u * 0.66f, y - u * 0.34f, dot, fill);
            c.drawCircle(x + u * 0.66f, y - u * 0.34f, dot, fill);
            c.drawCircle(x - u * 0.74f, y + u * 0.18f, dot, fill);
            c.drawCircle(x + u * 0.74f, y + u * 0.18f, dot, fill);
            fill.setColor(color);
        } else if ("slot_edit".equals(name)) { // gear
            float u = s * 0.52f;
            edge.setStrokeWidth(Math.max(1.6f, s * 0.100f));
            edge.setColor(color);
            c.drawCircle(x, y, u, edge);
            edge.setStrokeCap(Paint.Cap.BUTT);
            edge.setStrokeWidth(Math.max(2f, s * 0.16f));
            // Six teeth at 60-degree steps, from 0.96 to 1.42 of the ring radius.
            for (int i = 0; i < 6; i++) {
                double a = i * (Math.PI / 3);
                float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
                float ox = cosA * u, oy = sinA * u;
                c.drawLine(x + ox * 0.96f, y + oy * 0.96f, x + ox * 1.42f, y + oy * 1.42f, edge);
            }
            edge.setStrokeCap(Paint.Cap.ROUND);
            fill.setColor(color);
            c.drawCircle(x, y, u * 0.34f, fill);
        } else if ("slot_add".equals(name) || "slot_remove".equals(name)) {
            edge.setStrokeWidth(Math.max(1.5f, s * 0.075f));
            edge.setColor(0x66d6ba82);
            c.drawCircle(x, y, s * 0.60f, edge);
            edge.setStrokeWidth(Math.max(2f, s * 0.130f));
            edge.setColor(color);
            c.drawLine(x - s * 0.28f, y, x + s * 0.28f, y, edge);
            // The vertical bar turns the minus into a plus for slot_add.
            if ("slot_add".equals(name)) c.drawLine(x, y - s * 0.28f, x, y + s * 0.28f, edge);
        } else if ("chat_hide".equals(name)) {
            float u = s * 0.46f;
            edge.setStrokeWidth(Math.max(2f, s * 0.130f));
            edge.setColor(color);
            // The chevron points down while the tray is shown and up while it is hidden.
            float sign = chatTrayVisible ? 1f : -1f;
            c.drawLine(x - u, y - sign * u * 0.28f, x, y + sign * u * 0.42f, edge);
            c.drawLine(x, y + sign * u * 0.42f, x + u, y - sign * u * 0.28f, edge);
        } else if ("character".equals(name)) { // head and shoulders
            float u = 0.64f * s;
            // A filled head circle above a shoulder shape closed by two quadratic curves.
            c.drawCircle(x, y - u * 0.40f, u * 0.29f, fill);
            path.reset();
            path.moveTo(x - u * 0.60f, y + u * 0.68f);
            path.quadTo(x - u * 0.52f, y + u * 0.08f, x, y + u * 0.04f);
            path.quadTo(x + u * 0.52f, y + u * 0.08f, x + u * 0.60f, y + u * 0.68f);
            path.close();
            c.drawPath(path, fill);
        } else if ("inventory".equals(name)) { // bag with handle
            float u = 0.58f * s;
            edge.setStrokeWidth(Math.max(1.8f, s * 0.100f));
            path.reset();
            // Outlined trapezoid, wider at the bottom, with an arc handle above it.
            path.moveTo(x - u * 0.68f, y - u * 0.12f);
            path.lineTo(x - u * 0.82f, y + u * 0.80f);
            path.lineTo(x + u * 0.82f, y + u * 0.80f);
            path.lineTo(x + u * 0.68f, y - u * 0.12f);
            path.close(); // body outline
            c.drawPath(path, edge);
            c.drawArc(
                    new RectF(x - u * 0.40f, y - u * 0.72f, x + u * 0.40f, y + u * 0.04f),
                    190f,
                    160f,
                    false,
                    edge);
        } else if ("skill".equals(name)) { // eight-pointed star
            float u = 0.57f * s;
            path.reset();
            // Sixteen vertices alternate between the outer radius and 0.42 of it, starting at the
            // top and stepping 22.5 degrees, which gives eight points.
            for (int i = 0; i < 16; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 8;
                float rr = i % 2 == 0 ? u : 0.42f * u;
                float px = x + (float) Math.cos(a) * rr, py = y + (float) Math.sin(a) * rr;
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            path.close();
            c.drawPath(path, fill);
            fill.setColor(0xdd151008);
            c.drawCircle(x, y, u * 0.18f, fill);
        } else if ("quest".equals(name)) { // scroll with two text lines
            float u = 0.56f * s;
            edge.setStrokeWidth(Math.max(1.8f, s * 0.095f));
            path.reset();
            // A slightly skewed four-sided page with two sloping text lines.
            path.moveTo(x - u * 0.62f, y - u * 0.80f);
            path.lineTo(x + u * 0.55f, y - u * 0.64f);
            path.lineTo(x + u * 0.62f, y + u * 0.76f);
            path.lineTo(x - u * 0.55f, y + u * 0.62f);
            path.close();
            c.drawPath(path, edge);
            c.drawLine(x - u * 0.30f, y - u * 0.28f, x + u * 0.30f, y - u * 0.20f, edge); // page lines
            c.drawLine(x - u * 0.30f, y + u * 0.10f, x + u * 0.30f, y + u * 0.18f, edge);
        } else if ("chat".equals(name)) { // speech balloon with tail
            float u = 0.54f * s;
            edge.setStrokeWidth(Math.max(1.8f, s * 0.100f));
            // A rounded rectangle with an open two-segment tail below its left half.
            dstRect.set(x - u * 0.86f, y - u * 0.55f, x + u * 0.86f, y + u * 0.48f);
            c.drawRoundRect(dstRect, u * 0.20f, u * 0.20f, edge);
            path.reset();
            path.moveTo(x - u * 0.30f, y + u * 0.47f);
            path.lineTo(x - u * 0.52f, y + u * 0.86f);
            path.lineTo(x + u * 0.04f, y + u * 0.48f);
            c.drawPath(path, edge);
        } else if ("social".equals(name)) { // two people
            float u = 0.53f * s;
            edge.setStrokeWidth(Math.max(1.7f, s * 0.090f));
            // Two outlined heads with shoulder arcs; the right figure is smaller and set slightly
            // lower.
            c.drawCircle(x - u * 0.30f, y - u * 0.34f, u * 0.25f, edge);
            c.drawCircle(x + u * 0.36f, y - u * 0.22f, u * 0.21f, edge);
            c.drawArc(
                    new RectF(x - u * 0.90f, y - u * 0.04f, x + u * 0.28f, y + u * 0.88f),
                    196f,
                    148f,
                    false,
                    edge);
            c.drawArc(
                    new RectF(x - u * 0.05f, y + u * 0.02f, x + u * 0.92f, y + u * 0.76f),
                    202f,
                    132f,
                    false,
                    edge);
        } else if ("system".equals(name)) { // gear: ring + teeth
            float u = 0.54f * s;
            edge.setStrokeWidth(Math.max(1.8f, s * 0.100f));
            c.drawCircle(x, y, u * 0.56f, edge);
            c.drawCircle(x, y, u * 0.18f, edge);
            // Eight teeth at 45-degree steps, from 0.62 to 0.92 of u.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
                c.drawLine(
                        x + cosA * u * 0.62f,
                        y + sinA * u * 0.62f,
                        x + cosA * u * 0.92f,
                        y + sinA * u * 0.92f,
                        edge);
            }
        } else { // unknown name: plain neutral mark
            edge.setStrokeWidth(Math.max(1.5f, s * 0.070f));
            edge.setColor(0x4dd6ba82);
            c.drawCircle(x, y, s * 0.44f, edge);
            edge.setStrokeWidth(Math.max(2f, s * 0.100f));
            edge.setColor(0x66e8ce92);
            float h = s * 0.20f;
            c.drawLine(x - h, y, x + h, y, edge);
            c.drawLine(x, y - h, x, y + h, edge);
        }
    }

    // The icon atlas is a 4x3 grid.
    private boolean drawAtlasIcon(Canvas c, float x, float y, float size, String name, boolean pressed) {
        // Returns false when the atlas is missing or the name has no cell, so drawIcon falls back
        // to the next option.
        if (hudIconAtlas == null) return false;
        int cell;
        if ("character".equals(name)) cell = 1;
        else if ("skill".equals(name)) cell = 2;
        else if ("quest".equals(name)) cell = 3;
        else if ("inventory".equals(name)) cell = 4;
        else if ("chat".equals(name)) cell = 5;
        else if ("social".equals(name)) cell = 0;
        else if ("system".equals(name)) cell = 6;
        else if ("sword".equals(name)) cell = 7;
        else if ("pickup".equals(name)) cell = 8;
        else if ("mount".equals(name)) cell = 10;
        else if ("slot_edit".equals(name)) cell = 11;
        else return false;

        // Integer division drops leftover pixels. Example: cell 10 gives column 10 % 4 = 2 and row
        // 10 / 4 = 2.
        int cellW = hudIconAtlas.getWidth() / 4, cellH = hudIconAtlas.getHeight() / 3;
        int col = cell % 4, row = cell / 4;
        Rect src = new Rect(col * cellW, row * cellH, (col + 1) * cellW, (row + 1) * cellH);
        // Per-icon size as a fraction of the given size; the square destination has a half-side of
        // size * iconScale.
        float iconScale = "sword".equals(name) ? 0.62f : "system".equals(name) ? 0.74f
                : "slot_edit".equals(name) ? 0.72f : 0.67f;
        float half = size * iconScale;
        dstRect.set(x - half, y - half, x + half, y + half);
        // Pressed icons are drawn at alpha 178 of 255, about 70%, and the shared paint is then set
        // back to opaque.
        bmpPaint.setAlpha(pressed ? 178 : 255);
        c.drawBitmap(hudIconAtlas, src, dstRect, bmpPaint);
        bmpPaint.setAlpha(255);
        return true;
    }

    // The utility atlas is a single row of five cells.
    private boolean drawUtilityAtlasIcon(Canvas c, float x, float y, float size, int cell, boolean pressed) {
        // A missing atlas or a cell outside 0..4 returns false.
        if (hudUtilityAtlas == null || cell < 0 || cell >= 5) return false;
        int cellW = hudUtilityAtlas.getWidth() / 5;
        // Each cell spans the full atlas height and a fifth of its width.
        Rect src = new Rect(cell * cellW, 0, (cell + 1) * cellW, hudUtilityAtlas.getHeight());
        float half = size * 0.62f;
        dstRect.set(x - half, y - half, x + half, y + half);
        bmpPaint.setAlpha(pressed ? 178 : 255);
        c.drawBitmap(hudUtilityAtlas, src, dstRect, bmpPaint);
        bmpPaint.setAlpha(255);
        return true;
    }

}
