/*
 * Checks that, while the input dialog is up, a shrunken visible window bottom reaches the engine
 * as a keyboard height only once the activity is resumed. It also checks that touches on the
 * dialog above that bottom reach the map as engine messages, while touches below it add none.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The soft keyboard's height while the input dialog is up, and touches above it. */
public class InputKeyboardTest extends StartedApp {
    // The window's visible bottom becomes the screen's height, then the window lays out.
    void visibleBottom(int dp) {
        // Changing the height qualifier resizes the screen the window sees, and dispatching a
        // global layout lets any layout listener on the decor view read the new bottom.
        RuntimeEnvironment.setQualifiers("+h" + dp + "dp");
        app.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aKeyboardOverTheMapTellsTheEngineItsHeightAndTouchesAboveItReachTheMap() {
        start();
        run("kbd 1");
        // A 4 dp drop, 8 px at xhdpi's density of 2, brings no report.
        visibleBottom(636);
        assertFalse(trace().contains("OnReapplicate null"));
        // While paused, a new dialog and a 300 dp bottom stay unreported; only the layout after
        // resume sends 680, which is 1280 px of screen minus 600 px visible.
        controller.pause();
        run("kbd 1");
        visibleBottom(300);
        assertFalse(trace().contains("OnReapplicate null"));
        controller.resume();
        visibleBottom(300);
        assertTrue(calls().endsWith("OnReapplicate null -1 680\nOnNativeSystemMessage 808 0 0 0 0 0 0 0 0\n"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // At 590 px the touch lies above the 600 px visible bottom and reaches the engine with its
        // coordinates unchanged; the one at 610 px lies under it and leaves the trace's last line
        // as it was.
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 590, 0));
        assertTrue(calls().endsWith("OnNativeSystemMessage 288 40 590 0 0 0 0 0 0\n"));
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 610, 0));
        assertTrue(calls().endsWith("OnNativeSystemMessage 288 40 590 0 0 0 0 0 0\n"));
    }
}
