package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The engine's input dialog: what it shows, what each edit sends, and how it closes. */
public class InputDialogTest extends StartedApp {
    EditText field;

    // The dialog's messages to the engine and its reads of the engine's field, since start().
    String input() {
        StringBuilder out = new StringBuilder();
        for (String line : trace().split("\n")) {
            if (line.matches("OnNativeSystemMessage (27[234]|807) .*|On[GS]etEditText.*")) {
                out.append(line.replace("OnNativeSystemMessage ", "").replace(" 0 0 0 0 0 0 0", "")).append('\n');
            }
        }
        return out.toString();
    }

    // Shows the dialog, then sets the engine's field, which the dialog then holds.
    Dialog open(String command, String text) {
        run(command);
        Dialog dialog = ShadowDialog.getLatestDialog();
        field = (EditText) dialog.getCurrentFocus();
        CityGuide.OnSetEditText(text);
        until(() -> input().endsWith("OnSetEditText " + text + "\nOnGetEditText\n"));
        assertEquals(text + " " + text.length(), field.getText() + " " + field.getSelectionStart());
        return dialog;
    }

    // The activity that runs the engine's commands and owns the dialog.
    static CityGuide owner(Dialog dialog) {
        return (CityGuide) ((ContextWrapper) dialog.getContext()).getBaseContext();
    }

    void waitFor(String ending) {
        until(() -> input().endsWith(ending + "\nOnGetEditText\n"));
    }

    @Test
    public void typingDeletingAndEnterReachTheEngineOnceEachInOrder() {
        start();
        Dialog dialog = open("kbd 1 text", "");
        Dialog heighter = ShadowDialog.getShownDialogs().get(0);
        assertTrue(heighter.isShowing() && heighter != dialog);
        field.append("abc");
        waitFor("274 99");
        field.getText().delete(2, 3);
        waitFor("274 8");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> !dialog.isShowing() && !heighter.isShowing());
        assertEquals("807 1\nOnSetEditText \nOnGetEditText\n274 97\nOnGetEditText\n274 98\nOnGetEditText\n"
                + "274 99\nOnGetEditText\n274 8\nOnGetEditText\n272 13\n807 0\n", input());
        assertEquals("0002 ab", CityGuide.OnGetEditText());
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(bars, owner(dialog).getWindow().getDecorView().getSystemUiVisibility() & bars);
    }

    @Test
    public void deletionsGoFirstArrowsMoveTheCursorAndAMismatchTakesTheEnginesText() {
        start();
        open("kbd 1", "ab");
        field.getText().replace(1, 2, "cd");
        waitFor("274 100");
        assertTrue(input().endsWith("274 8\nOnGetEditText\n274 99\nOnGetEditText\n274 100\nOnGetEditText\n"));
        field.getText().insert(3, "\u0001");
        waitFor("273 9472");
        assertEquals("acd 2", field.getText() + " " + field.getSelectionStart());
        field.getText().insert(2, "\u0002");
        waitFor("273 9984");
        assertEquals("acd 3", field.getText() + " " + field.getSelectionStart());
        assertEquals("0003 acd", CityGuide.OnGetEditText());

        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run("kbd 1");
        field = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        field.append("x");
        waitFor("274 120");
        until(() -> field.getText().toString().equals("acdx") && field.getSelectionStart() == 4);
    }

    @Test
    public void backInTheFieldKbd0AndANewDialogClose() {
        start();
        Dialog first = open("kbd 1", "");
        run("kbd 1");
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        ((EditText) second.getCurrentFocus()).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(second.isShowing());
        run("kbd 1");
        run("kbd 0");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(input().replaceAll("(?m)^[^8].*\n", "").endsWith("807 1\n807 1\n807 0\n807 1\n807 0\n"));
    }
}
