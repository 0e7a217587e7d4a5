/*
 * Sends view links, a command share and notification extras to the activity, and checks the engine
 * commands, toasts, log lines and notifications that follow. The tests run in name order because
 * only the first is a cold start. It installs its link as the starting intent through a lifecycle
 * callback, so the link is in place before the activity is created. The later tests deliver theirs
 * through newIntent.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links and intents; the first test is the cold start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest extends StartedApp {
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void aLinkAndExtrasAtStartWaitForTheEngine() throws Exception {
        // A log that already holds a line, so the test can show that the command is appended after
        // it and does not replace it.
        File log = new File(dataDir(), "log/extcmd.txt");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "old\r\n");
        // Braces in the place name come back as brackets inside the braces that wrap the name, so
        // (Caf{e}) becomes {Caf[e]}; the coordinates come from q, not from the 0,0 before it.
        Intent link = view("geo:0,0?q=59.93,30.31(Caf{e})").putExtra("FBNotificatorToken", "tok").putExtra("showtoast", "hi");
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Setting the intent before onCreate makes the activity start as if the link had
            // launched it.
            public void onActivityPreCreated(Activity a, Bundle b) { a.setIntent(link); } // started by the link
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        start();
        String command = "cgcmd view 59.93 30.31 361 -1 0 {Caf[e]}";
        until(() -> trace().contains("OnExtCommand " + command));
        // The command must come after OnNativeInitialize in the trace, so a link given at start
        // waits for the engine.
        assertTrue(trace().indexOf(command) > trace().indexOf("OnNativeInitialize"));
        assertTrue(trace().contains("OnSetToken 251 0 tok") && ShadowToast.showedToast("hi"));
        String logged = Files.readString(log.toPath());
        assertTrue(logged.startsWith("old\r\n") && logged.endsWith(" " + command + "\r\n"));
    }

    @Test
    public void bLinksAndSendGoToTheEngine() {
        start();
        // geo:0,0 yields no view command, z=16 gives 150000 and z=40 gives 4000 in the field after
        // -1, and the https link's daddr is read as coordinates.
        for (String link : new String[] {"geo:0,0", "geo:55.75,37.6?z=16", "geo:-33.9,151.2?z=40", "https://x.com/maps?daddr=48.85,-2.35"}) {
            controller.newIntent(view(link));
        }
        // The test waits for the last link's command before it checks the earlier ones.
        until(() -> trace().contains("cgcmd view 48.85"));
        for (String sent : new String[] {"55.75 37.6 361 -1 150000 {N55.75000 E37.60000}",
                "-33.9 151.2 361 -1 4000 {S33.90000 E151.20000}", "48.85 -2.35 361 -1 0 {N48.85000 W2.35000}"}) {
            assertTrue(trace().contains("OnExtCommand cgcmd view " + sent + "\n"));
        }
        assertFalse(trace().contains("view 0.0"));
        // With this mime type the text "toastshort sent" is run as a command, whose argument
        // becomes the toast.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "toastshort sent")
                .setType("vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd"));
        until(() -> ShadowToast.showedToast("sent")); // the engine hands the text back as a command
    }

    @Test
    public void cClearNotificationExtraThroughNewIntent() {
        start();
        run("Notification+0|News|Hello");
        // The extra's name joins two actions with "&": the value is shown as a toast at once, and
        // notification 0 is cleared later.
        controller.newIntent(new Intent().putExtra("showtoast&clearnotification", "read"));
        assertTrue(ShadowToast.showedToast("read"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Idling in two steps pins the delay: the notification is still present at 4900 ms and
        // gone by 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotNull(shadowOf(nm).getNotification(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(nm).getNotification(0)); // notification 0 cleared 5 s later
    }
}
