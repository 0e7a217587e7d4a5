package net.galrevik.cityguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts CityGuide from the launcher intent the way its host does: the device's ANDROID_ID, the GPS
 * service binding and the map surface's callbacks. The engine stand-in traces each call into the
 * file CITYGUIDE_ENGINE_TRACE names. Each test class runs in its own JVM: its first start is the
 * cold start, and later tests of the class find the app's static state and the engine as the
 * earlier ones left them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    static final File TRACE = new File(System.getenv("CITYGUIDE_ENGINE_TRACE"));
    ActivityController<CityGuide> controller;
    CityGuide app;
    long traceMark;

    CityGuide start() {
        Application host = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(host).setComponentNameAndServiceForBindService(new ComponentName(host, GPSService.class), new Binder());
        traceMark = TRACE.length();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host, CityGuide.class);
        controller = Robolectric.buildActivity(CityGuide.class, launcher).setup();
        app = controller.get();
        CityGuide.GestureSurface surface =
                (CityGuide.GestureSurface) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder window = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface drawable = new Surface(new SurfaceTexture(false));

            @Override
            public Surface getSurface() {
                return drawable;
            }
        };
        surface.surfaceCreated(window);
        surface.surfaceChanged(window, PixelFormat.RGBA_8888, 720, 1280);
        until(() -> trace().contains("WaitCommand"));
        return app;
    }

    // A command from the engine to the app, as the stand-in queues it.
    static void engine(String command) {
        CityGuide.OnExtCommand(command);
    }

    // Sends the command, then a toast as a marker: once the marker shows, the command has run.
    static void run(String command) {
        engine(command);
        String marker = "done " + System.nanoTime();
        engine("toastshort " + marker);
        until(() -> marker.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Runs the main looper until the condition holds, for up to 10 s.
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // The engine's calls since start(), a line each.
    String trace() {
        try {
            byte[] all = Files.readAllBytes(TRACE.toPath());
            return new String(all, (int) traceMark, all.length - (int) traceMark, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // The same, less the command loop's waits: its thread makes them at its own pace.
    String calls() {
        return trace().replace("WaitCommand\n", "");
    }

    // The app's data dir: set by the cold start, the first in this JVM, and kept by later starts.
    // Before the cold start it is where that start will put it.
    static File dataDir() {
        try {
            Field field = CityGuide.class.getDeclaredField("dataDir");
            field.setAccessible(true);
            Object dir = field.get(null);
            return dir != null ? new File((String) dir) : RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
