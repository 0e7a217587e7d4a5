/*
 * Drives the activity with hardware key events and multi-pointer touch events on the map view,
 * then compares the engine input messages that the trace records. sent() keeps only lines with a
 * set of message codes and trims their trailing zero arguments, so each expectation stays short.
 * touch() builds a multi-pointer motion event from flat coordinate pairs. The tests cover keys,
 * including one sent to the wait spinner dialog and a vibration on an arrow key, then taps, a
 * drag, a pinch and a two-finger turn.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Hardware keys and touches on the map, as the engine gets them. */
public class InputKeysTest extends StartedApp {
    // The engine's input messages since start(), trailing zeros dropped.
    String sent() {
        // The lookahead drops every line not starting with one of the listed codes; then the
        // prefix goes and the run of " 0" at the line end is cut, so "288 100 100 0 0 0 0 0 0"
        // becomes "288 100 100".
        return trace().replaceAll("(?m)^(?!OnNativeSystemMessage (27[23]|28[89]|29[012]) ).*\n", "")
                .replace("OnNativeSystemMessage ", "").replaceAll("( 0)+\n", "\n");
    }

    /**
     * Pairs are x then y, one pair per pointer; each pointer id is its pair's index, so the first
     * pair is pointer 0, and an odd trailing value is lost to the integer division.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] ids = new PointerProperties[n];
        PointerCoords[] at = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new PointerProperties();
            ids[i].id = i;
            at[i] = new PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Carries n pointers, no meta state or buttons, a precision of 1 on both axes, and device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void keysReachTheEngineAndTheWaitSpinnerHandsThemOn() {
        start();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // A's down and up give "272 97" and "273 29" between them, Shift gives nothing, and the
        // left arrow gives "272 21".
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertFalse(shadowOf(vibrator).isVibrating());
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Shift alone set off no vibration, but the arrow key does, for 60 ms.
        assertEquals(60, shadowOf(vibrator).getMilliseconds());
        run("ShowWaitSpinner");
        // With the wait spinner in front, B dispatched to that dialog still reaches the engine as
        // "272 98".
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        assertEquals("272 97\n273 29\n272 21\n272 98\n", sent());
    }

    View map;

    void touches(int action, float... xy) {
        map.dispatchTouchEvent(touch(action, xy));
    }

    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    /**
     * A pointer-down action with pointer index 1 packed into the index bits: the second finger
     * landing.
     */
    static final int SECOND = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void tapsPressesPansAndPinchesReachTheEngine() {
        start();
        map = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        touches(DOWN, 100, 100);
        touches(UP, 100, 100);
        touches(DOWN, 100, 100);
        // Of these three moves a single 290 message appears, carrying the last point, 100 250.
        touches(MOVE, 100, 150);
        touches(MOVE, 100, 200);
        touches(MOVE, 100, 250);
        touches(UP, 100, 250);
        touches(DOWN, 100, 100);
        // The pinch reports the midpoint 200 100; 0.923077 equals 240/260, the finger gap at the
        // first move over the gap at the last.
        touches(SECOND, 100, 100, 300, 100);
        touches(MOVE, 80, 100, 320, 100);
        touches(MOVE, 75, 100, 325, 100);
        touches(MOVE, 70, 100, 330, 100);
        touches(UP, 70, 100, 330, 100);
        assertEquals("288 100 100\n289 100 100\n288 100 100\n290 100 250 -1 -1\n289 100 250\n"
                + "288 100 100\n291\n292 200 100 0 0 1\n292 200 100 0 0 0.923077\n", sent());
    }

    @Test
    public void twoFingersTurningPastADegreeSendTheRotationOnly() {
        start();
        map = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        touches(DOWN, 100, 100);
        touches(SECOND, 100, 100, 300, 100);
        touches(MOVE, 80, 100, 320, 100);
        // A 2 px rise over a 240 px gap is about 0.48 degrees, so no new message follows the
        // scale-1 one.
        touches(MOVE, 80, 100, 320, 102);
        assertTrue(sent().endsWith("292 200 100 0 0 1\n"));
        touches(MOVE, 80, 100, 320, 106);
        touches(UP, 80, 100, 320, 106);
        // With a 6 px rise the midpoint's y is 103, the scale is 240/240.075 = 0.999688 and
        // atan(6/240) gives the -1.4321 degrees.
        assertTrue(sent().endsWith("292 200 100 0 0 1\n292 200 103 0 0 0.999688 -1.4321\n"));
        // Level fingers, the first on the right, wobbling across 0 degrees: no turn.
        touches(DOWN, 300, 100);
        touches(SECOND, 300, 100, 100, 100);
        touches(MOVE, 320, 100, 80, 100);
        touches(MOVE, 320, 101, 80, 100);
        touches(MOVE, 320, 99, 80, 100);
        touches(UP, 320, 99, 80, 100);
        // The trace still ends in the baseline scale-1 message, so the wobble produced no turn.
        assertTrue(sent().endsWith("292 200 100 0 0 1\n"));
    }
}
