/*
 * Starts the app cold, waits for the command loop and prints the data dir, the running
 * notification and the engine's trace, then checks the extracted packs and that the 720 by 1280
 * surface reached the engine. A back key then finishes the activity, marks the app as exiting and
 * leaves no notification.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;

/**
 * The cold start in its host, printed as the README's start command shows it: the data dir with
 * the extracted packs, the running notification and the engine's calls.
 */
public class StartTest extends StartedApp {
    @Test
    public void coldStartReachesTheCommandLoopAndBackEndsTheEngine() {
        start();
        // OnGetCommand shows the command loop has asked for a command, by which point the packs
        // are expected to be extracted.
        until(() -> trace().contains("OnGetCommand"));
        String[] packs = dataDir().list();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("data dir " + dataDir() + ": " + Arrays.toString(packs));
        System.out.println("notification 14157: "
                + shadowOf(notifications).getNotification(14157).extras.getCharSequence("android.text"));
        System.out.print("engine:\n" + trace());
        assertTrue(Arrays.asList(packs).containsAll(Arrays.asList("Resources.rsr", "LangPack.rsr", "filepack.ver")));
        assertTrue(trace().contains("OnSetDeviceData 720 1280"));

        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> app.isFinishing());
        assertTrue(CityGuide.isExiting());
        assertEquals(0, shadowOf(notifications).size());
    }
}
