package net.galrevik.cityguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioFocusRequest;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import compat.PermissionChecker;
import session.SessionState;
import support.PermissionRequester;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

public class CityGuide
        extends Activity {
    private static boolean speechAvailable;
    private static int savedOrientation = -1;
    private static int counter;
    private static ExecutorService backgroundExecutor;
    private static String logBuffer = "";
    private static String deviceId;
    private static String currentText = "";
    private static boolean firstFix = true;
    private static GpsListener gpsListener;
    private static int licenceType;
    private static FileWriter logWriter;
    private static double gestureScale;
    private static MediaPlayer radioPlayer;
    private static double gestureRotation;
    private static String radioUrl;
    private static String dataDir;
    private static String radioError;
    static String[] mapDirs;
    private static String debugLogPath;
    private static String exportPath;
    private static long lastPlayTime;
    private static String extCmdLogPath;
    private static String selectFileDir;
    private static String mediaFilePath;
    public static String buyMapCommand;
    private static int surfaceWidth;
    public static String buyMapDetail;
    private static int surfaceHeight;
    private static String pendingCommand;
    private static int bitmapWidth;
    private static SessionState sessionState;
    private static int bitmapHeight;
    private static int lastSurfaceWidth;
    private static int lastSurfaceHeight;
    private static int bufferSize;
    private static float dpiScale = 3.5F;
    private static int gestureState = -1;
    private static int[] paintBuffer;
    private static Bitmap bitmap;
    protected static boolean dialogShowing;
    private static GestureSurface mapView;
    private static Runnable paintTask;
    private static Handler paintHandler;
    private static boolean bitmapReady;
    private static boolean playing;
    private static MediaPlayer mediaPlayer;
    private static float volume = 1.0F;
    private static ArrayList<String> playlist;
    private static Location lastLocation;
    private static boolean autoStart = true;
    private static boolean gpsRequested;
    private static boolean compassEnabled;
    private static long gpsTimestamp;
    private static long lastGcTime;
    private static long lastGpsFix;
    private static long lastMoveTime;
    private static long settingsPromptTime;
    private static long gpsPauseTime;
    private static long lastFixTime;
    private static Thread initThread;
    private static Thread commandThread;
    private static Handler mainHandler;
    private static Handler commandHandler;
    private static Handler uiHandler;
    private static Runnable commandRunnable;
    static CityGuide instance;
    private static Runnable pendingRunnable;
    public static int audioStream = 3;
    private static Runnable periodicTask;
    private static boolean nativeReady = true;
    private static long abortDeadline;
    private static final String recognitionPrompt =
            BuildFlags.isRussian() ? "Распознавание..." : "Recognition...";
    private static boolean recognizerBusy = false;
    private static boolean audioBusy = false;
    private static String photoPath = null;
    private static String pendingFileName = null;
    private static Uri pendingMediaUri = null;
    private static String emailAttachment = null;
    private static String inputText = "";
    private static int cursorPosition = 0;
    private static int requestState = -2;
    private static final Vector<String> pendingCommands = new Vector<>();
    private static final Vector<Integer> pendingKinds = new Vector<>();
    private static final Vector<Integer> pendingKeys = new Vector<>();
    private static final Object lock = new Object();
    public static boolean locationEnabled = false;
    public static boolean backgroundHintShown = false;
    private static int retryCount = 0;
    private static ResultHandler activityResultHandler = null;
    private static Handler speechHandler = null;
    private static boolean soundMuted = false;
    private static boolean soundSuspended = false;
    private static long speechStartTime = 0L;
    private static int loadStep = 0;
    private static String pendingLogLabel = null;
    private static byte[] pendingAudio = null;
    private static String currentTrack = null;
    private static int baseOffset = 0;
    static AudioFocusListener actionHelper = null;
    static AudioFocusRequest audioFocusRequest = null;
    private static int playCount = 0;
    private static long playbackDeadline = 0L;
    private static boolean soundPlaying = false;
    private static Vector<byte[]> audioChunks = null;
    private static Vector<String> logQueue = null;
    private static final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each message starts a fresh thread, so drainNativeQueue and its blocking writes
            // never run on the handler's thread.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            CityGuide.drainNativeQueue();
                        }
                    }).start();
            return true;
        }
    });
    private static int pendingAudioMode = 0;
    private static byte[] audioBuffer = null;
    private static AudioCaptureThread captureThread = null;
    static final Handler nativeDataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The what and obj fields are passed through unchanged. obj must be a byte array or
            // the cast throws.
            CityGuide.handleNativeData(message.what, (byte[]) message.obj);
            return true;
        }
    });
    private static BroadcastReceiver batteryReceiver = null;
    private static String licenseKey;
    private boolean windowFocused;
    private float touchDownX;
    private float touchDownY;
    private float touchLastX;
    private float touchLastY;
    private float pinchStartDistance;
    private float pinchStartAngle;
    private float pinchDistance;
    private float pinchAngle;
    private int pointerCount;
    private long touchDownTime;
    private long lastTapTime;
    private float azimuth;
    private float pitch;
    private float roll;
    private SpeechRecognizer speechRecognizer;
    private InfoDialog waitDialog;
    private AccelerometerListener compassListener;
    private CompassListener legacySensorHandler;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    private TextInputDialog inputDialog = null;
    private int lastOrientation = -1;
    private final ServiceConnection gpsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            name.getClassName().endsWith("GPSService");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            name.getClassName().equals("GPSService");
        }
    };

    static {
        try {
            // A failed load is caught so the class still initialises. The error text is kept in
            // licenseKey, and the native methods then throw UnsatisfiedLinkError when called.
            System.loadLibrary("cityguide");
        } catch (Error error) {
            licenseKey = error.getMessage();
        }
    }

    public CityGuide() {
        // Each new activity replaces the static instance.
        instance = this;
    }

    private void setSensorsActive(boolean active) {
        // Only one sensor source is driven, and legacySensorHandler wins when both are set.
        if (legacySensorHandler != null) {
            legacySensorHandler.setActive(active);
        } else if (compassListener != null) {
            compassListener.setActive(active);
        }
    }

    // Queues a text/key event for the native side; key 1 and 2 move the input cursor, 3 sends escape.
    private void postInputEvent(String text, int kind, int key) {
        synchronized (lock) {
            // Escape is sent straight away and never queued, even while other events are pending.
            if (key == 3) {
                OnNativeSystemMessage(272, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                OnNativeSystemMessage(273, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                return;
            }
            // Only an event that finds the queue empty is sent now. While earlier ones are
            // pending, later keys go to pendingKeys, so that list holds one entry fewer than
            // pendingCommands.
            pendingCommands.add(text);
            pendingKinds.add(kind);
            if (pendingCommands.size() == 1) {
                if (key == 1) {
                    OnNativeSystemMessage(272, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    OnNativeSystemMessage(273, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    TextInputDialog dialog = inputDialog;
                    // The dialog cursor moves only inside the text: left stops at 0, right stops
                    // at inputText.length().
                    if (dialog != null && cursorPosition > 0) {
                        dialog.setCursorPosition(cursorPosition - 1);
                    }
                } else if (key == 2) {
                    OnNativeSystemMessage(272, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    OnNativeSystemMessage(273, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    if (inputDialog != null && cursorPosition < inputText.length()) {
                        inputDialog.setCursorPosition(cursorPosition + 1);
                    }
                } else {
                    OnNativeSystemMessage(274, key, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                }
            } else {
                pendingKeys.add(key);
            }
        }
    }

    private void stopTracking() {
        if (legacySensorHandler != null) {
            legacySensorHandler.stop();
        } else {
            if (compassListener != null) {
                compassListener.stop();
            }
        }
    }

    private void loadVersionInfo(int[] version) {
        DataInputStream stream = null;
        try {
            // DataInputStream reads big-endian ints, unlike readIntLe. A missing or short file
            // sets both values to 0.
            stream = new DataInputStream(new FileInputStream(dataDir + "/filepack.ver"));
            version[0] = stream.readInt();
            version[1] = stream.readInt();
            stream.close();
        } catch (Exception e) {
            version[1] = 0;
            version[0] = 0;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void resumeTracking() {
        if (legacySensorHandler != null) {
            legacySensorHandler.resume();
        } else if (compassListener != null) {
            compassListener.resume();
        }
    }

    // Reads a little-endian 32-bit integer.
    public static int readIntLe(byte[] data, int offset) {
        // The top byte needs no mask, because shifting by 24 pushes its sign extension out of the
        // int. For example, bytes 10 27 00 00 (hex) give 0x2710, which is 10000.
        int high = data[offset + 3] << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8;
        return data[offset] & 0xff | high;
    }

    private boolean copyFile(String sourcePath, String targetDir, String fileName) {
        // Paths are built by concatenation, so a trailing slash is added first.
        if (!targetDir.endsWith("/")) {
            targetDir = targetDir + "/";
        }
        FileChannel sourceChannel = null;
        FileChannel targetChannel = null;
        try {
            File file = new File(sourcePath);
            // A file exactly as large as the free space is refused too.
            if (file.length() >= StorageInfo.getFreeSpace(targetDir)) {
                Toast.makeText(this, "No space to copy " + fileName, 1).show();
                return false;
            }
            FileInputStream inputStream = new FileInputStream(file);
            FileChannel inputChannel = inputStream.getChannel();
            try {
                FileOutputStream outputStream = new FileOutputStream(new File(targetDir + fileName));
                targetChannel = outputStream.getChannel();
                targetChannel.transferFrom(inputChannel, 0L, inputChannel.size());
                inputStream.close();
                outputStream.close();
                inputChannel.close();
            } catch (Exception e) {
                sourceChannel = inputChannel;
                throw e;
            }
            targetChannel.close();
            return true;
        } catch (Exception e) {
            try {
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                if (targetChannel != null) {
                    targetChannel.close();
                }
            } catch (Exception ignored) {
            }
            Toast.makeText(this, e.getLocalizedMessage(), 1).show();
            return false;
        }
    }

    // Reads a little-endian 16-bit integer.
    private static short readShortLe(byte[] data, int offset) {
        // For example, bytes FF 7F (hex) give 0x7FFF, which is 32767; bytes 00 80 give -32768
        // after the cast.
        int high = (data[offset + 1] & 0xff) << 8;
        return (short) (data[offset] & 0xff | high);
    }

    private boolean extractRawResource(String resourceNameWithoutExt, String fileName) {
        try {
            String packageName = getPackageName();
            Resources resources = getResources();
            // getIdentifier yields 0 for an unknown name and openRawResource then throws, so a
            // missing resource just returns false.
            InputStream inputStream =
                    resources.openRawResource(
                            resources.getIdentifier(resourceNameWithoutExt, "raw", packageName));
            FileOutputStream fileOutputStream =
                    new FileOutputStream(dataDir + File.separator + fileName, false);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream; a read of 0 bytes just loops.
            while ((bytesRead = inputStream.read(buffer, 0, 1024)) >= 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            fileOutputStream.close();
            return true;
        } catch (Exception localException) {
        }
        return false;
    }

    private void pickImageFromGallery() {
        try {
            // The result arrives with request code 49645. Failure to start only shows a toast.
            startActivityForResult(new Intent("android.intent.action.PICK",
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 49645);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot run gallery: " + e.getMessage(), 1).show();
        }
    }

    /**
     * Tries the raw resource first and falls back to extractRawResources only when that fails.
     */
    private boolean extractOrDownload(String resourceNameWithoutExt, String fileName) {
        return (extractRawResource(resourceNameWithoutExt, fileName))
                || (extractRawResources(resourceNameWithoutExt, fileName));
    }

    private void playQueuedFiles() {
        // Loops until one file starts preparing. A path whose setup throws has already been
        // removed, so the next one is tried.
        while (!playing && playlist.size() > 0) {
            try {
                if (debugLogPath != null) {
                    String path = playlist.remove(0);
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    // The 7 characters of ".ru.wav" are stripped only for the log name; the full
                    // path is still played.
                    if (name.endsWith(".ru.wav")) {
                        name = name.substring(0, name.length() - 7);
                    }
                    debugLog("play " + name);
                    mediaPlayer.setDataSource(path);
                } else {
                    mediaPlayer.setDataSource(playlist.remove(0));
                }
                PlatformHelper.setAudioStream(mediaPlayer, audioStream);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepareAsync();
                // playing becomes true only after prepareAsync returns without throwing.
                playing = true;
            } catch (Exception e) {
                debugLog("exception " + e.getLocalizedMessage());
            }
        }
    }

    private boolean prepareAssets() {
        ensureNoMediaDir("AdverPoi");
        ensureNoMediaDir("AdvPoiCache");
        ensureNoMediaDir("AvatarCache");
        ensureNoMediaDir("FileCache");
        ensureNoMediaDir("Scripts");
        extractRawResource("splash", "Splash.rsr");
        extractRawResource("autoscale", "autoscale.xml");
        extractRawResource("default_ini", "default.ini");
        extractRawResource("version", "version.ini");
        extractRawResource("hotkeys", "HotKeys.dat");
        extractRawResource("silence", "silence.stub");
        extractRawResource("vpackcat", "vpackcat.bin");
        extractRawResource("qm", "QM.dat");
        boolean hasCgFont = extractRawResource("cgfont", "CGFont.cgf");
        if (!hasCgFont) {
            hasCgFont = extractRawResources("cgfont", "CGFont.cgf");
        }
        boolean hasResources = extractRawResource("resources", "Resources.rsr");
        boolean hasLangPack = extractRawResource("langpack", "LangPack.rsr");
        if (!hasLangPack) {
            hasLangPack = extractRawResources("langpack", "LangPack.rsr");
        }
        // If neither source supplies the tablet pack, any existing copy is deleted.
        if (!extractOrDownload("langpacktablet", "LangPackTablet.rsr")) {
            new File(dataDir + "/LangPackTablet.rsr").delete();
        }
        extractOrDownload("coverages", "Coverages.dat");
        extractOrDownload("en_female", "en_female.cgsnd");
        extractOrDownload("ru_female", "ru_female.cgsnd");
        extractOrDownload("es_female", "es_female.cgsnd");
        // The world map is written only when absent, so an existing one is kept.
        if (!new File(dataDir + "/CGMaps/WorldMap.cgnet").exists()) {
            extractRawResources("worldmap", "CGMaps/WorldMap.cgnet");
        }
        if (!hasCgFont) {
            Toast.makeText(this, "warning: CGFont.cgf not found", 0).show();
        }
        // Only Resources.rsr and LangPack.rsr are required. A missing CGFont.cgf only warns, and
        // the results of the other extractions are ignored.
        if ((!hasResources) || (!hasLangPack)) {
            return false;
        }
        // The web tile cache is emptied on each successful run and left alone when a required pack
        // is missing. Only entries directly inside are deleted; non-empty subdirectories stay.
        String webTilesDir = dataDir + "/CGWebTiles/";
        if (new File(webTilesDir).exists()) {
            String[] webTileFiles = new File(webTilesDir).list();
            if (webTileFiles != null) {
                for (int i = webTileFiles.length; i-- > 0; ) {
                    try {
                        new File(webTilesDir + webTileFiles[i]).delete();
                    } catch (Exception localException) {
                    }
                }
            }
        }
        return true;
    }

    public static native char[] GetLPN(int noctry);

    public static native int GetLicFileExt(String path);

    public static native byte[] GetSound();

    // Plays the next queued sound; each chunk starts with size, sample rate and encoding (12 bytes).
    private static void drainNativeQueue() {
        // Only one sound plays at a time. A call made while one is playing returns at once, and
        // the marker callback resumes the queue.
        if (soundPlaying) {
            return;
        }
        soundPlaying = true;
        // An empty queue ends playback and clears the deadline. Nothing further is posted, so
        // playback starts again only when a new message arrives.
        if (audioChunks.isEmpty()) {
            PlatformHelper.finishPlayback();
            playbackDeadline = 0L;
            soundPlaying = false;
            return;
        }
        byte[] sound = audioChunks.remove(0);
        // Labels are taken only while debug logging is on. So logQueue stays paired with
        // audioChunks only if labels are queued under the same condition.
        String soundLabel = debugLogPath != null ? logQueue.remove(0) : null;
        int dataSize = readIntLe(sound, 0);
        int sampleRate = readIntLe(sound, 4);
        int encoding = readIntLe(sound, 8);
        // Empty chunks and chunks with an unsupported encoding are dropped, and the next one is
        // requested through messageHandler.
        if (dataSize == 0) {
            soundPlaying = false;
            messageHandler.sendMessage(messageHandler.obtainMessage());
            return;
        }
        int frameCount;
        if (encoding == 2) {
            frameCount = dataSize / 2;
        } else if (encoding == 3) {
            frameCount = dataSize;
        } else {
            soundPlaying = false;
            messageHandler.sendMessage(messageHandler.obtainMessage());
            return;
        }
        // For example, 32000 data bytes of 16-bit audio at 16000 Hz give 16000 frames and 1000 ms,
        // so the deadline is now plus 6000 ms.
        int durationMs = frameCount * 1000 / sampleRate;
        playbackDeadline = System.currentTimeMillis() + durationMs + 5000L;
        // Channel mask 4 is mono output. With 16-bit PCM (encoding 2) one frame is two bytes, and
        // with 8-bit PCM (encoding 3) it is one byte. The frameCount above relies on this.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, 4, encoding);
        AudioTrack track = PlatformHelper.createAudioTrack(audioStream, sampleRate, encoding, minBufferSize);
        try {
            // The marker at the last frame is what ends this sound. Its callback clears
            // soundPlaying and asks for the next chunk.
            track.setNotificationMarkerPosition(frameCount);
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack finishedTrack) {
                    CityGuide.debugLog("finished " + finishedTrack.getPlayState());
                    int playState = finishedTrack.getPlayState();
                    // Only a paused (2) or playing (3) track is stopped. The track is released
                    // either way and the next chunk is requested.
                    if (playState == 2 || playState == 3) {
                        finishedTrack.stop();
                    }
                    finishedTrack.release();
                    CityGuide.soundPlaying = false;
                    CityGuide.messageHandler.sendMessage(CityGuide.messageHandler.obtainMessage());
                }

                @Override
                public void onPeriodicNotification(AudioTrack finishedTrack) {
                }
            });
            int attempts = 10;
            // State 1 is STATE_INITIALIZED. The loop waits at most ten polls of 50 ms, then plays
            // anyway.
            while (--attempts >= 0 && track.getState() != 1) {
                sleepQuietly(50L);
            }
            debugLog("started " + sound.length + " <<" + soundLabel + ">>");
            track.play();
            // The header is 12 bytes, so every write starts 12 bytes in. For example, dataSize
            // 10000 with minBufferSize 4096 writes 4096 bytes from offset 12 and from 4108, then
            // the 1808-byte rest from 8204.
            int fullBuffers = dataSize / minBufferSize;
            if (fullBuffers == 0) {
                track.write(sound, 12, dataSize);
            } else {
                for (int i = 0; i < fullBuffers; i++) {
                    track.write(sound, i * minBufferSize + 12, minBufferSize);
                }
                int rest = dataSize % minBufferSize;
                if (rest > 0) {
                    track.write(sound, fullBuffers * minBufferSize + 12, rest);
                }
            }
        } catch (Exception e) {
            // Any failure while setting up or writing releases the track and moves on to the next
            // chunk, so one bad chunk does not stall the queue.
            track.release();
            soundPlaying = false;
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    }

    private void shareText(String text) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            // Errors while starting the chooser are ignored.
            startActivity(Intent.createChooser(intent, ""));
        } catch (Exception ignored) {
        }
    }

    private void takePhoto() {
        // Without the camera permission it requests it (code 8) and returns, so no photo is taken
        // on this call.
        if (PermissionChecker.checkPermission(this, "android.permission.CAMERA") != 0) {
            PermissionRequester.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 8);
            return;
        }
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // Nothing starts when no app handles IMAGE_CAPTURE, and photoPath is set only in that
            // case.
            if (intent.resolveActivity(getPackageManager()) != null) {
                DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                // Names use local time to the second, so two shots in one second share a path.
                photoPath = dataDir + "/FileCache/photo-" + format.format(new Date()) + ".jpg";
                intent.putExtra("output",
                        FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(photoPath)));
                startActivityForResult(intent, 6220);
            }
        } catch (Exception ignored) {
        }
    }

    // idState[1] holds the kind of the stored id: 1 phone id, 2 MAC based, 3 both, 8 Android id.
    @SuppressLint("DefaultLocale")
    private boolean readDeviceIds(TelephonyManager telephonyManager, int[] idState) {
        // Stored kinds 0 and 8, and any device on Android Q or later, skip straight to the Android
        // id below.
        int idKind = idState[1];
        if (idKind != 0 && 8 != idKind && !BuildFlags.isQOrLater()) {
            String macId = null;
            String phoneId;
            if (BuildFlags.isBeforeQ()) {
                // Without READ_PHONE_STATE, the request (code 2) is raised and false is returned,
                // so no id is built on this call.
                if (PermissionChecker.checkPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
                    setPermissionFlag(2);
                    PermissionRequester.requestPermissions(
                            this,
                            new String[]{
                                    "android.permission.READ_PHONE_STATE"
                            },
                            2);
                    return false;
                }
                try {
                    phoneId = PlatformHelper.getDeviceIdentifier(telephonyManager);
                } catch (Exception ex2) {
                    Toast.makeText(this, ex2.getLocalizedMessage(), 1).show();
                    phoneId = null;
                }
            } else {
                phoneId = null;
            }
            if (BuildFlags.isLegacy()) {
                try {
                    WifiManager wifiManager =
                            (WifiManager) getApplicationContext().getSystemService("wifi");
                    if (wifiManager != null) {
                        String macAddress = getMacAddress(wifiManager);
                        if (macAddress != null) {
                            char[] digits = new char[256];
                            String macUpper = macAddress.toUpperCase();
                            int digitIndex = 0;
                            for (int i = 0; i < macUpper.length() && digitIndex < 256; i++) {
                                char c = macUpper.charAt(i);
                                if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z') {
                                    digits[digitIndex++] = c;
                                }
                            }
                            // Letters and digits are kept in upper case and only the last 12 are
                            // used. They are read as hex and written as 16 decimal digits. For
                            // example, "00:00:00:00:01:0F" gives 10F, then 271, then
                            // "0000000000000271". A letter past F makes Long.valueOf throw and
                            // leaves macId null.
                            String macDigits = digitIndex > 12
                                    ? new String(digits, digitIndex - 12, 12)
                                    : new String(digits, 0, digitIndex);
                            macId = String.format(Locale.US, "%016d", Long.valueOf(macDigits, 16));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // For a stored kind 1, 2 or 3 the id is rebuilt in that kind's order and false is
            // returned. Only the default branch records a new kind and returns true.
            switch (idState[1]) {
                case 1:
                    deviceId = phoneId;
                    if (macId == null) {
                        return false;
                    }
                    deviceId = deviceId + "|" + macId;
                    return false;
                case 2:
                    deviceId = macId;
                    if (phoneId == null) {
                        return false;
                    }
                    deviceId = deviceId + "|" + phoneId;
                    return false;
                case 3:
                    if (phoneId == null) {
                        deviceId = macId;
                        return false;
                    }
                    deviceId = macId != null ? phoneId + "|" + macId : phoneId;
                    return false;
                default:
                    if (phoneId != null) {
                        deviceId = phoneId;
                        if (macId != null) {
                            deviceId = deviceId + "|" + macId;
                            idState[1] = 3;
                            return true;
                        }
                        idState[1] = 1;
                        return true;
                    }
                    if (macId != null) {
                        deviceId = macId;
                        idState[1] = 2;
                        return true;
                    }
                    return false;
            }
        }
        deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
        if (deviceId != null) {
            // Returns true only when the stored kind changes to 8.
            boolean changed = 8 != idState[1];
            idState[1] = 8;
            return changed;
        }
        return false;
    }

    public static native boolean IsNativeWindowAlive();

    private void setTrackingActive(boolean active) {
        setSensorsActive(active);
        // When GPS is off, location settings open at most once per 300000 ms (5 minutes).
        if (active && !isGpsEnabled() && System.currentTimeMillis() > settingsPromptTime + 300000L) {
            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            settingsPromptTime = System.currentTimeMillis();
        }
    }

    private boolean requestViewFocus(View view) {
        // requestFocus fails on a view that is not focusable, so both focus modes are enabled
        // first.
        if (!view.isFocusable()) {
            view.setFocusable(true);
        }
        if (!view.isFocusableInTouchMode()) {
            view.setFocusableInTouchMode(true);
        }
        return view.requestFocus();
    }

    private void setSoundMuted(boolean muted, boolean suspended) {
        // A toast shows only when the combined muted-or-suspended state flips. Its wording follows
        // muted alone.
        if ((soundMuted || soundSuspended) != (muted || suspended)) {
            Toast.makeText(this,
                    BuildFlags.isRussian()
                    ? muted
                    ? "\u0417\u0432\u0443\u043a\u043e\u0432\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b\nSound Off"
                    : "\u0417\u0432\u0443\u043a\u043e\u0432\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u044b\nSound On"
                    : muted ? "Sound Off" : "Sound On", 0).show();
        }
        soundMuted = muted;
        soundSuspended = suspended;
    }
}
