package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The clipboard's text into the engine's field, and the engine's texts out to share intents. */
public class InputShareTest extends StartedApp {
    @Test
    public void clipboardTextFillsTheFieldAndSharedTextsGoToIntents() {
        start();
        run("kbd 1");
        EditText field = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "from the clipboard"));
        run("FromClipBoard");
        until(() -> field.getText().toString().equals("from the clipboard"));
        assertEquals("0018 from the clipboard", CityGuide.OnGetEditText());

        run("2ClipBoard copy me");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " copy me", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        run("SendToMessanger send me");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND + " send me", send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
