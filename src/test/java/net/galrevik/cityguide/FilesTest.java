/*
 * Each test drives one command family through the first activity the JVM created: the file browser
 * dialog, route pickers, document export, outside apps, gallery and camera media, and HTTP
 * requests. The Cards shadow can add a second external files dir for a single command. Helpers
 * write files, find the intent started for a given request code, deliver its result, and read or
 * click rows of the browser dialog. Checks look at the engine's trace, at toasts and at intents
 * the activity started.
 */
package net.galrevik.cityguide;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import net.galrevik.geonet.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Files, media, outside apps and HTTP, each from the engine's command to what the engine gets. */
@Config(shadows = FilesTest.Cards.class)
public class FilesTest extends StartedApp {
    /**
     * Static, so it keeps the first activity across every test run in the same JVM.
     */
    static CityGuide owner;

    // A second card when the test puts one in.
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Cards extends ShadowContextImpl {
        /**
         * Tests set this just before a command and clear it just after, so only that command sees
         * two dirs.
         */
        static boolean second;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File first = getExternalFilesDir(type);
            // The extra dir is the first path with each "files" replaced by "card".
            return second ? new File[] {first, new File(first.getPath().replace("files", "card"))} : new File[] {first};
        }
    }

    // Commands run on the JVM's first activity (the command handler is built once), and the
    // FileProvider reads its roots once: tests use both as the cold start left them.
    @Override
    CityGuide start() {
        super.start();
        // Only the first call records the activity and asks FileProvider for a uri once, so the
        // provider's roots are read while that activity is current.
        if (owner == null) {
            owner = app;
            FileProvider.getUriForFile(app, "net.galrevik.geonet.provider", new File(dataDir(), "a"));
        }
        // The kept activity gets the current instrumentation, so activities it starts can be seen
        // through shadowOf(app).
        ReflectionHelpers.setField(Activity.class, owner, "mInstrumentation", InstrumentationRegistry.getInstrumentation());
        // app now points to the kept activity, so every later shadowOf(app) looks at it.
        return app = owner;
    }

    static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // Parent folders are created first; the text is written with the platform's default
        // charset.
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    Intent started(int request) {
        IntentForResult next;
        // Earlier started intents with other request codes are skipped; if none matches, the loop
        // reaches null and throws, which ends the test.
        do {
            next = shadowOf(app).getNextStartedActivityForResult();
        } while (next.requestCode != request);
        return next.intent;
    }

    void result(Intent request, int code, Intent data) {
        shadowOf(app).receiveResult(request, code, data);
        until(() -> true);
    }

    // The browser's rows, after a click on the one starting with click (if any).
    static List<String> browse(String click) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.fileList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
            if (click != null && rows.get(i).startsWith(click)) {
                list.performItemClick(null, i, i);
                return browse(null);
            }
        }
        return rows;
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        until(() -> true);
    }

    @Test
    public void selectFileDlgHandsTheChosenPathOn() throws Exception {
        start();
        // Three levels above the external files dir, made canonical so the file path below matches
        // the path in the answer.
        File root = new File(app.getExternalFilesDir(null), "../../..").getCanonicalFile();
        File route = file(root, "maps/route.gpx", "<gpx/>");
        file(root, "maps/.hidden", "");
        run("SelectFileDlg");
        // The folder holds .hidden too, but the listing shows only ".." and route.gpx.
        assertEquals(List.of("..", "route.gpx"), browse("[ maps ]"));
        browse("route.gpx");
        // Choosing a file answers the engine with OnRoutesData null 0 and the file's full path.
        until(() -> trace().contains("OnRoutesData null 0 " + route));

        Cards.second = true;
        run("SelectFileDlg");
        Cards.second = false;
        List<String> roots = browse(null);
        // The second root row reads "Card {#1}", three spaces, then two numbers split by " / " and
        // a GB or MB unit.
        assertTrue(roots.get(1).matches("Card \\{#1\\}   [0-9.]+ / [0-9.]+ [GM]B"));
        List<String> first = browse("Card {#0}");
        // Going up from a card's listing gives back the same root list.
        assertEquals(roots, browse(".."));
        browse("Card {#0}");
        browse("[ maps ]");
        press(AlertDialog.BUTTON_NEUTRAL);
        // After the neutral button, the list again equals the card's top listing, one level above
        // maps.
        assertEquals(first, browse(null));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the browser answers '*' as the path.
        until(() -> trace().contains("OnRoutesData null 0 *"));
    }

    @Test
    public void loadRouteDataHandsTheFileOnOrStar() throws Exception {
        start();
        // The file holds the three bytes "plt", and the answer carries 3 3 and the file name.
        Intent plt = new Intent().setData(Uri.fromFile(file(dataDir(), "in/TRACK.PLT", "plt")));
        run("LoadPLTData");
        // Route pickers use request code 7845.
        result(started(7845), RESULT_OK, plt);
        assertTrue(trace().contains("OnRoutesData 3 3 TRACK.PLT"));
        // A document provider's stream may report nothing available: the file is read to its end.
        Uri doc = Uri.parse("content://docs/ROUTE.PLT");
        shadowOf(app.getContentResolver()).registerInputStream(doc, new FilterInputStream(new ByteArrayInputStream("plt".getBytes())) {
            // Returning 0 here while data is still unread is the case the comment above describes.
            public int available() {
                return 0;
            }
        });
        run("LoadPLTData");
        result(started(7845), RESULT_OK, new Intent().setData(doc));
        assertTrue(trace().contains("OnRoutesData 3 3 ROUTE.PLT"));
        run("LoadGPXData");
        result(started(7845), RESULT_OK, plt);
        assertTrue(ShadowToast.showedToast("File extension .GPX required"));
        // The refused file is reported as '*', and that is the last call made.
        assertTrue(calls().endsWith("OnRoutesData null 0 *\n"));
        // Marks the current end of the trace; the '*' from the GPX case is already there, so the
        // cancelled pick below has to produce its own.
        traceMark = TRACE.length();
        run("LoadRouteData");
        result(started(7845), RESULT_CANCELED, null);
        assertTrue(trace().contains("OnRoutesData null 0 *"));
    }

    @Test
    public void exportCopiesIntoTheChosenDocument() throws Exception {
        start();
        File track = file(dataDir(), "Tmp/track.kml", "<kml/>");
        File kept = file(dataDir(), "kept.txt", "kept");
        Uri doc = Uri.parse("content://docs/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(doc, out);
        run("ExportTrack " + track);
        // Exports use request code 7846 and offer the source file's name as the title.
        Intent pick = started(7846);
        assertEquals("track.kml", pick.getStringExtra(Intent.EXTRA_TITLE));
        result(pick, RESULT_OK, new Intent().setData(doc));
        run("ExportFile " + kept);
        result(started(7846), RESULT_OK, new Intent().setData(doc));
        // Both exports write into the one registered stream, so their contents follow each other.
        assertEquals("<kml/>kept", out.toString());
        // After export the track file is gone, while kept.txt is still there.
        assertFalse(track.exists());
        assertTrue(kept.exists());
    }

    String next() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // For example "android.intent.action.VIEW tel:555" when no package is set.
        return next.getAction() + " " + (next.getPackage() != null ? next.getPackage() : next.getData());
    }

    @Test
    public void outsideAppsAreStarted() throws Exception {
        start();
        // Shared files get uris under this prefix, followed by their path below dataDir, as in
        // FileCache/a.pdf.
        String provider = "content://net.galrevik.geonet.provider/ext/";
        run("WWW http://127.0.0.1/a");
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/a", next());
        run("PHONE 555");
        assertEquals(Intent.ACTION_DIAL + " tel:555", next());
        run("ShowPDF " + file(dataDir(), "FileCache/a.pdf", "%PDF"));
        assertEquals(Intent.ACTION_VIEW + " " + provider + "FileCache/a.pdf", next());
        run("SwitchTo net.taxi:go");
        // Only the part before ':' becomes the target package.
        assertEquals(Intent.ACTION_SEND + " net.taxi", next());
        File att = file(dataDir(), "Tmp/mail.txt", "att");
        run("EMAIL a@b.c|hi|" + att);
        // Fields split at '|' into address, text and attachment; request 57761 starts an intent
        // that wraps the send intent in EXTRA_INTENT.
        Intent mail = started(57761);
        Bundle send = ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras();
        assertEquals("[a@b.c] hi " + provider + "Tmp/mail.txt", Arrays.toString(send.getStringArray(Intent.EXTRA_EMAIL))
                + " " + send.get(Intent.EXTRA_TEXT) + " " + send.get(Intent.EXTRA_STREAM));
        assertTrue(att.exists());
        result(mail, RESULT_OK, null);
        // The attachment is kept until the mail app returns and is deleted once it does.
        assertFalse(att.exists());
    }

    @Test
    public void switchToReadsTheIniAndFailuresAreToasted() throws Exception {
        start();
        File ini = file(dataDir(), "taxiterminal.ini", "# comment\n net.terminal \n");
        run("SwitchTo net.taxi");
        // When the ini is present, the first line that is not a comment, with its spaces trimmed,
        // replaces the requested package.
        assertEquals(Intent.ACTION_SEND + " net.terminal", next());
        ini.delete();
        // With this set, an intent that no activity resolves throws, and the toast shows the
        // exception's message, which contains the action.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        run("SwitchTo net.none");
        assertTrue(ShadowToast.showedToast(Intent.ACTION_SEND));
        run("ShowPDF /proc/a.pdf");
        // A path outside the provider's roots makes FileProvider throw, and its message is
        // toasted.
        assertTrue(ShadowToast.showedToast("Failed to find configured root that contains /proc/a.pdf"));
        run("EMAIL a@b.c|hi|/proc/none");
        assertTrue(ShadowToast.showedToast("Cannot find file\n/proc/none"));
    }

    // A gallery that knows one picture, stored as /DCIM/pic.jpg.
    public static class Gallery extends ContentProvider {
        public Cursor query(Uri u, String[] columns, String w, String[] a, String o) {
            // The cursor takes whatever columns were asked for and fills its one row with the
            // picture's path.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {"/DCIM/pic.jpg"});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String w, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    // A camera app, allowed.
    void camera() throws Exception {
        // Without this resolve entry and the permission, no camera intent could be started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "cam", "cam.Shoot"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // The photo the camera app writes.
    static File photo(Intent shot, String jpeg) throws Exception {
        // The photo's name is the last path segment of the output uri the app offered, and the
        // file is written under FileCache.
        String name = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        return file(dataDir(), "FileCache/" + name, jpeg);
    }

    @Test
    public void mediaFilesReachTheEngineWhenItIsReady() throws Exception {
        start();
        // Registered under the authority "gallery", which the picture uri below uses.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri pic = Uri.parse("content://gallery/images/1");
        shadowOf(app.getContentResolver()).registerInputStream(pic, new ByteArrayInputStream("jpeg".getBytes()));
        run("GetMediaFile");
        // Gallery picks use request code 49645; the bytes are copied to dataDir under the file
        // name from the gallery's path.
        result(started(49645), RESULT_OK, new Intent().setData(pic));
        run("OpenGLReady");
        run("OpenGLReady");
        // The mediafile line for a gallery copy has '*' before the path.
        assertEquals(2, trace().split("OnExtCommand cgcmd mediafile \\*" + dataDir() + "/pic.jpg\n").length);
        assertEquals("jpeg", new String(Files.readAllBytes(new File(dataDir(), "pic.jpg").toPath())));

        run("GetCameraFile");
        // Without the camera permission, the command first asks for it with request code 8.
        assertEquals(8, shadowOf(app).getLastRequestedPermission().requestCode);
        camera();
        // A grant result of 0, PERMISSION_GRANTED, leads on to the camera intent with request code
        // 6220.
        app.onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent shot = started(6220);
        File jpg = photo(shot, "jpg");
        result(shot, RESULT_OK, null);
        run("OpenGLReady");
        // A camera photo is handed on by its plain path, with no '*'.
        assertTrue(trace().contains("OnExtCommand cgcmd mediafile " + jpg + "\n"));
    }

    @Test
    public void lostPhotosAreForgottenAndGalleryResultsHandedOn() throws Exception {
        start();
        camera();
        run("GetCameraFile");
        Intent shot = started(6220);
        // A photo deleted before the OK result and a cancelled shot with a partly written file
        // both end with no mediafile line.
        photo(shot, "").delete();
        result(shot, RESULT_OK, null);
        run("OpenGLReady");
        run("GetCameraFile");
        photo(shot = started(6220), "half");
        result(shot, RESULT_CANCELED, null);
        run("OpenGLReady");
        assertFalse(trace().contains("mediafile"));
        // An intent delivered later with a GalleryResult extra hands that path on as it is.
        controller.newIntent(new Intent().putExtra("GalleryResult", "/x/y.jpg"));
        until(() -> trace().contains("OnExtCommand cgcmd mediafile /x/y.jpg"));
    }

    // Answers with the method and the body, once the gate opens.
    static String echo(CompletableFuture<?> gate) throws Exception {
        // Port 0 binds any free port, and the url below reads back the real one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request blocks here until the gate completes, which lets a test hold the answer
            // back.
            gate.join();
            byte[] answer = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/q";
    }

    @Test
    public void httpRequestHandsTheAnswerOn() throws Exception {
        start();
        String echo = echo(CompletableFuture.completedFuture(0));
        engine("HttpRequest 5 " + echo);
        // A request with no body gets "GET ", 4 bytes, so 5 4 0 4.
        until(() -> trace().contains("OnHttpRequestData 5 4 0 4\n"));
        engine("HttpRequest 6 " + echo + " a b");
        // The text after the url is sent as the body, which makes HttpURLConnection POST it; "POST
        // a b" is 8 bytes.
        until(() -> trace().contains("OnHttpRequestData 6 8 0 8\n"));
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The port was bound and then closed, so the connection is refused, and the failure hands
        // on null with size -1.
        closed.close();
        engine("HttpRequest 7 http://127.0.0.1:" + closed.getLocalPort() + "/q");
        until(() -> trace().contains("OnHttpRequestData 7 null 0 -1\n"));
    }
}
