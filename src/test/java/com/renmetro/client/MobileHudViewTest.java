/*
 * Robolectric tests that drive the game screen's HUD by sending touches to the parent that holds
 * the surface and the HUD, then read the engine calls recorded by ShadowNativeLib, the texts drawn
 * in a frame, the preferences and the saved layout file. Each test opens the game afresh, notes
 * the HUD's size and clears the recorded calls, so counts only include what the test itself
 * caused. Timing comes from idling the main looper, which runs delayed repeats and releases, and
 * from frames, which poll the engine state the tests seed into ShadowNativeLib. Edit-mode tests go
 * through mobile2009_hud_layout.cfg, and a fresh MobileHudView checks that a layout carries over.
 */
package com.renmetro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HUD on the game screen, as MainActivity joins it to the engine. */
@RunWith(RobolectricTestRunner.class)
public class MobileHudViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled in before each test.
     */
    private MainActivity activity;
    private ViewGroup screen;
    /**
     * w and h are the HUD's size in pixels and m is the shorter side; positions below are
     * fractions of w or h, and control sizes are m times the HUD scale.
     */
    private float w, h, m;

    @Before
    public void openGame() throws Exception {
        activity = Launch.game(folder.newFolder().toPath()).get();
        // Touches go to this parent rather than the HUD, so each one is routed to the surface or
        // the HUD as a real touch would be.
        screen = (ViewGroup) activity.hud.getParent();
        w = activity.hud.getWidth();
        h = activity.hud.getHeight();
        m = Math.min(w, h);
        // Calls made while the game opened, such as startGame, are dropped so they do not count;
        // calls is the list field and calls() reads it.
        ShadowNativeLib.calls.clear();
    }

    /**
     * The preferences file that the tests below seed and read back.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mobile2009", Context.MODE_PRIVATE);
    }

    /**
     * Advances the main looper's clock, which runs any posted delayed work that has come due, such
     * as key releases and repeats.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Draws one HUD frame and returns the texts drawn in it; a frame also polls the engine state
     * that later frames draw.
     */
    private List<String> frame() {
        return Launch.texts(activity.hud);
    }

    private void tap(float x, float y) {
        Launch.tap(screen, x, y);
    }

    /**
     * Counts exact matches only, so a call with other arguments is not counted.
     */
    private static long count(String call) {
        return ShadowNativeLib.calls().stream().filter(call::equals).count();
    }

    /** The published layout's slot lines, "slot.<index>=x,y,radius", in display order. */
    private List<String> slotLines() throws Exception {
        // There is no fallback to the internal files directory here, so a null external directory
        // would make this throw.
        File root = activity.getExternalFilesDir(null);
        List<String> slots = new ArrayList<>();
        for (String line : Files.readAllLines(new File(root, "mobile2009_hud_layout.cfg").toPath())) {
            if (line.startsWith("slot.")) slots.add(line);
        }
        return slots;
    }

    /** Taps the remove badge of a slot line, up and left of the slot. */
    private void tapRemove(String slotLine) {
        // The slot line stores x and y as fractions of the HUD; r uses the same 0.046 radius
        // factor that the slot lines carry, and the badge is aimed 0.72 r up and left of the
        // centre, in pixels.
        String[] xy = slotLine.substring(slotLine.indexOf('=') + 1).split(",");
        float r = 0.046f * m * activity.hud.getHudScale();
        tap(Float.parseFloat(xy[0]) * w - 0.72f * r, Float.parseFloat(xy[1]) * h - 0.72f * r);
    }

    @Test
    public void joystickSendsAxesWhileDraggedAShortTapIsForwardedAndThePadlockRunsOn() throws Exception {
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.15f * w, 0.8f * h);
        Thread.sleep(15); // axes go out at most every 12 ms
        Launch.touch(screen, MotionEvent.ACTION_MOVE, 0.15f * w + 100, 0.8f * h);
        // A 100 px drag to the right must give a full axis of 1.00 on x, written with two
        // decimals.
        assertTrue(ShadowNativeLib.calls().contains("joystickMove(1.00,0.00)"));
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.15f * w + 100, 0.8f * h);
        // Lifting must send a zero axis as the very last call, and no touchEvent may be forwarded
        // during a stick drag.
        assertEquals("joystickMove(0.00,0.00)", ShadowNativeLib.calls().get(ShadowNativeLib.calls().size() - 1));
        assertFalse(ShadowNativeLib.calls().toString().contains("touchEvent"));

        ShadowNativeLib.calls.clear();
        // A tap away from the controls goes to the engine as a down (0) then an up (1) at the same
        // rounded point; the last two calls are checked after 60 ms of idling.
        tap(100, 300);
        idleFor(60);
        assertEquals(List.of("touchEvent(0,100,300)", "touchEvent(1,100,300)"),
                ShadowNativeLib.calls().subList(ShadowNativeLib.calls().size() - 2, ShadowNativeLib.calls().size()));

        // The padlock sits 3.9 drawn joystick radii above the centre while the stick lingers.
        float padlockY = 300 - 0.094f * m * activity.hud.getHudScale() * 3.9f;
        // The first padlock tap sends full up once at once; after 80 ms and a frame it has been
        // sent again, so it keeps running.
        tap(100, padlockY);
        assertEquals(1, count("joystickMove(0.00,-1.00)"));
        idleFor(80);
        frame();
        assertEquals(2, count("joystickMove(0.00,-1.00)"));
        // A second padlock tap stops it, so the count stays at 2 after the same idle and frame.
        tap(100, padlockY);
        idleFor(80);
        frame();
        assertEquals(2, count("joystickMove(0.00,-1.00)"));
    }

    @Test
    public void attackRepeatsWhileHeldMenuKeysPulseAndQuickSlotTapsAreForwardedInsideTheSlot() {
        // Pressing attack sends exactly one key-down at once; holding for 400 ms adds one repeat,
        // and releasing sends one key-up within 80 ms.
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.87f * w, 0.795f * h);
        assertEquals(List.of("keyEvent(1,true)"), ShadowNativeLib.calls());
        idleFor(400);
        assertEquals(2, count("keyEvent(1,true)"));
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.87f * w, 0.795f * h);
        idleFor(80);
        assertEquals(1, count("keyEvent(1,false)"));

        // The top-bar key sends its down on the tap, but its up only comes once 500 ms have
        // passed, not when the finger lifts.
        tap(0.715f * w, 0.062f * h);
        assertEquals(1, count("keyEvent(8,true)"));
        assertEquals(0, count("keyEvent(8,false)"));
        idleFor(500);
        assertEquals(1, count("keyEvent(8,false)"));

        // A frame must run after the quick slot mask is set so that the HUD picks it up before the
        // tap.
        ShadowNativeLib.quickSlotMask = 1;
        frame();
        float slotX = 0.65f * w, slotY = 0.63f * h;
        // The forwarded point is this fixed distance right of the slot centre, at the centre's y,
        // whatever the tap's offset inside the slot; here the tap is 12 px right.
        float inside = 0.046f * m * activity.hud.getHudScale() * 0.90f * 0.70711f * 0.80f;
        ShadowNativeLib.calls.clear();
        tap(slotX + 12, slotY);
        String at = Math.round(slotX + inside) + "," + Math.round(slotY) + ")";
        assertEquals(List.of("touchEvent(0," + at, "touchEvent(1," + at), ShadowNativeLib.calls());
    }

    @Test
    public void chatSendsLinesUntilItsButtonClosesItAndAPinchOnTheSurfaceMovesTheCamera() throws Exception {
        // The chat button's x, which shrinks with the HUD scale; its y is 28 px above the bottom
        // edge.
        float chatX = 0.25f * w - 0.012f * m - 0.027f * m * activity.hud.getHudScale();
        tap(chatX, h - 28);
        // After 180 ms the field must be visible with the soft keyboard up.
        idleFor(180);
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals(View.VISIBLE, activity.chatInput.getVisibility());
        assertTrue(shadowOf(ime).isSoftInputVisible());
        activity.chatInput.setText("merhaba");
        // Sending must forward the line once, clear the field and keep both the field and the
        // keyboard open.
        activity.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(ShadowNativeLib.calls().contains("sendText(merhaba)"));
        assertEquals(View.VISIBLE, activity.chatInput.getVisibility());
        assertEquals("", activity.chatInput.getText().toString());
        assertTrue(shadowOf(ime).isSoftInputVisible());
        // Sending the now empty field must forward nothing, so there is still only one sendText.
        activity.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(1, ShadowNativeLib.calls().stream().filter(c -> c.startsWith("sendText")).count());

        // A second tap on the chat button must hide the field and the keyboard.
        tap(chatX, h - 28);
        assertEquals(View.GONE, activity.chatInput.getVisibility());
        assertFalse(shadowOf(ime).isSoftInputVisible());
        // With the field closed, a drag low in the joystick area moves the stick again.
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.12f * w, 0.88f * h);
        Thread.sleep(15);
        Launch.touch(screen, MotionEvent.ACTION_MOVE, 0.12f * w + 100, 0.88f * h);
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.12f * w + 100, 0.88f * h);
        assertEquals(1, count("joystickMove(1.00,0.00)"));

        ShadowNativeLib.calls.clear();
        float y = 0.35f * h;
        // The first finger's down is forwarded as a touch before the second finger arrives; the
        // fingers then go from 0.1 w apart (0.4 w and 0.5 w) to 0.2 w apart (0.4 w and 0.6 w), so
        // their distance doubles.
        Launch.fingers(screen, MotionEvent.ACTION_DOWN, 0.4f * w, y);
        Launch.fingers(screen, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0.4f * w, y, 0.5f * w, y);
        Launch.fingers(screen, MotionEvent.ACTION_MOVE, 0.4f * w, y, 0.6f * w, y);
        assertEquals("touchEvent(0," + Math.round(0.4f * w) + "," + Math.round(y) + ")", ShadowNativeLib.calls().get(0));
        // Spreading the fingers to twice their distance brings the camera in by ln 2 / ln 25.
        float knob = 0.78f - (float) (Math.log(2) / MobileHudView.PINCH_LOG_RANGE);
        assertEquals(knob, activity.hud.getCameraKnob(), 1e-4f);
        // The pinch is sent to the engine as a camera event with code 4 right after that touch.
        assertTrue(ShadowNativeLib.calls().get(1).startsWith("cameraEvent(4,"));
    }

    @Test
    public void theHudShowsTheEnginesVitalsHidesCoveredControlsAndTakesItsScaleRequest() throws Exception {
        // Only the first two and the fourth and fifth values are checked, each pair drawn as "a /
        // b".
        ShadowNativeLib.vitals = new int[] {350, 500, 0, 80, 200, 0, 10, 10};
        frame(); // a frame draws what the one before it polled
        assertTrue(frame().containsAll(List.of("350 / 500", "80 / 200")));

        // After a frame polls this cover value, a tap at the attack position must send no key.
        ShadowNativeLib.coverRect = 5000L | 10000L << 32 | 10000L << 48;
        frame();
        tap(0.87f * w, 0.795f * h);
        assertEquals(0, count("keyEvent(1,true)"));

        // A request of 2000 is capped: the engine is told 1450 and the preference holds 1.45,
        // which is the same value in thousandths.
        ShadowNativeLib.scaleRequest = 2000;
        frame();
        assertEquals(1450, ShadowNativeLib.hudScaleActual);
        assertEquals(1.45f, prefs().getFloat("mobile_hud_scale", 0f), 0f);
    }

    @Test
    public void editModeAddsMovesAndRemovesSlotsAndMovesButtonsKeptForTheNextHud() throws Exception {
        // The edit button switches edit mode on, and the saved layout file then holds edit=1.
        tap(0.965f * w, 0.545f * h);
        assertTrue(Files.readAllLines(new File(activity.getExternalFilesDir(null),
                "mobile2009_hud_layout.cfg").toPath()).contains("edit=1"));
        // The add button appends a seventh slot line, index 6, at 0.62,0.86 with radius 0.046.
        tap(0.970f * w, 0.630f * h);
        assertEquals("slot.6=0.62,0.86,0.046", slotLines().get(6));

        // Dragging from the new slot's centre moves it, and the move is saved as the fractions
        // 0.5,0.75.
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.62f * w, 0.86f * h);
        Launch.touch(screen, MotionEvent.ACTION_MOVE, 0.5f * w, 0.75f * h);
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.5f * w, 0.75f * h);
        assertEquals("slot.6=0.5,0.75,0.046", slotLines().get(6));
        // Removing the first slot leaves the other slots' indices as they were, so the first line
        // no longer starts with slot.0.
        tapRemove(slotLines().get(0));
        assertFalse(slotLines().get(0).startsWith("slot.0="));

        // In edit mode, dragging attack moves it and sends no key.
        Launch.touch(screen, MotionEvent.ACTION_DOWN, 0.87f * w, 0.795f * h);
        Launch.touch(screen, MotionEvent.ACTION_MOVE, 0.4f * w, 0.3f * h);
        Launch.touch(screen, MotionEvent.ACTION_UP, 0.4f * w, 0.3f * h);
        assertEquals(0, count("keyEvent(1,true)"));

        List<String> slots = slotLines();
        // A new HUD built on the same activity must leave the saved slots unchanged and answer at
        // the attack button's moved position; it is touched directly because it is not attached to
        // the screen.
        MobileHudView next = new MobileHudView(activity);
        next.layout(0, 0, (int) w, (int) h);
        assertEquals(slots, slotLines());
        Launch.touch(next, MotionEvent.ACTION_DOWN, 0.4f * w, 0.3f * h);
        assertEquals(1, count("keyEvent(1,true)"));

        while (slotLines().size() > 1) tapRemove(slotLines().get(0));
        tapRemove(slotLines().get(0));
        assertEquals(1, slotLines().size());
    }

    @Test
    public void anOlderLayoutVersionResetsScaleSlotsAndTheMountButton() throws Exception {
        // Seeds settings from layout version 11 together with a saved scale, an active quick slot
        // and two button positions, then opens the game again to read them.
        prefs().edit().putInt("mobile_hud_layout_version", 11).putFloat("mobile_hud_scale", 1.2f)
                .putBoolean("mobile_quickslot_layout_saved", true).putBoolean("mobile_quickslot_active_7", true)
                .putInt("mobile_btn_layout_version", 2).putFloat("mobile_btn_x_11", 0.5f)
                .putFloat("mobile_btn_x_9", 0.5f).commit();
        activity = Launch.game(folder.newFolder().toPath()).get();
        // The upgrade must reset the scale to 0.85, store version 12, drop the active slot and
        // button 11's position but keep button 9's, and bring back six slots.
        assertEquals(0.85f, activity.hud.getHudScale(), 0f);
        assertEquals(12, prefs().getInt("mobile_hud_layout_version", 0));
        assertFalse(prefs().contains("mobile_quickslot_active_7"));
        assertFalse(prefs().contains("mobile_btn_x_11"));
        assertTrue(prefs().contains("mobile_btn_x_9"));
        assertEquals(6, slotLines().size());

        // A saved scale above the cap is read back as 1.45 by a new HUD.
        prefs().edit().putFloat("mobile_hud_scale", 2f).commit();
        assertEquals(1.45f, new MobileHudView(activity).getHudScale(), 0f);
    }
}
