/*
 * Puts text on the system clipboard and runs engine commands that pull it into the open input
 * dialog, copy text out to the clipboard and hand text to a send chooser. The test then checks the
 * field, the engine's own read of it, the clipboard and the started intent.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The clipboard's text into the engine's field, the engine's text onto the clipboard, and out to a share intent. */
public class InputShareTest extends StartedApp {
    @Test
    public void clipboardTextGoesBothWaysAndSharedTextToAnIntent() {
        start();
        run("kbd 1");
        EditText field = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "from the clipboard"));
        run("FromClipBoard");
        until(() -> field.getText().toString().equals("from the clipboard"));
        // The engine's read puts the text's length first, in four digits: "from the clipboard" has
        // 18 characters, so 0018.
        assertEquals("0018 from the clipboard", CityGuide.OnGetEditText());

        // The command text after the first space is the payload, so only "copy me" lands on the
        // clipboard.
        run("2ClipBoard copy me");
        assertEquals("copy me", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        run("SendToMessanger send me");
        // The activity started is a chooser, with the ACTION_SEND intent held inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND + " send me", send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
