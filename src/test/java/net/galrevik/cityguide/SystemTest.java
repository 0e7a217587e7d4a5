/*
 * Tests run in name order: the a test is the cold start, the b test checks the logs that start
 * trimmed, and later ones rely on what earlier ones left. Commands from run are served by the cold
 * start's activity, kept in commands, so orientation, vibration and permission requests show on it
 * rather than on the latest one. since moves the trace mark before a step so only the lines it
 * causes are searched.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Notifications, messages, system, lifecycle, logs; the first test is the cold start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest extends StartedApp {
    static final String CHANNEL = "net.galrevik.geonet.channel_id";
    static CityGuide commands; // the cold start's activity: its command loop serves the later ones too

    @Override
    CityGuide start() {
        super.start();
        // Keeps the first activity; later starts leave commands as it is.
        commands = commands != null ? commands : app;
        return app;
    }

    void since(Runnable step, String expected) {
        // Moving the mark before the step means lines from earlier steps cannot satisfy the wait.
        traceMark = TRACE.length();
        step.run();
        until(() -> trace().contains(expected));
    }

    static String log(String name) throws Exception {
        return Files.readString(new File(dataDir(), "log/" + name).toPath());
    }

    @Test
    public void aStartNotificationsAndBattery() throws Exception {
        new File(dataDir(), "log").mkdirs();
        // 51201 zero bytes, one over 51200, are written before the cold start so the next test can
        // see sound.txt cut; the empty billing.txt is there to get a start line too.
        Files.write(new File(dataDir(), "log/sound.txt").toPath(), new byte[51201]);
        new File(dataDir(), "log/billing.txt").createNewFile();
        start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification running = shadowOf(nm).getNotification(14157);
        assertNotNull(nm.getNotificationChannel(CHANNEL));
        assertEquals("Running " + CHANNEL, running.extras.getString(Notification.EXTRA_TEXT) + " " + running.getChannelId());
        // Notification+7 posts id 7 with its title and text on the app channel, opening CityGuide;
        // Notification-7 cancels it.
        run("Notification+7|Title|Text");
        Notification posted = shadowOf(nm).getNotification(7);
        assertEquals("Title Text " + CHANNEL + " " + CityGuide.class.getName(), posted.extras.getString(Notification.EXTRA_TITLE)
                + " " + posted.extras.getString(Notification.EXTRA_TEXT) + " " + posted.getChannelId() + " "
                + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        run("Notification-7");
        assertNull(shadowOf(nm).getNotification(7));
        // Level 50 of scale 200 gives the 25 in the expected message.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 200);
        since(() -> app.sendBroadcast(battery.putExtra("status", 2)), "Message 1409 25 1 "); // charging
    }

    @Test
    public void bLogsOnlyWhenPresent() throws Exception {
        start(); // the cold start found sound.txt over the limit
        String sound = log("sound.txt");
        // The cut log is under 51200, no longer starts with a zero byte, and holds the start line.
        assertTrue(sound.length() < 51200 && sound.charAt(0) != 0 && sound.contains(" ========== CG started ==========\r\n"));
        assertTrue(log("billing.txt").contains("~========== CG started ==========\r\n"));
        assertFalse(new File(dataDir(), "log/extcmd.txt").exists());
    }

    @Test
    public void dMessages() {
        start();
        run("msg hello");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing() && shadowOf(message).getMessage().toString().contains("hello"));
        assertEquals("OK", message.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        run("toastlong long one");
        run("toastshort short one");
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts(); // each run adds a marker
        // Each run puts its marker after its own toast, so the long and short toasts sit fourth
        // and second from the end; 1 and 0 are Toast.LENGTH_LONG and LENGTH_SHORT.
        assertEquals("1 0", toasts.get(toasts.size() - 4).getDuration() + " " + toasts.get(toasts.size() - 2).getDuration());
        run("ShowWaitSpinner");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Going through stop and restart replaces the shown spinner with a new one.
        controller.pause().stop().restart().resume();
        assertTrue(ShadowDialog.getLatestDialog() != spinner && ShadowDialog.getLatestDialog().isShowing());
        run("HideWaitSpinner");
        assertFalse(spinner.isShowing());
    }

    @Test
    public void eLifecycle() {
        start();
        traceMark = TRACE.length();
        app.onLowMemory();
        controller.pause().stop().restart().resume();
        // (?s) lets .* cross lines; the lines must come in this order, with ReleaseNativePaint
        // alone on its line between the two pairs.
        until(() -> trace().matches("(?s).* 1425 0 .* 1427 1000 .*\nReleaseNativePaint\n.* 1425 0 .* 1427 30 .*"));
    }

    @Test
    public void fSetNetworkState() {
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(commands).getLastRequestedPermission(); // by the cold start
        // The cold start's request had code 16; SetNetworkState without the permission asks for
        // nothing new, so the same request object is still the last.
        assertEquals(16, asked.requestCode);
        run("SetNetworkState");
        assertSame(asked, shadowOf(commands).getLastRequestedPermission());
        shadowOf(app.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // TYPE_WIFI is 1 and TYPE_MOBILE is 0, so type == 1 gives 1 for Wi-Fi and 2 for mobile; -1
        // sets no active network, expected as 0.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1}) {
            shadowOf(commands.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
            since(() -> run("SetNetworkState"), "OnSetNetworkState " + (type < 0 ? 0 : type == 1 ? 1 : 2)); // Wi-Fi 1, mobile 2
        }
    }

    @Test
    public void gSystemCommands() throws Exception {
        start();
        run("Orientation-Off");
        assertEquals(1, commands.getRequestedOrientation()); // locked: portrait, as the display stands
        run("Orientation-On");
        assertEquals(-1, commands.getRequestedOrientation()); // restored
        Vibrator vibrator = commands.getSystemService(Vibrator.class);
        run("vibrate");
        // Plain vibrate neither vibrates nor logs, while tick. vibrates for 60 ms.
        assertFalse(shadowOf(vibrator).isVibrating() || log("sound.txt").contains("vibrate"));
        run("tick.");
        assertEquals(60, shadowOf(vibrator).getMilliseconds());
        run("Minimize");
        assertTrue(shadowOf(commands).isTaskMovedToBack());
    }

    @Test
    public void hStatusBarPadding() {
        // Set before start, so the app pads its content by the status bar height.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 35;
        start();
        int px = app.getResources().getDimensionPixelSize(app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(px > 0);
        assertEquals(px, app.findViewById(android.R.id.content).getPaddingTop());
    }
}
