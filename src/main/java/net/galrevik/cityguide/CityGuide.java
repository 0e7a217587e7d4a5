/*
 * Hosts a native navigation engine and connects it to Android. onCreate prepares the data folder,
 * the bundled files, the device id and the licence state. The paint task then passes the surface
 * size and device data to the engine and starts initThread, which runs the engine inside
 * OnNativeInitialize. The engine talks back through a queue: commandThread blocks in WaitCommand
 * and posts commandRunnable, which drains OnGetCommand into processCommand on the main thread.
 * Touches, keys, text, sensors, battery and location go the other way through
 * OnNativeSystemMessage and OnNativeGPS. Most state is static so it outlives a re-created
 * activity, and commandState reaching CMD_EXIT drives teardown.
 */
package net.galrevik.cityguide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import app.billing.BillingManager;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import net.galrevik.geonet.R;

/**
 * Permission requests made here use request code 1 for fine location, 2 for phone state, 4 for the
 * microphone, 8 for the camera and 16 for network state. onRequestPermissionsResult switches on
 * the same numbers, and also handles 64 and 65.
 */
public class CityGuide extends Activity {
    /**
     * Set by checkSpeechRecognizer when at least one activity answers ACTION_RECOGNIZE_SPEECH.
     * While it is false, startSpeechRecognition answers the engine with ERROR_NOT_SUPPORTED and
     * launches nothing.
     */
    private static boolean speechAvailable;
    /**
     * Requested orientation to restore, or -1 for none. onCreate re-applies it when it is 0 or
     * more, so a re-created activity keeps an orientation chosen earlier in the same process.
     */
    private static int savedOrientation = -1;
    /**
     * Milliseconds of silence placed in front of each PCM packet built by playWavFile. It stays 0
     * unless a .silencer file exists in the data folder, and onCreate keeps it within 1..5000 once
     * that file is seen.
     */
    private static int silenceMillis;
    /**
     * Created as a cached pool by the first HttpRequest command, so several downloads can run side
     * by side. onDestroy shuts it down only on a real exit, waiting up to 5 seconds, then forcing
     * and waiting 5 seconds more.
     */
    private static ExecutorService backgroundExecutor;
    /**
     * Lines gathered by appendLog until a call with flush set writes them all to log/log.txt. A
     * failed write keeps them, so they go out with the next flushed line.
     */
    private static String logBuffer = "";
    /**
     * Built by readDeviceIds, possibly as two ids joined by '|'. Only the part before the first
     * '|' is passed to GetLicFileExt when the licence file name is formed, while the whole value
     * goes to OnSetDeviceData.
     */
    private static String deviceId;
    /**
     * Text of the edit field as the engine last confirmed it or as the dialog last showed it. The
     * cursor steps for keys 1 and 2 are kept within its length.
     */
    private static String currentText = "";
    /**
     * Set again in every onCreate; GpsListener reports the first fix it receives twice and then
     * clears it.
     */
    private static boolean firstFix = true;
    /**
     * Non-null while this class holds a listener registered with LocationManager.
     * setLocationTracking reads a non-null value as tracking already on, and clears it when
     * switching off or when no provider accepted the listener.
     */
    private static GpsListener gpsListener;
    /**
     * Set when the id in the licence file and the LicenceKey in settings.ini differ: 1 for a key
     * starting with tmp, 2 for any other non-empty key. onStart shows the reactivation message
     * once and sets it back to 0.
     */
    private static int licenceType;
    /**
     * Open only when log/gps.txt already existed at startup. A file of 51200 bytes or more is
     * truncated, a smaller one appended. setLocationTracking and logLocationFix write through it,
     * and onDestroy closes it on exit.
     */
    private static FileWriter logWriter;
    /**
     * Product of the span ratios in the current two-finger gesture; onSecondPointerDown and
     * beginGesture reset it to 1.
     */
    private static double gestureScale;
    /**
     * Player of the internet radio. A non-null value means the radio is on or still preparing, so
     * the next InetRadio command releases it instead of starting another.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Sum of the angle changes of the current two-finger gesture in degrees, with the sign
     * inverted; reset to 0 together with gestureScale.
     */
    private static double gestureRotation;
    /**
     * URL taken from the first line of inetradio.txt that starts with http; null selects the
     * built-in stream address.
     */
    private static String radioUrl;
    private static String dataDir;
    /**
     * Message of the last prepare failure of the radio player; it is added to the text of the
     * player's error toast and cleared on completion.
     */
    private static String radioError;
    /**
     * Storage prefixes checked while settings.ini is migrated. A subset_mapsdir line that starts
     * with one of them is redirected to the CGMaps folder of this package under that prefix.
     */
    static String[] mapDirs;
    /**
     * Path of log/sound.txt, set only when that file existed at startup. While it is null,
     * appendDebugLog writes nothing, sound labels are not kept and command and playback timing is
     * skipped.
     */
    private static String debugLogPath;
    /**
     * File named by the last ExportTrack or ExportFile command. Its bytes are copied into the
     * document the user picks when PICK_EXPORT_PATH_REQUEST returns.
     */
    private static String exportPath;
    /**
     * Time the last sound ending in '*' was handed to playWavFile, or 0 after a final one. It is
     * used only to log gaps longer than 500 ms between sounds.
     */
    private static long lastPlayTime;
    /**
     * Path of log/extcmd.txt when that file existed at startup; appendTraceLog records there the
     * commands sent through OnExtCommand.
     */
    private static String extCmdLogPath;
    /**
     * Start folder handed to FileBrowser by SelectFileDlg. When it is null, the browser chooses
     * the storage roots itself.
     */
    private static String selectFileDir;
    /**
     * Target of the last camera capture. onActivityResult clears it when the capture failed or
     * left no file, and OpenGLReady sends it to the engine as a mediafile command and then clears
     * it.
     */
    private static String mediaFilePath;
    /**
     * Product part of the last buymap command, the text before ':'. The restore, updlics and
     * details forms set it back to null.
     */
    public static String buyMapCommand;
    /**
     * Surface width after surfaceChanged has rounded odd widths up and snapped near sizes. It is 0
     * until a surface exists, which makes the paint and setup steps wait.
     */
    private static int surfaceWidth;
    /**
     * Text after ':' in a buymap command, or after details, for the billing code; null when the
     * command carried none.
     */
    public static String buyMapDetail;
    private static int surfaceHeight;
    /**
     * One external command waiting until the engine has a window. A later one replaces it, and
     * OpenGLReady delivers whichever is held.
     */
    private static String pendingCommand;
    /**
     * Frame width unpacked from the high 16 bits of the value OnNativePaint returns; bitmapHeight
     * holds the low 16 bits.
     */
    private static int bitmapWidth;
    private static int bitmapHeight;
    /**
     * Surface size last handed to the engine. CMD_SETUP and surfaceChanged compare it with the
     * current size to decide whether a new size must be sent.
     */
    private static int lastSurfaceWidth;
    private static int lastSurfaceHeight;
    /**
     * Minimum AudioTrack buffer for 22050 Hz mono 16-bit, refreshed in onResume and on every
     * stream switch. playWavFile rounds 22050 Hz packets up to whole multiples of it.
     */
    private static int bufferSize;
    /**
     * Screen density in pixels per millimetre once onCreate has divided the dpi by 25.4; it goes
     * to the engine with the device data.
     */
    private static float dpiScale = 3.5F;
    /**
     * Two-finger gesture phase: -1 before any, 0 after a gesture has ended on a finger-up, 1 once
     * a second finger is down, 2 after the scale moved more than 5 percent, 3 after the rotation
     * passed one degree.
     */
    private static int gestureState = -1;
    /**
     * Pixel array handed to OnNativePaint and drawn as it is once its size matches the surface. At
     * onCreate, a non-null buffer of known size is copied into bitmap so the last frame can be
     * shown at once.
     */
    private static int[] paintBuffer;
    /**
     * RGB_565 copy of the last frame made in onCreate. It is drawn scaled until a frame at the
     * surface size arrives, then recycled.
     */
    private static Bitmap bitmap;
    /**
     * True while the wait spinner is, or should be, on screen. WaitDialog.onStop clears it, and
     * onStart shows the spinner again when it is still set.
     */
    protected static boolean dialogShowing;
    private static GestureSurface mapView;
    /**
     * Created once by initMap; each time it is posted to paintHandler the task acts on the current
     * commandState.
     */
    private static Runnable paintTask;
    private static Handler paintHandler;
    private static boolean bitmapReady;
    /**
     * True from prepareAsync until pendingRunnable or the error listener resets the player.
     * playQueuedFiles and playAudio start nothing while it is set.
     */
    private static boolean playing;
    private static MediaPlayer playlistPlayer;
    private static float volume = 1.0F;
    /**
     * Paths waiting for playlistPlayer, oldest first. While sound is blocked the list is emptied
     * instead of extended.
     */
    private static ArrayList<String> playlist;
    /**
     * Last location accepted by GpsListener; cleared whenever tracking is switched on or off.
     */
    private static Location lastLocation;
    /**
     * True until the first frame has been painted. While it is true, surface changes go to the
     * engine and redraw skips drawing; the paint task clears it on the first frame with a positive
     * return value.
     */
    private static boolean autoStart = true;
    /**
     * Set when the fine location permission is requested and cleared by its result, so repeated
     * GPSOn commands ask only once.
     */
    private static boolean gpsRequested;
    /**
     * Time of the last GPSOn, or 0 after GPSOff or a refused permission. reportGpsFix drops fixes
     * while it is 0, and onResume switches location on or off from it.
     */
    private static long gpsTimestamp;
    /**
     * Time of the last RunGC that ran. Both sensor listeners send -1 instead of readings for 3
     * seconds after it.
     */
    private static long lastGcTime;
    /**
     * Fix time last passed on, starting at 0. When the same time arrives twice in a row it becomes
     * -1, and from then on every fix is sent with id 0.
     */
    private static long lastGpsFix;
    /**
     * Time of the last fix whose speed was reported and above 0.5.
     */
    private static long lastMoveTime;
    /**
     * Time location settings were last opened by setTrackingActive; it limits that to once per
     * 300000 ms, five minutes.
     */
    private static long settingsPromptTime;
    private static long gpsPauseTime;
    /**
     * Time of the last GPS-provider fix, or 0. Once it is non-zero, network fixes are ignored
     * until tracking is switched again, which resets it.
     */
    private static long lastFixTime;
    /**
     * Thread that runs OnNativeInitialize. startInitThread creates it once, and the first
     * CMD_SETUP with a known surface size starts it.
     */
    private static Thread initThread;
    /**
     * Thread looping on WaitCommand; it sets itself back to null once commandState becomes
     * CMD_EXIT.
     */
    private static Thread commandThread;
    /**
     * Handler that times the end of each MediaPlayer file. An AudioStream switch sets it to null
     * so playAudio builds it and pendingRunnable again.
     */
    private static Handler mainHandler;
    /**
     * Created once by initCommandHandler on the thread of the first onResume; the command thread
     * posts commandRunnable to it.
     */
    private static Handler commandHandler;
    /**
     * Receives finish messages from AudioPlaybackThread. onCreate sets it to null so startWorker
     * makes a fresh one.
     */
    private static Handler uiHandler;
    private static Runnable commandRunnable;
    /**
     * Latest activity object, set by the constructor. Static code such as reportGpsOnTask and the
     * key forwarding in WaitDialog acts through it.
     */
    static CityGuide instance;
    /**
     * Posted to mainHandler the player's duration after a file starts. It resets the player,
     * clears playing and starts the next queued file.
     */
    private static Runnable pendingRunnable;
    /**
     * Stream used by both players and for volume changes. The AudioStream command changes it to a
     * value from 1 to 5.
     */
    public static int audioStream = AudioManager.STREAM_MUSIC;
    private static Runnable periodicTask;
    /**
     * True while the engine has a window, set by setHolder. runExtCommand holds commands in
     * pendingCommand while it is false.
     */
    private static boolean nativeReady = false;
    private static final String recognitionPrompt =
            BuildFlags.isRussian() ? "Распознавание..." : "Recognition...";
    /**
     * Read by isSoundBlocked; while it is true, new sounds are dropped.
     */
    private static boolean recognizerBusy = false;
    /**
     * Set by AudioFocusListener while another app holds the audio focus. isSoundBlocked and
     * changeVolume read it.
     */
    private static boolean audioBusy = false;
    private static String pendingFileName = null;
    /**
     * Picked gallery image waiting for OpenGLReady, which passes it to importMedia and clears it.
     */
    private static Uri pendingMediaUri = null;
    /**
     * Attached file of the last email; it is deleted when EMAIL_REQUEST returns.
     */
    private static String emailAttachment = null;
    /**
     * Caret position in the text dialog. It is -1 while setInputText replaces the text, which
     * tells the TextWatcher to ignore that change.
     */
    private static int cursorPosition = 0;
    private static int requestState = -2;
    /**
     * Texts and cursors expected back from the engine for each posted edit, oldest first;
     * pendingKeys holds keys still to be sent. All three are read and changed under lock.
     */
    private static final Vector<String> pendingTexts = new Vector<>();
    private static final Vector<Integer> pendingCursors = new Vector<>();
    private static final Vector<Integer> pendingKeys = new Vector<>();
    /**
     * Monitor for the three pending queues, held by postInputEvent, onTextInput and clearPending.
     */
    private static final Object lock = new Object();
    /**
     * Set on Android O and later in the startup block, where location runs through the GPS
     * service, and cleared when that service cannot start. showRunningNotification does nothing
     * while it is set.
     */
    public static boolean locationEnabled = false;
    /**
     * Set once the background-location toast has been shown, so showBackgroundLocationHint(false)
     * shows it once per process.
     */
    public static boolean backgroundHintShown = false;
    private static int retryCount = 0;
    /**
     * BillingManager made by the first buymap command with its mode, then reused through
     * queryPurchases or launchPurchase. BILLING_ACTIVITY_REQUEST results go to it, and onDestroy
     * disconnects it.
     */
    private static BillingManager activityResultHandler = null;
    private static Handler speechHandler = null;
    /**
     * Last states given to setSoundMuted; the toast appears only when their combination changes.
     */
    private static boolean soundMuted = false;
    private static boolean soundSuspended = false;
    /**
     * Start time of a speech recognition request, or 0; isSpeechActive drops it after a minute.
     */
    private static long speechStartTime = 0L;
    /**
     * Sensor interval from the Compass command. 0 switches the sensors off, other values are
     * clamped to 20..5000, and onStart restarts tracking while it is positive.
     */
    private static int pollInterval = 0;
    /**
     * Labels of the files gathered in pendingAudio, each ending in '.', joined for the debug log.
     */
    private static String pendingLogLabel = null;
    /**
     * PCM samples of files ending in '*', gathered until a file without '*' arrives and all are
     * sent as one packet.
     */
    private static byte[] pendingAudio = null;
    private static String currentTrack = null;
    /**
     * Bottom of the visible window area while the keyboard is shown, in screen pixels; -2 until
     * measured. TextInputDialog keeps touches at or below it and passes the rest to the map.
     */
    private static int keyboardTop = -2;
    /**
     * Listener and request kept for the audio focus calls that go through PlatformHelper.
     */
    static AudioFocusListener audioFocusListener = null;
    static AudioFocusRequest audioFocusRequest = null;
    private static int playCount = 0;
    /**
     * Expected end of the current PCM sound plus 5000 ms. queuePacket treats a sound still marked
     * playing after it as stuck.
     */
    private static long playbackDeadline = 0L;
    /**
     * True while an AudioTrack plays a packet; playNextSound starts nothing while it is set.
     */
    private static boolean soundPlaying = false;
    /**
     * PCM packets waiting for playNextSound, each starting with the 12-byte header queuePacket
     * writes.
     */
    private static Vector<byte[]> audioChunks = null;
    /**
     * Debug-log labels kept in step with audioChunks, filled and read only while debugLogPath is
     * set.
     */
    private static Vector<String> logQueue = null;
    /**
     * Each empty message asks for the next PCM packet; queuePacket, the marker callback and the
     * skip paths of playNextSound send them.
     */
    private static final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each message starts a fresh thread, so playNextSound and its blocking writes
            // never run on the handler's thread.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            CityGuide.playNextSound();
                        }
                    }).start();
            return true;
        }
    });
    /**
     * Recording mode. 0 collects the whole recording, a positive value such as 24576 sends it in
     * chunks of that many bytes. It is stored before the permission check, so it survives the
     * microphone request.
     */
    private static int pendingAudioMode = 0;
    /**
     * Recorded bytes not yet sent to the engine.
     */
    private static byte[] audioBuffer = null;
    private static AudioCaptureThread captureThread = null;
    /**
     * Passes each posted message's what code and byte-array payload to dispatchMessage.
     */
    static final Handler nativeDataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            CityGuide.dispatchMessage(message.what, (byte[]) message.obj);
            return true;
        }
    });
    /**
     * Battery receiver registered in the first onCreate that finds none, and unregistered in
     * onDestroy or in onStop on exit.
     */
    private static BroadcastReceiver batteryReceiver = null;
    /**
     * Message of the library load failure. onCreate shows it and stops, and onResume does nothing
     * while it is set.
     */
    private static String startupError;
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
    private WaitDialog waitDialog;
    /**
     * Holds the AccelerometerListener, made in onCreate unless a .nocompass file exists in the
     * data folder.
     */
    private AccelerometerListener compassListener;
    /**
     * Orientation-sensor fallback, set when the accelerometer listener got no usable reading
     * within 3 seconds; once set it is used instead of compassListener.
     */
    private CompassListener legacySensorHandler;
    /**
     * Global layout listener added in onResume and removed in onPause; it follows the soft
     * keyboard height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Dialog of the current text input, or null; its dismiss listener clears it.
     */
    private TextInputDialog textInputDialog = null;
    private int lastOrientation = -1;
    /**
     * Passed to PlatformHelper.startGpsService in onCreate.
     */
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
            // startupError, and the native methods then throw UnsatisfiedLinkError when called.
            System.loadLibrary("cityguide");
        } catch (Error error) {
            startupError = error.getMessage();
        }
    }

    /**
     * Every new activity object replaces instance, so code that reaches the activity through it
     * acts on the newest one.
     */
    public CityGuide() {
        instance = this;
    }

    /**
     * The orientation-sensor fallback takes precedence once it exists; otherwise the accelerometer
     * listener is switched.
     */
    private void setSensorsActive(boolean active) {
        if (legacySensorHandler != null) {
            legacySensorHandler.setActive(active);
        } else if (compassListener != null) {
            compassListener.setActive(active);
        }
    }

    // Queues a text/key event for the native side; key 1 and 2 move the input cursor, 3 sends escape.
    private void postInputEvent(String text, int cursor, int key) {
        // The queues and the native calls are handled under lock, the same monitor onTextInput and
        // clearPending hold while they read or empty the queues.
        synchronized (lock) {
            if (key == 3) {
                OnNativeSystemMessage(272, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                OnNativeSystemMessage(273, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                return;
            }
            // Only an event that finds the queue empty is sent now. While earlier ones are
            // pending, later keys go to pendingKeys, so that list holds one entry fewer than
            // pendingTexts.
            pendingTexts.add(text);
            pendingCursors.add(cursor);
            if (pendingTexts.size() == 1) {
                if (key == 1) {
                    OnNativeSystemMessage(272, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    OnNativeSystemMessage(273, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    TextInputDialog dialog = textInputDialog;
                    // The dialog cursor moves only inside the text: left stops at 0, right stops
                    // at currentText.length().
                    if (dialog != null && cursorPosition > 0) {
                        dialog.setSelection(cursorPosition - 1);
                    }
                } else if (key == 2) {
                    OnNativeSystemMessage(272, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    OnNativeSystemMessage(273, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                    if (textInputDialog != null && cursorPosition < currentText.length()) {
                        textInputDialog.setSelection(cursorPosition + 1);
                    }
                } else {
                    // Any other key, including 8 for a deletion and the character codes
                    // InputEditText posts, goes as message 274 with that code.
                    OnNativeSystemMessage(274, key, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
                }
            } else {
                pendingKeys.add(key);
            }
        }
    }

    /**
     * Stops whichever sensor listener is in use; onStop calls it.
     */
    private void stopTracking() {
        if (legacySensorHandler != null) {
            legacySensorHandler.stop();
        } else {
            if (compassListener != null) {
                compassListener.stop();
            }
        }
    }

    /**
     * Reads the two ints writePackVersion stores: [0] the app version code the files were
     * extracted for, [1] the kind of device id. A missing or short file leaves both at 0, which
     * onCreate treats as a first run.
     */
    private void loadVersionInfo(int[] version) {
        DataInputStream stream = null;
        try {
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
            legacySensorHandler.start();
        } else if (compassListener != null) {
            compassListener.start();
        }
    }

    // Reads a little-endian 32-bit integer.
    public static int readIntLe(byte[] data, int offset) {
        // The top byte is not masked, so its sign carries into the result: bytes 10 00 00 00 give
        // 16, bytes FF FF FF FF give -1.
        int high = data[offset + 3] << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8;
        return data[offset] & 0xff | high;
    }

    /**
     * Copies sourcePath to targetDir/fileName through FileChannel.transferFrom, overwriting any
     * file there. It returns false with a toast when the file is not smaller than the free space
     * or when any step throws.
     */
    private boolean copyFile(String sourcePath, String targetDir, String fileName) {
        if (!targetDir.endsWith("/")) {
            targetDir = targetDir + "/";
        }
        FileChannel sourceChannel = null;
        FileChannel targetChannel = null;
        try {
            File file = new File(sourcePath);
            // A file exactly as large as the free space is refused too.
            if (file.length() >= StorageHelper.getAvailableSpace(targetDir)) {
                Toast.makeText(this, "No space to copy " + fileName, Toast.LENGTH_LONG).show();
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
                // The open input channel is handed to the outer catch, which closes it together
                // with the output channel.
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
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // Reads a little-endian 16-bit integer.
    private static short readShortLe(byte[] data, int offset) {
        // Bytes 10 00 give 16; bytes FF 7F give 32767.
        int high = (data[offset + 1] & 0xff) << 8;
        return (short) (data[offset] & 0xff | high);
    }

    /**
     * Copies one raw resource, named without extension, into the data folder, replacing the file.
     * A missing resource gives identifier 0, openRawResource throws, and the method returns false.
     */
    private boolean extractRawResource(String resourceNameWithoutExt, String fileName) {
        try {
            String packageName = getPackageName();
            Resources resources = getResources();
            try (InputStream inputStream =
                    resources.openRawResource(
                            resources.getIdentifier(resourceNameWithoutExt, "raw", packageName));
            FileOutputStream fileOutputStream =
                    new FileOutputStream(dataDir + File.separator + fileName, false)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, 1024)) >= 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            fileOutputStream.close();
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private void pickImageFromGallery() {
        try {
            // The result arrives with PICK_IMAGE_REQUEST. Failure to start only shows a toast.
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot run gallery: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the single resource first, then the numbered parts name1, name2 and so on that
     * extractRawResources joins.
     */
    private boolean extractRawResourceOrParts(String resourceNameWithoutExt, String fileName) {
        return (extractRawResource(resourceNameWithoutExt, fileName))
                || (extractRawResources(resourceNameWithoutExt, fileName));
    }

    /**
     * Hands the next path to playlistPlayer and prepares it asynchronously; playing then ends the
     * loop. A path that fails in setDataSource is logged and the loop goes on to the next one.
     */
    private void playQueuedFiles() {
        while (!playing && playlist.size() > 0) {
            try {
                if (debugLogPath != null) {
                    String path = playlist.remove(0);
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    if (name.endsWith(".ru.wav")) {
                        // Drops the 7-character .ru.wav ending for the log, so turn.ru.wav is
                        // logged as turn.
                        name = name.substring(0, name.length() - 7);
                    }
                    appendDebugLog("play " + name);
                    playlistPlayer.setDataSource(path);
                } else {
                    playlistPlayer.setDataSource(playlist.remove(0));
                }
                PlatformHelper.setAudioStream(playlistPlayer, audioStream);
                playlistPlayer.setLooping(false);
                playlistPlayer.prepareAsync();
                playing = true;
            } catch (Exception e) {
                appendDebugLog("exception " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Runs when the stored pack version differs from the app's. It makes the cache folders, copies
     * the bundled files into the data folder and deletes every file in CGWebTiles. It returns
     * false only when Resources.rsr or LangPack.rsr could not be written, and onCreate then shows
     * the storage error.
     */
    private boolean prepareAssets() {
        ensureMediaFolder("AdverPoi");
        ensureMediaFolder("AdvPoiCache");
        ensureMediaFolder("AvatarCache");
        ensureMediaFolder("FileCache");
        ensureMediaFolder("Scripts");
        extractRawResource("splash", "Splash.rsr");
        extractRawResource("autoscale", "autoscale.xml");
        extractRawResource("default_ini", "default.ini");
        extractRawResource("version", "version.ini");
        extractRawResource("hotkeys", "HotKeys.dat");
        extractRawResource("silence", "silence.stub");
        extractRawResource("vpackcat", "vpackcat.bin");
        extractRawResource("qm", "QM.dat");
        // The font may be bundled whole or in numbered parts; its absence only raises a warning
        // toast.
        boolean hasCgFont = extractRawResource("cgfont", "CGFont.cgf");
        if (!hasCgFont) {
            hasCgFont = extractRawResources("cgfont", "CGFont.cgf");
        }
        boolean hasResources = extractRawResource("resources", "Resources.rsr");
        boolean hasLangPack = extractRawResource("langpack", "LangPack.rsr");
        if (!hasLangPack) {
            hasLangPack = extractRawResources("langpack", "LangPack.rsr");
        }
        // A stale LangPackTablet.rsr is removed when none is bundled.
        if (!extractRawResourceOrParts("langpacktablet", "LangPackTablet.rsr")) {
            new File(dataDir + "/LangPackTablet.rsr").delete();
        }
        extractRawResourceOrParts("coverages", "Coverages.dat");
        extractRawResourceOrParts("en_female", "en_female.cgsnd");
        extractRawResourceOrParts("ru_female", "ru_female.cgsnd");
        extractRawResourceOrParts("es_female", "es_female.cgsnd");
        // WorldMap.cgnet is written only when missing, so an existing map file is kept across
        // updates.
        if (!new File(dataDir + "/CGMaps/WorldMap.cgnet").exists()) {
            extractRawResources("worldmap", "CGMaps/WorldMap.cgnet");
        }
        if (!hasCgFont) {
            Toast.makeText(this, "warning: CGFont.cgf not found", Toast.LENGTH_SHORT).show();
        }
        if ((!hasResources) || (!hasLangPack)) {
            return false;
        }
        String webTilesDir = dataDir + "/CGWebTiles/";
        if (new File(webTilesDir).exists()) {
            String[] webTileFiles = new File(webTilesDir).list();
            if (webTileFiles != null) {
                for (int i = webTileFiles.length; i-- > 0; ) {
                    try {
                        new File(webTilesDir + webTileFiles[i]).delete();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Called with 0, 1, 2 and so on until it returns null; buymap looks each result up as the name
     * of an installed package.
     */
    public static native char[] GetLPN(int noctry);

    /**
     * Its result is printed as 8 hex digits in the licence file name.
     */
    public static native int GetLicFileExt(String path);

    /**
     * Returns one block of sound data per call and null when none is left; processSound drains it
     * into the playback worker.
     */
    public static native byte[] GetSound();

    // Plays the next queued sound; each chunk starts with size, sample rate and encoding (12 bytes).
    private static synchronized void playNextSound() {
        // Only one sound plays at a time, and calls run one after another. A call made while one
        // is playing returns at once, and the marker callback resumes the queue.
        if (soundPlaying) {
            return;
        }
        soundPlaying = true;
        if (audioChunks.isEmpty()) {
            PlatformHelper.finishPlayback();
            playbackDeadline = 0L;
            soundPlaying = false;
            return;
        }
        byte[] sound = audioChunks.remove(0);
        // Labels leave logQueue in step with packets leaving audioChunks.
        String soundLabel = debugLogPath != null ? logQueue.remove(0) : null;
        // The 12-byte header holds the sample byte count, the rate and the AudioFormat encoding,
        // each little-endian.
        int dataSize = readIntLe(sound, 0);
        int sampleRate = readIntLe(sound, 4);
        int encoding = readIntLe(sound, 8);
        // A size of 0 marks a packet queued while sound was blocked; it is dropped and the next
        // packet requested.
        if (dataSize == 0) {
            soundPlaying = false;
            messageHandler.sendMessage(messageHandler.obtainMessage());
            return;
        }
        int frameCount;
        if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
            frameCount = dataSize / 2;
        } else if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
            frameCount = dataSize;
        } else {
            soundPlaying = false;
            messageHandler.sendMessage(messageHandler.obtainMessage());
            return;
        }
        // For example 8820 bytes of 16-bit sound at 22050 Hz are 4410 frames, 200 ms, so the
        // deadline lies 5200 ms ahead.
        int durationMs = frameCount * 1000 / sampleRate;
        playbackDeadline = System.currentTimeMillis() + durationMs + 5000L;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding);
        AudioTrack track = PlatformHelper.createAudioTrack(audioStream, sampleRate, encoding, minBufferSize);
        try {
            // The marker at the last frame fires onMarkerReached, which stops and releases the
            // track and requests the next packet.
            track.setNotificationMarkerPosition(frameCount);
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack finishedTrack) {
                    CityGuide.appendDebugLog("finished " + finishedTrack.getPlayState());
                    int playState = finishedTrack.getPlayState();
                    if (playState == AudioTrack.PLAYSTATE_PAUSED || playState == AudioTrack.PLAYSTATE_PLAYING) {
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
            // Waits at most about 500 ms, ten times 50, for the track to initialise, then plays in
            // any case.
            int attempts = 10;
            while (--attempts >= 0 && track.getState() != AudioTrack.STATE_INITIALIZED) {
                sleep(50L);
            }
            appendDebugLog("started " + sound.length + " <<" + soundLabel + ">>");
            track.play();
            // Writes the samples in pieces of minBufferSize. With 10000 bytes and a 4096-byte
            // minimum: two writes at offsets 12 and 4108, then 1808 bytes at 8204.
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
            // A failed track is released and the next packet requested, so the queue keeps moving
            // after a bad packet.
            track.release();
            soundPlaying = false;
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    }

    /**
     * Offers the text to any app that accepts plain-text ACTION_SEND, with an empty chooser title;
     * failures are ignored.
     */
    private void shareText(String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, ""));
        } catch (Exception ignored) {
        }
    }

    /**
     * Without the camera permission it asks with request code 8, and onRequestPermissionsResult
     * calls it again when the permission is granted.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 8);
            return;
        }
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing starts when no app handles IMAGE_CAPTURE, and mediaFilePath is set only in that
            // case.
            if (intent.resolveActivity(getPackageManager()) != null) {
                DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                mediaFilePath = dataDir + "/FileCache/photo-" + format.format(new Date()) + ".jpg";
                // The photo is written to the FileCache path through this app's FileProvider
                // authority, the package name plus .provider.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(mediaFilePath)));
                startActivityForResult(intent, TAKE_PHOTO_REQUEST);
            }
        } catch (Exception ignored) {
        }
    }

    // idState[1] holds the kind of the stored id: 1 phone id, 2 MAC based, 3 both, 8 Android id.
    @SuppressLint("DefaultLocale")
    private boolean readDeviceIds(TelephonyManager telephonyManager, int[] idState) {
        // Returns true when idState[1] was changed, which makes onCreate rewrite filepack.ver.
        // Only a stored kind other than 0 and 8, below Android Q, reads the phone id and MAC;
        // every other case, a first run with kind 0 included, takes the Settings.Secure android_id
        // and stores kind 8.
        int idKind = idState[1];
        if (idKind != 0 && 8 != idKind && !BuildFlags.isQOrLater()) {
            String macId = null;
            String phoneId;
            if (BuildFlags.isBeforeQ()) {
                // Without READ_PHONE_STATE it sets permission flag 2, asks with request code 2 and
                // returns with deviceId unset. onCreate then returns without an error dialog, the
                // setup step waits on the flag, and a granted result restarts the activity.
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
                    setPermissionFlag(2);
                    ActivityCompat.requestPermissions(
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
                            // Turns the address into a number string: letters and digits
                            // upper-cased, the last 12 kept, parsed as hex and printed as 16
                            // decimal digits. For example 00:00:00:00:01:0F gives 00000000010F,
                            // which is 271, printed as 0000000000000271.
                            char[] digits = new char[256];
                            String macUpper = macAddress.toUpperCase();
                            int digitIndex = 0;
                            for (int i = 0; i < macUpper.length() && digitIndex < 256; i++) {
                                char c = macUpper.charAt(i);
                                if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z') {
                                    digits[digitIndex++] = c;
                                }
                            }
                            String macDigits = digitIndex > 12
                                    ? new String(digits, digitIndex - 12, 12)
                                    : new String(digits, 0, digitIndex);
                            macId = String.format(Locale.US, "%016d", Long.valueOf(macDigits, 16));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // A known kind rebuilds the id in its stored order and returns false, as the kind does
            // not change: 1 puts the phone id first and the MAC after it, 2 the MAC first and the
            // phone id after it, 3 the phone id with the MAC when present.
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
                // Any other stored kind records which ids were found, 3 for both, 1 for the phone
                // id only, 2 for the MAC only, and returns true; with neither it returns false and
                // leaves deviceId as it was.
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
        // Returns true only when the stored kind changes to 8 here.
        deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
        if (deviceId != null) {
            boolean changed = 8 != idState[1];
            idState[1] = 8;
            return changed;
        }
        return false;
    }

    public static native boolean IsNativeWindowAlive();

    /**
     * Switching on while the GPS provider is off opens the location settings screen, at most once
     * every five minutes.
     */
    private void setTrackingActive(boolean active) {
        setSensorsActive(active);
        if (active && !isGpsEnabled() && System.currentTimeMillis() > settingsPromptTime + 300000L) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            settingsPromptTime = System.currentTimeMillis();
        }
    }

    /**
     * Makes the view focusable in both modes before asking for focus, so the soft keyboard can
     * attach to the map view.
     */
    private boolean requestViewFocus(View view) {
        if (!view.isFocusable()) {
            view.setFocusable(true);
        }
        if (!view.isFocusableInTouchMode()) {
            view.setFocusableInTouchMode(true);
        }
        return view.requestFocus();
    }

    /**
     * Stores the new states and shows a toast, localized when the system language is Russian, only
     * when muted-or-suspended flips.
     */
    private void setSoundMuted(boolean muted, boolean suspended) {
        if ((soundMuted || soundSuspended) != (muted || suspended)) {
            Toast.makeText(this,
                    BuildFlags.isRussian()
                    ? muted
                    ? "\u0417\u0432\u0443\u043a\u043e\u0432\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b\nSound Off"
                    : "\u0417\u0432\u0443\u043a\u043e\u0432\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u044b\nSound On"
                    : muted ? "Sound Off" : "Sound On", Toast.LENGTH_SHORT).show();
        }
        soundMuted = muted;
        soundSuspended = suspended;
    }

    /**
     * True while GestureSurface tracks a gesture that has passed the slop checks.
     */
    private boolean active = false;
    private long lastTouchTime, endTime;
    private int gestureState2;
    private float gestureScale2, touchStartY, gestureDeltaX, gestureDeltaY;
    private int inputMode = -1;
    /**
     * True at process start, so the first onCreate runs the one-time startup block, and set again
     * on each exit path so a later onCreate in the same process repeats it. onResume does nothing
     * while it is true.
     */
    private static boolean appExiting = true;
    private static int commandState = -1; // 0 once the application is exiting
    /**
     * Bit flags for permission requests in flight: 2 for the phone state, 16 for the network
     * state.
     */
    private static long permissionFlags;
    private static int renderMode;
    private static long commandStartTime;
    /**
     * Chosen by the UseMPlayer command: true plays files through the MediaPlayer playlist, false
     * through the PCM queue.
     */
    private static boolean useMediaPlayer;
    /**
     * Current sound streaming worker, or null; its finish message clears this through uiHandler.
     */
    private static AudioPlaybackThread playbackThread = null;
  
    /**
     * Invisible full-width panel shown with TextInputDialog. getKeyboardTop reads where its view
     * ends on screen, and the layout listener uses that when the activity has no window.
     */
    private class KeyboardHeighterDialog extends Dialog
    {
        View heighterView;
      
        KeyboardHeighterDialog(Context context)
        {
            super(context); 

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            setTitle(null);
          
            setContentView(getLayoutInflater().inflate(R.layout.kbdheighter, null)); 
          
            Window window = getWindow();
            // A transparent full-width panel at the bottom, used to measure the soft keyboard
            if(window == null) return;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            heighterView = findViewById(R.id.heighter);
            heighterView.setAlpha(0.0f);
        }
      
        /**
         * Returns the screen y of the view's bottom edge, or 0 when the layout has no heighter
         * view.
         */
        public int getKeyboardTop()
        {
            if(heighterView == null) return 0;
          
            int[] location = new int[2];
            heighterView.getLocationOnScreen(location);
          
            return location[1] + heighterView.getHeight();
        }
    }

    // Returns the index of the first character that cannot be part of a number
    private static int skipNumber(String text,int index)
    {
        // Example: in 55.75,37.61 from index 0 it returns 5, the position of the comma; from index
        // 6 it returns the length, 11.
        int length = text.length();

        while(index < length) {
            char ch = text.charAt(index);

            if(ch != '-' && ch != '.' && (ch < '0' || ch > '9')) return index;

            index++;
        }

        return length;
    }

    /**
     * Shows a high-priority notification with the default sound, vibration and lights under the
     * given id; tapping it opens this activity. On Android S and later the PendingIntent needs a
     * mutability flag, so FLAG_MUTABLE is added. Errors are ignored.
     */
    public static void showNotification(Context context,int nid, String header,String message) { 
        try { 
            PendingIntent contentIntent = PendingIntent.getActivity(context,1,
                                                                    new Intent(context,CityGuide.class),
                                                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            String channel = context.getString(R.string.default_notification_channel_id);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channel);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(header);
            builder.setContentText(message); 
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setSound(soundUri); 
            builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            
            // An extra flag is OR-ed in when BuildFlags.allowClearNotification() returns false.
            if(!BuildFlags.allowClearNotification()) { 
                notification.flags |= Notification.FLAG_NO_CLEAR;
            } 
        
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
            if(manager != null) {
                manager.notify(nid,notification);
            } 
        } catch(Exception ex) {} 
    } 

    /**
     * Shows the fixed Running notification under id 14157 on the channel onCreate creates;
     * cancelNotifications removes it together with all others.
     */
    private void showRunningNotification()
    {
        if(locationEnabled) return;

        try {
            PendingIntent contentIntent = PendingIntent.getActivity(this,0,
                                                                    new Intent(this,CityGuide.class),
                                                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getPackageName() + ".channel_id");
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText("Running");
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();

            if(!BuildFlags.allowClearNotification()) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if(manager != null) {
                manager.notify(14157,notification);
            }
        } catch(Exception ex) {}
    }

    private void cancelNotifications()
    {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Reports the network state to the engine. Without the permission it asks once, marked by flag
     * 16, and the result handler then reports the state and clears the flag.
     */
    private void checkNetworkState()
    { 
        try { 
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            
                // Ask for the permission only once
                if(!hasPermissionFlag(16)) {
            
                    setPermissionFlag(16);
            
                    ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_NETWORK_STATE},16);
                }
            } else { 
                ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            
                OnSetNetworkState(NetworkHelper.getNetworkState(connManager));
            } 
        } catch(Exception ex) {} 
    } 

    /**
     * Formats the wlan0 hardware address as lower-case hex pairs joined by ':'. %02x prints a
     * negative byte as its unsigned value, so -1 becomes ff. Returns null when there is no such
     * interface or address.
     */
    private static String getInterfaceMac()
    {
        try { 
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        
            for(NetworkInterface intf:interfaces) {
            
                if(intf.getName().equalsIgnoreCase("wlan0")) {
            
                    byte[] mac = null;
                
                    try { 
                        mac = intf.getHardwareAddress();
                    } catch(Exception ex) { 
                    } 
                
                    if(mac == null) return null;
                
                    StringBuilder buf = new StringBuilder();
                
                    for(byte aMac:mac) { 
                        buf.append(String.format(Locale.US,"%02x:",aMac)); 
                    }
                        
                    if(buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    } 
                
                    return buf.toString();
                } 
            } 
        } catch(Exception ex) { 
        } 

        return null;
    } 

    /**
     * Tries the address Wi-Fi reports, then the wlan0 interface, then
     * /sys/class/net/wlan0/address; 02:00:00:00:00:00 counts as no address. When Wi-Fi was
     * disabled, WifiHelper.setWifiEnabled is called with true for the lookup, null is returned if
     * that fails, and it is called with false afterwards.
     */
    private static String getMacAddress(WifiManager wifiManager)
    {
        String macAddress = null;
        int state;
      
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
            if(wifiInfo != null) {
            
                macAddress = wifiInfo.getMacAddress();
            
                if(macAddress != null && !macAddress.equals("02:00:00:00:00:00")) {
                    return macAddress;
                } 
            } 
        
            state = wifiManager.getWifiState();
        
            // Wi-Fi has to be switched on for a while to read the hardware address
            if(state == WifiManager.WIFI_STATE_DISABLED && !WifiHelper.setWifiEnabled(wifiManager,true)) { 
                return null;
            } 
            
            macAddress = getInterfaceMac();
            
            if(macAddress == null) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                
                    macAddress = reader.readLine();
            
                    reader.close();
                } catch (Exception ex) {
                }  
            }
        } catch(Exception ex) {
            return macAddress;
        } 
        
        if(state == WifiManager.WIFI_STATE_DISABLED) { 
            try {
                WifiHelper.setWifiEnabled(wifiManager,false);
            } catch(Exception ex) {
            }
        } 
        
        return macAddress;
    } 

    /**
     * Stores the volume as a 0..1 fraction, so 150 percent gives 1.0 and -5 gives 0. The PCM path
     * sets the level of any stream but STREAM_MUSIC, the player path sets the player volume; both
     * log the result.
     */
    private void setVolume(int percent)
    {
        volume = (float)(percent * 0.01);

        if(volume > 1.0f) {
            volume = 1.0f;
        } else if(volume < 0.0f) {
            volume = 0.0f;
        }

        String message;

        if(!useMediaPlayer) {

            if(audioStream == AudioManager.STREAM_MUSIC) return;

            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            if(manager == null) return;

            // Maps the percentage onto the stream's levels: 50 percent of 15 levels gives 7, and 1
            // percent, which scales to 0, still gives level 1; only 0 percent gives 0.
            int level = 1;

            if(percent == 0) {
                level = 0;
            } else {
                int maxLevel = manager.getStreamMaxVolume(audioStream);
                int scaled = maxLevel * percent / 100;

                if(scaled != 0) {
                    level = scaled > maxLevel ? maxLevel : scaled;
                }
            }

            manager.setStreamVolume(audioStream,level,0);

            message = "stream[" + audioStream + "] volume " + level + "/" + manager.getStreamMaxVolume(audioStream) + " (" + percent + "%)";
        } else {
            MediaPlayer player = playlistPlayer;

            if(player == null) return;

            player.setVolume(volume,volume);

            message = "player volume " + String.format(Locale.US,"%.2f",volume) + " (" + percent + "%)";
        }

        appendDebugLog(message);
    }

    /**
     * True when any bit of id is set in permissionFlags.
     */
    private static boolean hasPermissionFlag(int id)
    {
        return 0L != (permissionFlags & id);
    } 

    private static void setPermissionFlag(int id)
    {
        permissionFlags |= id;
    } 

    private void showMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok,null);
        builder.setCancelable(false);
        builder.create().show();
    } 
    
    /**
     * Explains background location use; its OK button asks for fine location with request code 1.
     */
    private void showLocationRationale()
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                ActivityCompat.requestPermissions(CityGuide.this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},1);
            } 
        };
                            
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            
        builder.setMessage(BuildFlags.isRussian() ? 
            "Данное приложение использует фоновое определение местоположения для навигации и ведения по маршруту." : 
            "This application will use location in the background for navigation and routing."); 
        builder.setNeutralButton(R.string.ok,listener);
        builder.setCancelable(false);
        builder.create().show();
    } 

    /**
     * Marks the engine as exited before showing the dialog, so the command loop, the paint task
     * and onStop treat the app as closing; the Exit button finishes and ends the process.
     */
    private void showError(String message)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                appExiting = true;
                finish();
                System.exit(0);
            } 
        };
        
        commandState = CMD_EXIT;
        
        cancelNotifications();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message);
        builder.setNeutralButton(R.string.exit,listener);
        builder.setCancelable(false);
        builder.create().show();
    } 
    
    /**
     * Receives the heading and tilt from the sensor listeners; -1 as heading is sent when there is
     * no reading to give.
     */
    public static native void OnNativeDevCompasLean(double dir, double data);    
    public static native void OnSetSystemLanguage(String language);
    public static native void OnSetDeviceData(int x,int y,double density,String text,String text2,String text3,int width,int height);
    public static native void OnReapplicate(String path,int height,int flags);
    public static native void OnSetEditText(String text);
    public static native void OnExtCommand(String command);

    /**
     * Runs the engine; when it returns, initThread shuts the activity down.
     */
    public static native void OnNativeInitialize();
    /**
     * The paint task passes the surface size as the last two arguments; a positive return is width
     * << 16 | height of the new frame.
     */
    public static native int OnNativePaint(int[] buffer,int viewState,int renderMode);
    public static native void ReleaseNativePaint();
    public static native void ReleaseCommand();
    /**
     * Blocks the command thread until it wakes; the loop then checks commandState before posting.
     */
    public static native void WaitCommand();
    /**
     * Returns the next queued command, or null when the queue is empty.
     */
    public static native String OnGetCommand();

    public static native void OnSetToken(int token,int accessToken,String url);
    public static native void OnNativeGPS(double latitude,double longitude,double altitude,double speed,int hour,int minute,int second,int direction,int satellites,int state);
    /**
     * General event channel to the engine: a message number, four ints and four doubles.
     */
    public static native void OnNativeSystemMessage(int message,int param1,int param2,int param3,int param4,double x,double y,double x2,double y2);
    public static native String OnGetEditText();
    public static native void OnSetNativeWindow(Object surface);
    public static native void OnSoundData(byte[] data,int length,int rate,int bits);
    public static native void OnHttpRequestData(int request,byte[] data,int offset,int size);
    public static native void OnSetMapPathes(String pathes);
    public static native void OnRoutesData(byte[] data,int state,String fullLabel);
    public static native void OnSetNetworkState(int state);
    public static native void SetAPIVesrion(int version);

    /**
     * Runs each request on the shared pool, created on first use, so several downloads can run at
     * once.
     */
    private void startHttpRequest(int request,String url,String body)
    {
        if(backgroundExecutor == null) backgroundExecutor = Executors.newCachedThreadPool();
        
        backgroundExecutor.execute(new HttpDownloadTask(request,url,body));
    } 

    /**
     * Created once. The runnable drains every queued command and, while the debug log is on, logs
     * when it starts more than 500 ms after the command thread woke.
     */
    private void initCommandHandler()
    {
        if(commandHandler != null) return;

        commandHandler = new Handler();
        commandRunnable = new Runnable() {
            @Override
            public void run()
            {
                if(debugLogPath != null) {
                    long delay = System.currentTimeMillis() - commandStartTime;

                    if(delay > 500L) {
                        appendDebugLog("*** delay " + delay + " ms");
                    }
                }

                // Process every command queued by the native side
                while(true) {
                    String command = OnGetCommand();

                    if(command == null) return;

                    processCommand(command);
                }
            }
        };
    }

    /**
     * True once commandState is CMD_EXIT.
     */
    public static boolean isExiting()
    {
        return commandState == CMD_EXIT;
    }

    /**
     * Sleeps, ignoring interruption.
     */
    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch(Exception ex) {}
    }

    /**
     * True only when LocationManager reports the GPS provider enabled; any failure counts as
     * disabled.
     */
    private boolean isGpsEnabled()
    {
        boolean enabled = false;

        try {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            if(manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                enabled = true;
            }
        } catch(Exception ex) {}

        return enabled;
    }

    /**
     * Launches the system recognizer with up to 16 results; they come back under
     * SPEECH_REQUEST_CODE and go to the engine as a speechrecognize command. The text dialog is
     * closed first.
     */
    private void startSpeechRecognition()
    {
        if(speechAvailable) {
            try {
                Package pkg = getClass().getPackage();

                if(pkg == null) return;

                TextInputDialog dialog = textInputDialog;

                if(dialog != null) {
                    dialog.dismiss();
                }

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,pkg.getName());
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,recognitionPrompt);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,16);

                speechStartTime = System.currentTimeMillis();

                startActivityForResult(intent,SPEECH_REQUEST_CODE);
            } catch(Exception ex) {}

            return;
        }

        speechStartTime = 0L;

        runExtCommand("cgcmd speechrecognize ERROR_NOT_SUPPORTED");
    }

    // True while speech recognition, another recognizer or audio is busy, or a phone call is active
    private boolean isSoundBlocked()
    {
        // Sound is blocked while recognition runs, another recognizer or app holds audio, or the
        // phone is not idle. A missing TelephonyManager also counts as blocked; a failure reading
        // the call state does not.
        if(!isSpeechActive() && !recognizerBusy && !audioBusy) {
            try {
                TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                return manager == null || manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            } catch(Exception ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the recognition time and stops listening; does nothing without a recognizer object.
     */
    private void stopSpeechRecognition()
    {
        SpeechRecognizer recognizer = speechRecognizer;

        if(recognizer == null) return;

        speechStartTime = 0L;

        recognizer.stopListening();
    }

    // A recognition request older than a minute is treated as finished
    private boolean isSpeechActive()
    {
        if(speechStartTime > 0L && System.currentTimeMillis() - speechStartTime > 60000L) {
            speechStartTime = 0L;
        }

        return speechStartTime > 0L;
    }

    /**
     * Switches location updates and returns true when they end up in the requested state.
     * Switching on registers the GPS provider with no minimum time and the network provider with
     * 1000 ms, recording which accepted in trackingMode bits 1 and 2.
     */
    private boolean setLocationTracking(boolean enabled)
    {
        try {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
            if(manager == null) return false;
        
            if(!enabled) {
        
                if(gpsListener != null) { 
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
                
                setTrackingActive(false);
                
                lastLocation = null;
                lastFixTime = 0;
                
                return true;
            } else setTrackingActive(true);
            
            // An existing listener means tracking is already registered, so it is not registered
            // again, although setTrackingActive(true) has already been reported.
            if(gpsListener != null) return true;
            
            lastLocation = null;
            lastFixTime = 0;
            
            gpsListener = new GpsListener();
        
            int trackingMode = 0;
            String message = "";

            try {
                if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,gpsListener);
                
                    trackingMode |= 0x01;
                } else message = message + "\nGPS: disabled";
            } catch(SecurityException ex) {
                message = message + "\nGPS: " + ex.getLocalizedMessage();
            } catch(Exception ex) {
                message = message + "\nGPS: " + ex.getLocalizedMessage();
            } 

            try {
                if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { 
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000,0,gpsListener); 
                    trackingMode |= 0x02;
                } else message = message + "\nA-GPS: disabled";
            } catch(SecurityException ex) {
                message = message + "\nA-GPS: " + ex.getLocalizedMessage();
            } catch(Exception ex) {
                message = message + "\nA-GPS: " + ex.getLocalizedMessage();
            }
            
            // Writes a log line only when one provider or both failed.
            if(logWriter != null && trackingMode != 0x03) {
        
                try {
                    String timestamp = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US).format(new Date());
                
                    if(trackingMode == 0) {
                        timestamp += "GPS failure:\r" + message;
                    } else if(trackingMode == 1) {
                        timestamp += "GPS is On:\r" + message;
                    } else if(trackingMode == 2) {
                        timestamp += "A-GPS is On:\r" + message;
                    } 
                
                    logWriter.write(timestamp + "\r\n");
                    logWriter.flush();
                } catch(Exception ex) {} 
            } 
            
            // With only the network provider running, a toast shows why GPS failed, but tracking
            // counts as on.
            if(trackingMode != 0) { 
                if(trackingMode == 2) {
                    Toast.makeText(this,"GPS error: " + message,Toast.LENGTH_LONG).show();
                } 
                
                return true;
            } 
    
            // With no provider, the listener and state are rolled back and false returned.
            gpsListener = null;
            
            setTrackingActive(false);
        
            lastLocation = null;
            lastFixTime = 0;
        
            Toast.makeText(this,"GPS error: " + message,Toast.LENGTH_LONG).show();
        } catch(Exception ex) { 
        } 
        
        return false;        
    } 

    /**
     * Example: -33.85 and 151.2 give {S33.85000 E151.20000} with a leading space.
     */
    private static String formatCoordinates(double latitude,double longitude)
    {
        return (latitude < 0.0 ? String.format(Locale.US," {S%.5f",-latitude) : String.format(Locale.US," {N%.5f",latitude))
             + (longitude < 0.0 ? String.format(Locale.US," W%.5f}",-longitude) : String.format(Locale.US," E%.5f}",longitude));
    }

    // flags: 8 updates the edited text, bit 1 shows the keyboard, otherwise it is hidden
    private void setKeyboardState(int flags,String text,int cursor)
    {
        try {
            // Flag 8 only updates the text, and only when cursor is 0 or more, so kbd 8 commands,
            // which pass -1, change nothing.
            if((flags & 8) == 8) {

                if(text == null || text.length() == 0) {
                    text = "";
                }

                if(cursor >= 0) {
                    onTextInput(text,cursor);
                }
            } else if((flags & 1) == 0) {

                // A negative inputMode skips the inline keyboard; the input dialog is dismissed in
                // either case, and its listener clears the field.
                if(inputMode >= 0) {
                    inputMode = 0;

                    requestViewFocus(mapView);

                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mapView.getWindowToken(),0);
                }

                TextInputDialog dialog = textInputDialog;

                if(dialog != null) {
                    dialog.dismiss();
                }
            } else {
                // Bit 1 set: any open dialog is closed without its dismiss listener, so no 807
                // reaches the engine. Then either the system keyboard opens on the map view or, in
                // dialog mode, a new TextInputDialog appears.
                Dialog dialog = textInputDialog;

                if(dialog != null) {
                    dialog.setOnDismissListener(null);
                    textInputDialog.dismiss();
                    textInputDialog = null;
                }

                updateSystemUi(false);

                if(inputMode >= 0) {
                    inputMode = 1;

                    requestViewFocus(mapView);

                    final InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    // When showSoftInput returns false, it is tried once more after 300 ms.
                    if(!keyboard.showSoftInput(mapView,0)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                keyboard.showSoftInput(mapView,0);
                            }
                        }, 300L);
                    }

                    return;
                }

                (textInputDialog = new TextInputDialog(this,currentText,cursorPosition)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        // Only the dialog currently held in textInputDialog sends 807 and clears the
                        // field, so a replaced dialog dismissed late cannot wipe out its
                        // successor.
                        if(dialogInterface == textInputDialog) {
                            OnNativeSystemMessage(807,0,0,0,0,0.0d,0.0d,0.0d,0.0d);

                            textInputDialog = null;
                        }
                    }
                });

                textInputDialog.show();
            }
        } catch(Exception ex) {}
    }

    // Shows the window's system bars, or hides them when visible is false.
    private void updateSystemUi(boolean visible)
    {
        getWindow().getDecorView().setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Moves every block GetSound returns into the playback worker; with no worker running the
     * blocks stay with the engine.
     */
    private static void processSound()
    {
        if(playbackThread == null) return;

        while(true) {
            byte[] data = GetSound();

            if(data == null) return;

            playbackThread.enqueue(data);
        }
    }


  private float lastY;
  private float touchStartX;
  private static int pendingRequestCode;
  /**
   * Set by a GPSOn command containing pause1; a later Minimize then switches location off before
   * moving to the background.
   */
  private static boolean gpsPaused;

  /**
   * Runs on the main thread through commandRunnable. Commands are matched in order and the first
   * match returns; a string that matches nothing is played as one or more sound file names.
   */
  private void processCommand(String s) {
    if (s == null) return;
    if (s.equals("Minimize")) {
      if (gpsPaused) switchLocation(false);
      moveTaskToBack(false);
      return;
    }
    // Any command starting with GPSOn switches location on and records the time; onResume uses
    // that time to switch it on again.
    if (s.startsWith("GPSOn")) {
      gpsPaused = (s.contains("pause1"));
      gpsTimestamp = System.currentTimeMillis();
      switchLocation(true);
      return;
    }
    else if (s.equals("GPSOff")) {
      switchLocation(false);
      gpsTimestamp = 0;
      return;
    }
    if (s.equals("Orientation-On")) {
      toggleOrientationLock(true);
      return;
    }
    else if (s.equals("Orientation-Off")) {
      toggleOrientationLock(false);
      return;
    }
    if (s.equals("Orientation-User")) {
      // The user orientation is saved so onCreate re-applies it after re-creation.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      savedOrientation = getRequestedOrientation();
      return;
    }
    if (s.equals("Orientation-Landscape")) {
      return;
    }
    if (s.equals("Orientation-Portrait")) {
      return;
    }
    if (s.startsWith("WWW ")) {
      String url = s.substring(4);
      Intent www = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(www);
      return;
    }
    if (s.startsWith("PHONE ")) {
      try {
        String url = "tel:" + s.substring(6);
        Intent msg = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(msg);
      }
      catch (Exception ex) {
        String errMsg = ex.getLocalizedMessage();
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    // Format: EMAIL address|text|path. With the split limit of 3, any further '|' stays in the
    // path. An address of one character or less is left out.
    if (s.startsWith("EMAIL ")) {
      //-- extract addressees, filepath (if any) from parameter
      try {
        s = s.substring(6);
        String[] args = s.split("\\|", 3);  // receiver text [path]
        int n = args.length;

        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.setType("plain/text");
        if (n>0) {
          if (args[0].length()>1)
            msg.putExtra(Intent.EXTRA_EMAIL, new String[] {args[0].trim()});
          if (n>1) {
            msg.putExtra(Intent.EXTRA_TEXT, args[1]);
            if (n>2) {
              File file = new File(args[2]);
              if (!file.exists()) {
                Toast.makeText(this, "Cannot find file\n"+args[2], Toast.LENGTH_LONG).show();
              }
              else {
                // The attachment path is remembered and the chooser started for a result, so the
                // file is deleted when the mail app returns.
                emailAttachment = args[2];  // copy path to glob. var
                Uri msgUri = FileProvider.getUriForFile(this, getPackageName()+".provider", file);
                msg.putExtra(Intent.EXTRA_STREAM, msgUri);
              }
            }
          }
        }

        String appName = getResources().getString(R.string.app_name);
        msg.putExtra(Intent.EXTRA_SUBJECT, "From "+appName+" user");
        if (emailAttachment == null)
          startActivity(Intent.createChooser(msg, "Send mail..."));
        else
          startActivityForResult(Intent.createChooser(msg, "Send mail..."), EMAIL_REQUEST);
      }
      catch (Exception e) {
        String emsg = e.getLocalizedMessage();
        Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
      }
      return;
    }

    if (s.equals("OpenHWKeysInput")
    ||  s.equals("CloseHWKeysInput")) {
      //-- do nothing
      return;
    }
    if (s.equals("BackLightOn")
    ||  s.equals("BackLightOff")) {
      //-- do nothing
      return;
    }
    if (s.equals("SYSICONAdd")
    ||  s.equals("SYSICONDelete")) {
      //-- do nothing
      return;
    }
    if (s.startsWith("Palette")) {
      //-- do nothing
      return;
    }
    // Volume N sets N percent through setVolume.
    if (s.startsWith("Volume ")) {
      int vol = Integer.parseInt(s.substring(7));
      setVolume(vol);
      return;
    }
    if (s.equals("vibrate")) {
      //-- do nothing
      return;
    }
    // Any command starting with msg shows the rest as a dialog, so msgHello shows Hello.
    if (s.startsWith("msg")) {
      showMessage(s.substring(3));
      return;
    }
    if (s.startsWith("toastlong ")) {
      String t = s.substring(10);
      Toast.makeText(this, t, Toast.LENGTH_LONG).show();
      return;
    }
    if (s.startsWith("toastshort ")) {
      String t = s.substring(11);
      Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
      return;
    }
    // Format: Notification+id|title|text. Anything with fewer parts, or an id that is not a
    // number, is ignored.
    if (s.startsWith("Notification+")) {
      try {
        String [] args = s.substring(13).split("\\|", 3);  // iconID, title, message
        if (args.length==3) showNotification(this, Integer.parseInt(args[0]), args[1], args[2]);
      }
      catch (Exception ex) {
        // ignore malformed notification
      }
      return;
    }
    // Notification-id cancels the notification with that id.
    if (s.startsWith("Notification-")) {
      cancelNotification(Integer.parseInt(s.substring(13)));
      return;
    }
    if (s.startsWith("buymap ")) {
      // buymap restore and buymap updlics query purchases with mode 1 or 2, and buymap details X
      // with 0xA11 and X kept in buyMapDetail. A new BillingManager is made with that mode when
      // none exists yet.
      if (!BuildFlags.isReady()) return;

      if (BuildFlags.isAllowed()) logBilling("command: " + s);

      buyMapCommand = s.substring(7);

      if (buyMapCommand.compareToIgnoreCase("restore")==0)
      {
        buyMapCommand = null;
        if (activityResultHandler != null) {
          activityResultHandler.queryPurchases(1);
        }
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 1, BuildFlags.isDisabled());
        }
        return;
      }
      if (buyMapCommand.compareToIgnoreCase("updlics")==0)
      {
        buyMapCommand = null;
        if (activityResultHandler != null) {
          activityResultHandler.queryPurchases(2);
        }
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 2, BuildFlags.isDisabled());
        }
        return;
      }
      if (buyMapCommand.startsWith("details ")) {
        buyMapDetail = buyMapCommand.substring(8);
        buyMapCommand = null;
        if (activityResultHandler != null) {
          activityResultHandler.queryPurchases(0x0A11);
        }
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 0xA11, BuildFlags.isDisabled());
        }
        return;
      }

      // Before buying, each package name from GetLPN is looked up. If one is installed, the
      // command goes to OnReapplicate with the current second and -1000, and nothing is bought.
      PackageManager pm = getPackageManager();
      if (pm != null) {
        for (int j = 0; ; j++)
        {
          char[] bytes = GetLPN(j);
          if (bytes == null) {
            break;
          }
          try {
            String sLP = new String(bytes);
            PackageInfo pi = pm.getPackageInfo(sLP, 0);
            if (pi != null) {
              int securityIndex = (int)(System.currentTimeMillis() / 1000);
              OnReapplicate(buyMapCommand, securityIndex, -1000);
              return;
            }
          }
          catch (Exception ex) {
            // package not installed
          }
        }
      }

      // buymap product:detail splits at the first ':'. With a network the purchase starts; without
      // one a toast says so.
      if (isNetworkAvailable()) {
        //-- start billing stuff
        int p = buyMapCommand.indexOf(':');
        if (p >= 0) {
          buyMapDetail = buyMapCommand.substring(p+1);
          buyMapCommand = buyMapCommand.substring(0, p);  // returns substring excluding character at position P
        }
        else {
          buyMapDetail = null;
        }

        if (activityResultHandler != null)
          activityResultHandler.launchPurchase(this);
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 0, BuildFlags.isDisabled());
        }
        return;
      }
      else {
        String noInetMsg = (BuildFlags.isRussian()?
            "Нет подключения к Интернету!":
            "No Internet \u0421onnection!");
        Toast.makeText(this, noInetMsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    // SwitchTo, in any letter case, except a command ending in _MD, starts ACTION_SEND in another
    // package. The first non-comment line of taxiterminal.ini names it; otherwise the text after
    // SwitchTo up to ':' does, so SwitchTo some.pkg:arg targets some.pkg.
    if (s.length() > 9 && s.substring(0, 9).equalsIgnoreCase("SwitchTo ")
    && !s.endsWith("_MD"))
    {
      String pkgname = null;
      try {
        String path = dataDir + "/taxiterminal.ini";
        BufferedReader reader = new BufferedReader(new FileReader(path));
        for (;;) {
          String line = reader.readLine();
          if (line != null) {
            if (line.startsWith("#")) continue;
            pkgname = line.trim();
          }
          reader.close();
          break;
        }
      }
      catch (Exception _ex) {
        // do nothing
      }

      if (pkgname == null) {
        int colon = s.indexOf(':', 9);
        if (colon > 0) {
          pkgname = s.substring(9, colon).trim();
        }
        else {
          pkgname = s.substring(9).trim();
        }
      }
      try {
        Intent runner = new Intent(Intent.ACTION_SEND);
        runner.setPackage(pkgname);
        startActivity(runner);
      }
      catch (Exception ex) {
        String errMsg = ex.getLocalizedMessage();
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (s.equals("SpeechRecognize")) {
      startSpeechRecognition();
      return;
    }
    if (s.equals("SpeechRecognizeStop")) {
      stopSpeechRecognition();
      return;
    }
    // UseMPlayer N: a value above 0 selects the MediaPlayer path.
    if (s.startsWith("UseMPlayer ")) {
      useMediaPlayer = (Integer.parseInt(s.substring(11)) > 0);
      appendDebugLog("player="+(useMediaPlayer? "yes": "no"));
      return;
    }
    if (s.startsWith("AudioStream")) {
      //-- switch audio stream
      int stream = -1;
      // The digit sits at index 12, as in AudioStream 3; only 1 to 5 are taken, anything else
      // leaves the stream as it is.
      switch (s.charAt(12)) {
        case '1': stream=1; break;
        case '2': stream=2; break;
        case '3': stream=3; break;
        case '4': stream=4; break;
        case '5': stream=5; break;
      }
      // A new stream releases the playlist player and drops mainHandler, so playAudio builds both
      // again for it, and the current volume is re-applied to the new stream.
      if (stream>=0 && stream!=audioStream) {
        bufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioStream = stream;
        if (playlistPlayer != null) {
          playlistPlayer.release();
          playlistPlayer = null;
        }
        mainHandler = null;
        s = "AudioStream " + audioStream + " " + bufferSize + " player="+(useMediaPlayer? "yes": "no");
        appendDebugLog(s);
        int vol = (int)(volume * 100.0f);
        setVolume(vol);
      }
      return;
    }
    // kbd 8 text passes the whole rest, spaces included, with cursor -1.
    if (s.startsWith("kbd 8 ")) {
      s = s.substring(6);
      setKeyboardState(8, s, -1);
      return;
    }
    if (s.startsWith("kbd ")) {
      // kbd flags text: with the split limit of 4, the text is the third token only, up to the
      // next space.
      String[] args = s.split(" ", 4);
      int number = args.length;
      if (number > 1) {
        int code = Integer.parseInt(args[1]);
        String text = ((number > 2)? args[2]: null);
        setKeyboardState(code, text, -1);
      }
      return;
    }
    // OnGetEditText returns a 4-digit cursor, one separator and the text: 0003 abc gives cursor 3
    // and text abc.
    if (s.equals("EditTextChanged")) {  // get data from EditText
      s = OnGetEditText();
      if (s != null) {
        int position = Integer.parseInt(s.substring(0, 4));
        s = s.substring(5);
        setKeyboardState(8, s, position);
      }
      return;
    }
    // StartSounder records in one piece; StartSounderStream records in 24576-byte chunks.
    if (s.equals("StartSounder")) {
      startRecording(0);
      return;
    }
    if (s.startsWith("StartSounderStream ")) {
      startRecording(24576);
      return;
    }
    if (s.equals("StopSounder")) {
      stopRecording();
      return;
    }
    if (s.equals("StartSoundPlay")) {
      startWorker();
      return;
    }
    if (s.equals("SoundPlay")) {
      processSound();
      return;
    }
    if (s.equals("StopSoundPlay")) {
      stopWorker();
      return;
    }
    if (s.equals("GetMediaFile")) {
      pickImageFromGallery();
      return;
    }
    // The engine is ready, so work held back while it had no window is delivered now.
    if (s.equals("OpenGLReady")) {
      //-- do something after initializing GL render
      if (pendingCommand != null) {
        String res = pendingCommand;
        pendingCommand = null;
        appendTraceLog(res);
        OnExtCommand(res);
      }
      if (pendingMediaUri != null) {
        importMedia(pendingMediaUri);
        pendingMediaUri = null;
      }
      if (mediaFilePath != null) {
        final String cmd = "cgcmd mediafile " + mediaFilePath;
        runExtCommand(cmd);
        mediaFilePath = null;
      }
      return;
    }
    if (s.equals("GetCameraFile")) {
      takePhoto();
      return;
    }
    if (s.startsWith("SendToMessanger ")) {
      String msg = s.substring(16);
      shareText(msg);
      return;
    }
    // Runs the collector at most once a second and logs runs over 500 ms; the sensors stay quiet
    // for 3 seconds after, through lastGcTime.
    if (s.equals("RunGC")) {
      long now = System.currentTimeMillis();
      if (now - lastGcTime > 1000) {
        lastGcTime = now;
        System.gc();
        now = System.currentTimeMillis();
        if ((now - lastGcTime)>500)
          appendLog("*** GC " + (now - lastGcTime) + " ms", true);
      }
      return;
    }
    // Compass N sets the sensor interval, 0 meaning off.
    if (s.startsWith("Compass ")) {
      int num = Integer.parseInt(s.substring(8));
      setPollInterval(num);
      return;
    }
    if (s.equals("SetNetworkState")) {
      checkNetworkState();
      return;
    }
    // Copies the text after the prefix to the clipboard.
    if (s.startsWith("2ClipBoard ")) {
      ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null)
        clipboard.setPrimaryClip(ClipData.newPlainText(null, s.substring(11)));
      return;
    }
    // Sends the text of the first clipboard item to the engine's edit field.
    if (s.equals("FromClipBoard")) {
      ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        ClipData cd = clipboard.getPrimaryClip();
        if ((cd != null) && cd.getItemCount() > 0) {
          CharSequence text = cd.getItemAt(0).getText();
          if (text != null) {
            s = text.toString();
            OnSetEditText(s);
          }
        }
      }
      return;
    }
    if (s.startsWith("InetRadio")) {
      //-- start/stop InetRadio
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
      else if (s.equals("InetRadio*noInet")) {
        s = (BuildFlags.isRussian()? "Интернет в программе отключен": "Program is off-line");
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
      }
      else {
        // Made here, so that an InetRadio while this one prepares finds it and releases it.
        final MediaPlayer player = mediaPlayer = new MediaPlayer();
        Runnable rn = new Runnable() {
          public void run() {
            try {
              player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                  String errMsg = String.format(Locale.US, "Media Player error: %d/%d", what, extra);
                  if (radioError != null) errMsg += "\n" + radioError;
                  Toast.makeText(CityGuide.this, errMsg, Toast.LENGTH_LONG).show();
                  return false;
                }
              });
              player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer _mp) {
                  if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
                  radioError = null;
                }
              });
              PlatformHelper.setAudioStream(player, audioStream);
              Uri uri= Uri.parse(radioUrl==null? "http://stream.citywave.example:8000/std-mp3": radioUrl);
              player.setDataSource(CityGuide.this, uri);
              player.prepare();
            }
            catch (Exception ex) {
              radioError = ex.getLocalizedMessage();
            }
            // Started on the main thread, where InetRadio releases it, unless released meanwhile.
            runOnUiThread(new Runnable() {
              public void run() {
                if (mediaPlayer == player) player.start();
              }
            });
          }
        };

        radioError = null;
        radioUrl = null;

        //-- read the file contents
        String radioTitle = null;
        // In inetradio.txt the first line starting with http is the URL and the last line before
        // it the title; a title longer than 32 characters is cut with an ellipsis.
        try {
          //-- user may choose an URL for his radiostation
          BufferedReader reader = new BufferedReader(new FileReader(dataDir+"/inetradio.txt"));
          String line;
          while ((line=reader.readLine()) != null) {
            if (line.startsWith("http")) {
              radioUrl = line;
              break;
            }
            radioTitle = line;
          }
          reader.close();
        }
        catch (Exception ex) {
          radioUrl = null;
        }
        // Without a file or URL, the built-in stream and its fixed title are used.
        if (radioUrl == null) {
          radioTitle = "CITYWAVE";
        }
        else if (radioTitle == null) {
          radioTitle = (BuildFlags.isRussian()? "интернет-радио": "Internet Radio");
        }
        else {
          if (radioTitle.length() > 32) radioTitle = radioTitle.substring(0, 32) + "...";
        }
        String startMsg = (BuildFlags.isRussian()? "Запуск ": "Starting ") + radioTitle + (BuildFlags.isRussian()? "\nБуферизация...": "\nBuffering...");
        Toast.makeText(this, startMsg, Toast.LENGTH_LONG).show();
        // Preparing runs on its own thread while the toast shows.
        new Thread(rn).start();
      }
      return;
    }
    if (s.startsWith("SelectFileDlg")) {
      // SelectFileDlg alone opens with no filter; otherwise the text from index 14, after one
      // space, is the extension.
      String title = (s.length() == 13? null: s.substring(14));
      new FileBrowser(selectFileDir, title).show();
      return;
    }
    // LoadRouteData works the same way, with an optional extension the returned file must end in.
    if (s.startsWith("LoadRouteData")) {
      String type = (s.length() == 13? null: s.substring(14));
      openFilePicker(type);
      return;
    }
    if (s.equals("LoadPLTData")) {
      openFilePicker(".plt");
      return;
    }
    if (s.equals("LoadGPXData")) {
      openFilePicker(".gpx");
      return;
    }
    if (s.startsWith("ExportTrack ")) {
      String path = s.substring(12);
      exportFile(path);
      return;
    }
    if (s.startsWith("ExportFile ")) {
      String path = s.substring(11);
      exportFile(path);
      return;
    }
    if (s.startsWith("ShowPDF ")) {
      try {
        String filename = s.substring(8);
        File pdfFile = new File(filename);
        Uri pdfUri = FileProvider.getUriForFile(this, getPackageName()+".provider", pdfFile);
        Intent show = new Intent(Intent.ACTION_VIEW);
        show.setDataAndType(pdfUri, "application/pdf");
        show.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(show);
      }
      catch (Exception ex) {
        String emsg = ex.getLocalizedMessage();
        Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    // HttpRequest id url [body]: the body is optional and may hold spaces.
    if (s.startsWith("HttpRequest ")) {
      String[] args = s.split(" ", 4);
      int argsSize = args.length;
      if (argsSize > 2) {
        int reqID = Integer.parseInt(args[1]);
        String url = args[2];
        String body = (argsSize > 3)? args[3]: null;
        startHttpRequest(reqID, url, body);
      }
      return;
    }
    if (s.equals("PaymentOK")) {
      String paidMsg = (BuildFlags.isRussian()?
          "Оплата произведена":
          "Payment successfull");
      Toast.makeText(this, paidMsg, Toast.LENGTH_LONG).show();
      return;
    }
    if (s.equals("PaymentERR")) {
      String cancelMsg = (BuildFlags.isRussian()?
          "Оплата отменена":
          "Payment canceled");
      Toast.makeText(this, cancelMsg, Toast.LENGTH_LONG).show();
      return;
    }
    // Payment text|decision|session, with '~' also accepted as separator, shows the payment
    // dialog; anything else answers the engine with -2 and a session of *.
    if (s.startsWith("Payment ")) {
      String[] args = s.split(" ", 2);
      if (args.length > 1) {
        s = args[1].replace('|', '~');
        args = s.split("~", 3);
        if (args.length == 3) {
          showPaymentDialog(args[0], args[1], args[2]);
          return;
        }
      }
      OnSetToken(192, -2, "*");
      Toast.makeText(this, "", Toast.LENGTH_LONG).show();
      return;
    }
    // 3DSecure url opens the page in the browser.
    if (s.startsWith("3DSecure ")) {
      String[] args = s.split(" ", 2);
      if (args.length > 1) {
        open3DSecurePage(args[1]);
      }
      return;
    }
    if (s.equals("ShowWaitSpinner")) {
      setProgressDialogVisible(true);
      return;
    }
    if (s.equals("HideWaitSpinner")) {
      setProgressDialogVisible(false);
      return;
    }
    if (s.startsWith("ShowQRCode ")) {
      //-- do nothing
      return;
    }
    if (s.equals("ScanQRCode")) {
      //-- do nothing
      return;
    }
    // Any command containing tick. vibrates for 60 ms instead of playing a sound.
    if (s.contains("tick.")) {
      vibrate(60);
      return;
    }

    //-- time the sound playback only while the debug log is on
    int tint = 1;
    // tint only records whether the debug log is on; the start time is taken in just that case.
    if (debugLogPath != null) tint = 201;
    long start = 0;
    if (tint > 200) start = System.currentTimeMillis();

    // A leading '|' starts a list. Every file but the last gets '*', so they are gathered and
    // played as one sound with the last: |a.wav|b.wav plays a.wav* then b.wav.
    if (s.charAt(0) == '|') {
      String[] files = s.substring(1).split("\\|");
      for (int i = 0; i < files.length; i++) {
        String fileName = files[i];
        if (i < files.length-1) fileName = fileName + "*";
        playWavFile(fileName);
      }
    }
    else {
      playWavFile(s);
    }

    if (debugLogPath != null) {
      long elapsed = System.currentTimeMillis() - start;
      if (elapsed > 500) {
        s = "*** "+s+" elapsed "+elapsed+" ms";
        appendDebugLog(s);
      }
    }
  }


    /**
     * App version code from onCreate; writePackVersion stores it so the next start can tell
     * whether the bundled files must be extracted again.
     */
    private static int packVersion = 0;
    /**
     * Path of log/billing.txt when that file existed at startup; logBilling writes only while it
     * is set.
     */
    private static String billingLogPath = null;
    // BillingManager's switch for its log lines: on while log/billing.txt is written.
    public static final BillingLog billingLog = new BillingLog();

    public static final class BillingLog {
        public boolean isEnabled() {
            return billingLogPath != null;
        }
    }

    // Another app that takes the audio focus makes audio busy until the focus comes back
    // or the app gives the focus back.
    static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            audioBusy = focusChange < 0;
        }
    }
    /**
     * Handler that reportGpsOnTask is posted to once tracking is switched on.
     */
    private static Handler gpsOnHandler = new Handler();
    // Posted once tracking is on; accuracy -1 reports it, and logLocationFix writes it as "On".
    private static final Runnable reportGpsOnTask = new Runnable() {
        @Override
        public void run() {
            instance.reportGpsFix(0.0, 0.0, 0.0, 0.0, 0L, -1, -1000, 0);
        }
    };
    private boolean touchActive;
    private float touchX;
    private float touchY;
    private long touchTime;

    /**
     * At most one AudioPlaybackThread is tracked: the previous one is cancelled before a new one starts
     * on its own thread.
     */
    private static void startWorker() {
        if (playbackThread != null) {
            playbackThread.stop();
            playbackThread = null;
        }
        if (uiHandler == null) {
            uiHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // A finish message from an older worker is ignored, so it cannot clear the one
                    // that replaced it.
                    if (msg.what == 1 && playbackThread != null && playbackThread.equals(msg.obj)) {
                        playbackThread = null;
                    }
                    return true;
                }
            });
        }
        // The worker gets uiHandler to report its end.
        playbackThread = new AudioPlaybackThread(uiHandler);
        new Thread(playbackThread).start();
    }

    /**
     * Cancels the worker, if any, and forgets it at once.
     */
    private static void stopWorker() {
        if (playbackThread != null) {
            playbackThread.stop();
            playbackThread = null;
        }
    }

    /**
     * Does nothing below API 30, with location off, when ContextCompat.checkSelfPermission gives 0 for
     * background location or non-zero for fine location, or when
     * ActivityCompat.shouldShowRequestPermissionRationale returns false. With force, the message is
     * logged every time; otherwise the toast appears once per process.
     */
    private void showBackgroundLocationHint(boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !locationEnabled) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return;
        }
        String title = getResources().getString(net.galrevik.geonet.R.string.app_name);
        String message;
        String backgroundLabel = getPackageManager().getBackgroundPermissionOptionLabel().toString();
        if (force) {
            if (BuildFlags.isRussian()) {
                message = "Рекомендуется использовать\n<" + backgroundLabel + ">\nв системных настройках местоположения для " + title;
            } else message = "It is recommended to use option\n<" + backgroundLabel + ">\nin the System Location Settings for " + title;
            showMessage(message);
        } else if (!backgroundHintShown) {
            backgroundHintShown = true;
            if (BuildFlags.isRussian()) {
                message = "Используйте <" + backgroundLabel + "> в системных настройках местоположения для " + title;
            } else message = "Use <" + backgroundLabel + "> in the system location settings for " + title;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switching on without the fine location permission asks once, guarded by gpsRequested, and
     * the result handler calls back with true. Otherwise it shows the background hint, starts
     * LocationHelper on the service path and switches the providers; success is reported to the
     * engine as accuracy -1 for on or -2 for off.
     */
    private void switchLocation(boolean enable) {
        if (enable) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (gpsRequested) {
                    return;
                }
                gpsRequested = true;
                // The rationale dialog is used only on the service path, when the system says it
                // should be shown.
                if (locationEnabled && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationRationale();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
                return;
            }
            showBackgroundLocationHint(false);
            if (locationEnabled) {
                LocationHelper.start(this);
            }
        }
        if (!setLocationTracking(enable)) {
            return;
        }
        if (enable) {
            if (gpsOnHandler != null) {
                gpsOnHandler.post(reportGpsOnTask);
            }
        } else {
            reportGpsFix(0.0, 0.0, 0.0, 0.0, 0L, -2, -1000, 0);
        }
    }

    /**
     * Stores the current packVersion and the given id kind as two big-endian ints; loadVersionInfo
     * reads them back.
     */
    private void writePackVersion(int version) {
        try {
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(dataDir + "/filepack.ver", false));
            stream.writeInt(packVersion);
            stream.writeInt(version);
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls resetDeadline on the capture worker if there is one.
     */
    private static void stopRecording() {
        if (captureThread != null) {
            captureThread.resetDeadline();
        }
    }

    /**
     * The mode is stored before the permission check, so it is kept even when the method returns
     * to request RECORD_AUDIO with code 4. A non-zero mode sets a deadline 60 seconds ahead. Each
     * call starts a new thread on the same AudioCaptureThread instance.
     */
    private void startRecording(int requestedMode) {
        pendingAudioMode = requestedMode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 4);
            return;
        }
        if (captureThread == null) {
            captureThread = new AudioCaptureThread();
        }
        if (pendingAudioMode != 0) {
            captureThread.setDeadline(System.currentTimeMillis() + 60000L);
        }
        new Thread(captureThread).start();
    }

    private void playWavFile(String path) {
        // A trailing '*' marks a file to be gathered with the next ones rather than played now.
        boolean async = path.endsWith("*");
        String resolvedPath = async ? path.substring(0, path.length() - 1) : path;
        String cleanPath = resolvedPath.replace('\\', '/');
        String logLabel;
        if (debugLogPath != null) {
            if (lastPlayTime > 0) {
                long elapsed = System.currentTimeMillis() - lastPlayTime;
                if (elapsed > 500) appendDebugLog("*** pause " + elapsed + " ms");
            }
            // A gathered file records its time so the gap to the next can be logged; a final one
            // resets it.
            lastPlayTime = async ? System.currentTimeMillis() : 0;
            String node = cleanPath.substring(cleanPath.lastIndexOf('/') + 1);
            if (node.endsWith(".ru.wav")) node = node.substring(0, node.length() - 7);
            logLabel = node + ".";
            String marker;
            if (async) marker = "<<" + node + ">>+";
            else marker = "<<" + node + ">>";
            appendDebugLog(marker);
        } else {
            logLabel = null;
        }
        // With useMediaPlayer set, the file goes straight to playAudio and none of the buffering below
        // applies.
        if (useMediaPlayer) {
            playAudio(cleanPath, async);
            return;
        }
        byte[] data;
        int position;
        try {
            File sourceFile = new File(cleanPath);
            // The whole file is read with one read call into an array of its length.
            int fileLength = (int) sourceFile.length();
            FileInputStream input = new FileInputStream(sourceFile);
            data = new byte[fileLength];
            position = input.read(data);
            input.close();
        } catch (Exception ignored) {
            // An unreadable gathered file is skipped; an unreadable final one still flushes
            // whatever was gathered.
            if (async) {
                return;
            }
            position = 0;
            data = null;
        }
        int audioDataOffset = 0;
        if (position > 0) {
            // "RIFF" ... "WAVE"
            if (1179011410 != readIntLe(data, 0) || 1163280727 != readIntLe(data, 8)) {
                return;
            }
            // Parse WAV chunks: "fmt " holds the format, "data" the samples
            int sampleRateHz = 0;
            short bitsPerSample = 0;
            int chunkSize;
            // Each chunk is 8 header bytes plus its size, padded to an even length: a 16-byte fmt
            // chunk at 12 puts the next chunk at 36.
            for (int chunkOffset = 12; chunkOffset < position; chunkOffset += chunkSize + chunkSize % 2) {
                int chunkId = readIntLe(data, chunkOffset);
                chunkSize = readIntLe(data, chunkOffset + 4);
                chunkOffset += 8;
                if (chunkId == 544501094) {
                    // The sample rate is at offset 4 and the bits per sample at offset 14 of the
                    // fmt body.
                    sampleRateHz = readIntLe(data, chunkOffset + 4);
                    bitsPerSample = readShortLe(data, chunkOffset + 14);
                } else if (chunkId == 1635017060) {
                    audioDataOffset = chunkOffset;
                    // From here position holds the byte count of the sample chunk.
                    position = chunkSize;
                }
            }
            // Anything but 22050 Hz 16-bit is queued alone at its own rate and not merged with
            // gathered samples; 8-bit and 16-bit are played, other widths dropped.
            if (position > 0 && (sampleRateHz != 22050 || bitsPerSample != 16)) {
                int silenceLength;
                int encoding;
                if (bitsPerSample != 8) {
                    if (bitsPerSample != 16) {
                        return;
                    }
                    // Silence of silenceMillis milliseconds in bytes. For example, silenceMillis 200 at 22050
                    // Hz, 16 bits gives 200 * 22050 * 2 / 1000 = 8820 bytes.
                    silenceLength = silenceMillis * sampleRateHz * 2 / 1000;
                    encoding = AudioFormat.ENCODING_PCM_16BIT;
                } else {
                    // At 8 bits there is one byte per sample: silenceMillis 300 at 11025 Hz gives
                    // 3307 bytes.
                    silenceLength = silenceMillis * sampleRateHz / 1000;
                    encoding = AudioFormat.ENCODING_PCM_8BIT;
                }
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_OUT_MONO, encoding);
                // Rounds up to whole buffers with room to spare: 5000 bytes with a 4096 minimum
                // give 8192, and exactly 8192 gives 12288.
                int adjusted = minBufferSize * ((position + minBufferSize) / minBufferSize);
                byte[] audioPacket = new byte[adjusted + silenceLength + 12];
                // The samples go after the header and the silence; the silence is left as the zero
                // bytes of the new array.
                System.arraycopy(data, audioDataOffset, audioPacket, silenceLength + 12, position);
                queuePacket(audioPacket, silenceLength + position, sampleRateHz, encoding, logLabel);
                return;
            }
        }
        if (async) {
            // Collect the samples until a file without the trailing '*' arrives
            if (position > 0) {
                if (pendingAudio == null) {
                    pendingAudio = new byte[position];
                    System.arraycopy(data, audioDataOffset, pendingAudio, 0, position);
                    if (debugLogPath != null) pendingLogLabel = logLabel;
                } else {
                    // Each further file is appended by copying both parts into a longer array.
                    byte[] buffer = new byte[pendingAudio.length + position];
                    System.arraycopy(pendingAudio, 0, buffer, 0, pendingAudio.length);
                    System.arraycopy(data, audioDataOffset, buffer, pendingAudio.length, position);
                    pendingAudio = buffer;
                    if (debugLogPath != null) pendingLogLabel = pendingLogLabel + logLabel;
                }
            }
            return;
        }
        // Silence for the 22050 Hz 16-bit format: 300 ms gives 13230 bytes.
        int silenceBytes = silenceMillis * 22050 * 2 / 1000;
        byte[] audioPacket;
        int packetLength;
        if (pendingAudio != null) {
            // Pads the gathered and final samples together to whole multiples of bufferSize.
            int paddedLength = bufferSize * ((pendingAudio.length + position + bufferSize) / bufferSize);
            audioPacket = new byte[paddedLength + silenceBytes + 12];
            System.arraycopy(pendingAudio, 0, audioPacket, silenceBytes + 12, pendingAudio.length);
            if (position > 0) {
                System.arraycopy(data, audioDataOffset, audioPacket, silenceBytes + 12 + pendingAudio.length, position);
            }
            packetLength = position + (pendingAudio.length + silenceBytes);
            pendingAudio = null;
            if (debugLogPath != null) {
                logLabel = pendingLogLabel + logLabel;
                pendingLogLabel = null;
            }
        } else {
            // A final file with no samples and nothing gathered plays nothing.
            if (position == 0) {
                return;
            }
            int paddedLength = bufferSize * ((position + bufferSize) / bufferSize);
            audioPacket = new byte[paddedLength + silenceBytes + 12];
            if (position > 0) {
                System.arraycopy(data, audioDataOffset, audioPacket, silenceBytes + 12, position);
            }
            packetLength = position + silenceBytes;
            pendingAudio = null;
            pendingLogLabel = null;
        }
        queuePacket(audioPacket, packetLength, 22050, AudioFormat.ENCODING_PCM_16BIT, logLabel);
    }

    /**
     * Writes only when BuildFlags is ready and allowed and a path is set.
     */
    public static void logBilling(String message) {
        if (!BuildFlags.isReady() || !BuildFlags.isAllowed()) {
            return;
        } else if (billingLogPath == null) {
        } else {
            try {
                // Appends one line of time, '~' and message, opening and closing the file on each
                // call; errors are ignored.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US);
                Date date = new Date();
                FileWriter fileWriter = new FileWriter(billingLogPath, true);
                fileWriter.write(simpleDateFormat.format(date) + "~" + message + "\r\n");
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds a time-stamped line to logBuffer. With flush set it writes the whole buffer to
     * log/log.txt, making the folder if needed, and empties it.
     */
    public static void appendLog(String message, boolean flush) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US);
        Date date = new Date();
        logBuffer += simpleDateFormat.format(date) + " " + message + "\r\n";
        if (!flush) return;
        try {
            File directory = new File(dataDir + "/log/");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            FileWriter fileWriter = new FileWriter(dataDir + "/log/log.txt", true);
            fileWriter.write(logBuffer);
            fileWriter.flush();
            fileWriter.close();
            logBuffer = "";
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends a line with tenths of seconds to the command log while its path is set; errors are
     * ignored.
     */
    private static void appendTraceLog(String message) {
        if (extCmdLogPath == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMdd HH:mm:ss.S", Locale.US);
            Date now = new Date();
            FileWriter writer = new FileWriter(extCmdLogPath, true);
            writer.write(format.format(now) + " " + message + "\r\n");
            writer.flush();
            writer.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same format as appendTraceLog, for the sound log; nothing is written while debugLogPath is
     * null.
     */
    private static void appendDebugLog(String message) {
        String path = debugLogPath;
        if (path == null) return;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMdd HH:mm:ss.S", Locale.US);
            Date now = new Date();
            FileWriter writer = new FileWriter(path, true);
            writer.write(format.format(now) + " " + message + "\r\n");
            writer.flush();
            writer.close();
        } catch (Exception ignored) {
        }
    }

    /** Stores the value as four little-endian bytes. */
    private static void writeIntLe(byte[] buffer, int offset, int value) {
        // 22050, hex 5622, is stored as the bytes 22 56 00 00.
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)(value >> 8 & 0xFF);
        buffer[offset + 2] = (byte)(value >> 16 & 0xFF);
        buffer[offset + 3] = (byte)(value >> 24 & 0xFF);
    }

    /**
     * Writes one fix line to gps.txt. Accuracy -1 logs On and -2 Off; otherwise ~ for a network
     * fix or two spaces, lat:lon with 5 decimals, the accuracy, then alt, spd and dir when flags
     * 256, 8 and 16 are set, as in ~55.75000:37.61000 3 spd=4.2.
     */
    private static void logLocationFix(
            double latitude, double longitude, double bearing, double speed, int accuracy, int altitude, int flags) {
        if (logWriter == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US);
            Date now = new Date();
            String line = format.format(now);
            if (accuracy == -1) {
                line += " On";
            } else if (accuracy == -2) {
                line += " Off";
            } else {
                StringBuilder builder = new StringBuilder();
                if ((flags & 1) != 0) {
                    builder.append(" ~");
                } else {
                    builder.append("  ");
                }
                builder.append(
                        String.format(
                                Locale.US,
                                "%.5f:%.5f ",
                                latitude,
                                longitude));
                builder.append(accuracy);
                line = line + builder.toString();
                if ((flags & 256) != 0) {
                    line = line + " alt=" + altitude;
                }
                if ((flags & 8) != 0) {
                    line = line + String.format(Locale.US, " spd=%.1f", speed);
                }
                if ((flags & 16) != 0) {
                    line = line + " dir=" + ((int) bearing);
                }
            }
            logWriter.write(line + "\r\n");
            logWriter.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * One wrap only: 350 gives -10, -190 gives 170, and 540 gives 180.
     */
    private static double normalizeAngle(double degrees) {
        if (degrees < -180) {
            return degrees + 360;
        } else if (degrees > 180) {
            return degrees - 360;
        }
        return degrees;
    }

    /** Creates the folder under the data directory with a .nomedia marker so media scanners skip it. */
    private void ensureMediaFolder(String name) {
        String separator = File.separator;
        String folderPath = dataDir + separator + name + separator;
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        File noMedia = new File(folderPath + ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Moves each file of the source folder that the destination lacks, by rename or, when that
     * fails, by copyFile, which leaves the source. With extensions, names are compared in lower
     * case, so the list entries must be lower case to match.
     */
    private void copyDirectory(String sourcePath, String destPath, String[] extensions) {
        File sourceDir  = new File(sourcePath);
        File destDir = new File(destPath);
        if (!sourceDir.exists()) return;
        String[] fileList = sourceDir.list();
        if (fileList == null || fileList.length == 0) return;
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                appendLog("cannot make folder " + destPath, true);
                return;
            }
        }
        String separator = File.separator;
        if(!sourcePath.endsWith(separator)) {
            sourcePath += separator;
        }
        if(!destPath.endsWith(separator)) {
            destPath += separator;
        }
        int i = fileList.length;
        while (i-- > 0) {
            // With a list of extensions, only the files ending in one of them are moved
            if (extensions != null) {
                String lowerName = fileList[i].toLowerCase(Locale.US);
                int j = extensions.length - 1;
                while (j >= 0 && !lowerName.endsWith(extensions[j])) {
                    j--;
                }
                if (j < 0) {
                    continue;
                }
            }
            String path = sourcePath + fileList[i];
            File file = new File(path);
            File dstFile = new File(destPath + fileList[i]);
            if (!dstFile.exists()) {
                if (!(file.renameTo(dstFile) || copyFile(path, destPath, fileList[i]))) {
                    appendLog("cannot transfer " + path, true);
                }
            }
        }
    }

    /**
     * Joins raw resources prefix1, prefix2 and so on into target: part 1 overwrites, later parts
     * append. It stops at the first missing index and returns true when part 1 existed and no
     * error occurred.
     */
    private boolean extractRawResources(String prefix, String target) {
        boolean modified = false;
        try {
            int index = 0;
            byte[] buffer = new byte[1024];
            String packageName = getPackageName();
            Resources resources = getResources();
            int id;
            do {
                index++;
                String key = String.format(Locale.US, "%s%d", prefix, index);
                id = resources.getIdentifier(key, "raw", packageName);
                if (id == 0) continue;
                try (InputStream inputStream = resources.openRawResource(id);
                     FileOutputStream fileOutputStream = new FileOutputStream(dataDir + File.separator + target, index > 1)) {
                int n;
                while ((n = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                    fileOutputStream.write(buffer, 0, n);
                }
                inputStream.close();
                fileOutputStream.close();
                }
            } while (id != 0);
            if (index > 1) modified = true;
        } catch (Exception e) {
        }
        return modified;
    }

    /**
     * what 1 ends a recording: the rest is sent and the mode reset. 2 sends 1523 with 1; 4 sends
     * 1523 with 0 and an empty OnSoundData. 3 appends a recorded block and, in chunk mode, sends
     * whole chunks of pendingAudioMode bytes at 16000 Hz, 16 bits, as they fill.
     */
    private static void dispatchMessage(int msg, byte[] data) {
        if (msg != 1) {
            if (msg != 2) {
                if (msg != 3) {
                    if (msg != 4) {
                    } else {
                        OnNativeSystemMessage(1523, 0, 0, 0, 0, 0.0,
                            0.0, 0.0, 0.0);
                        OnSoundData(null, 0, 0, 0);
                    }
                } else {
                    if (data == null) {
                        return;
                    }
                    int oldLength = 0;
                    if (audioBuffer == null) {
                        audioBuffer = new byte[data.length];
                    } else {
                        oldLength = audioBuffer.length;
                        byte[] newBuffer = new byte[oldLength + data.length];
                        System.arraycopy(audioBuffer, 0, newBuffer, 0, oldLength);
                        audioBuffer = newBuffer;
                    }
                    System.arraycopy(data, 0, audioBuffer, oldLength, data.length);
                    if (pendingAudioMode <= 0) return;
                    // With 24576-byte chunks and 30000 bytes held, one chunk is sent and 5424
                    // bytes kept; a buffer exactly one chunk long is sent whole and cleared.
                    while (audioBuffer.length > pendingAudioMode) {
                        OnSoundData(audioBuffer, pendingAudioMode, 16000, 16);
                        byte[] buffer = new byte[audioBuffer.length - pendingAudioMode];
                        System.arraycopy(audioBuffer, pendingAudioMode, buffer, 0, audioBuffer.length - pendingAudioMode);
                        audioBuffer = buffer;
                    }
                    if (audioBuffer.length != pendingAudioMode) {
                    } else {
                        OnSoundData(audioBuffer, pendingAudioMode, 16000, 16);
                        audioBuffer = null;
                    }
                }
            } else {
                OnNativeSystemMessage(1523, 1, 0, 0, 0,
                        0.0, 0.0, 0.0, 0.0);
            }
        } else {
            if (audioBuffer != null) {
                OnSoundData(audioBuffer, audioBuffer.length, 16000, 16);
                audioBuffer = null;
            }
            pendingAudioMode = 0;
        }
    }

    /**
     * While the engine has no window the command is held, replacing any held one, until
     * OpenGLReady.
     */
    private void runExtCommand(String command) {
        if (nativeReady) {
            appendTraceLog(command);
            OnExtCommand(command);
        } else {
            pendingCommand = command;
        }
    }

    /**
     * Reads launch extras: a token passed to the engine, a toast text, and a toast text that also
     * cancels notification 0 five seconds later.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String token = intent.getStringExtra("FBNotificatorToken");
        if (token != null) {
            OnSetToken(251, 0, token);
        }
        String toastText = intent.getStringExtra("showtoast");
        if (toastText != null) {
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
        String toastAndClearText = intent.getStringExtra("showtoast&clearnotification");
        if (toastAndClearText != null) {
            Toast.makeText(this, toastAndClearText, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(0);
                }
            }, 5000L);
        }
    }

    /**
     * Called when the keyboard has gone. In inline modes 0 and 2 it tells the engine with 807 and
     * returns to 0; dialog mode, below 0, and mode 1 are left alone.
     */
    private void resetSystemState() {
        int state = inputMode;
        if (state < 0) {
            return;
        }
        if (state == 1) {
            return;
        }
        OnNativeSystemMessage(807, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
        inputMode = 0;
    }

    /**
     * Steps the music stream by one level with the system volume UI; a step down at level 0
     * vibrates. Level 0 counts as muted, and setSoundMuted toasts the change.
     */
    private void changeVolume(int step) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (step > 0) {
            streamVolume++;
        } else {
            streamVolume--;
        }
        if (streamVolume < 0) {
            vibrate(250);
            streamVolume = 0;
        }
        if (streamVolume > streamMaxVolume) {
            streamVolume = streamMaxVolume;
        }
        setSoundMuted(streamVolume <= 0, audioBusy);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        appendDebugLog("stream[3] volume " + streamVolume + "/" + streamMaxVolume);
    }

    private void vibrate(int millis) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        PlatformHelper.vibrateFor(vibrator, millis);
    }

  /**
   * No command.
   **/
  private static final int CMD_NONE = -1;

  /**
   * Engine has exited.
   **/
  private static final int CMD_EXIT = 0;

  /**
   * Set up the engine once the surface is known.
   **/
  private static final int CMD_SETUP = 10;

  /**
   * Go back to the initial state.
   **/
  private static final int CMD_RESET = -2;

  /**
   * Paint the engine's buffer.
   **/
  private static final int CMD_PAINT = -3;


  private static String versionName = "";

  private static boolean initialized = false;


  private static int requestCount = 0;

  /**
   * Ask the engine to re-apply its layout.
   */
  private void requestReapply() {
    // Inline keyboard mode moves to 2 once, so further layouts with the keyboard open send nothing
    // more; dialog mode, below 0, sends every time.
    final int mode = inputMode;
    if (mode >= 0) {
      if (2 == mode) {
        return;
      }
      inputMode = 2;
    }
    // The last argument is the keyboard's height over the surface: a 1920-pixel surface with the
    // visible area ending at 1200 gives 720.
    OnReapplicate(null, -1, lastSurfaceHeight - keyboardTop);
    OnNativeSystemMessage(808, 0, 0, 0, 0, 0D, 0D, 0D, 0D);
  }

  /**
   * Forward a location fix to the engine.
   *
   * @param latitude
   * @param longitude
   * @param bearing
   * @param speed
   * @param fixTime
   * @param accuracy
   * @param altitude
   * @param flags
   */
  private void reportGpsFix(final double latitude, final double longitude, final double bearing,
      final double speed, final long fixTime, final int accuracy, final int altitude, final int flags) {

    // Fixes are dropped while the engine has not asked for GPS.
    if (0 != gpsTimestamp) {
      if (0 != (8 & flags) && speed > 0.5D) {
        lastMoveTime = System.currentTimeMillis();
      }
      // The id is the fix time mod 0x7FFFFFFF when it changed, 0 when repeated.
      int id = 0;
      if (lastGpsFix >= 0L) {
        if (lastGpsFix != fixTime) {
          id = (int) (fixTime % 0x7FFFFFFFL);
          lastGpsFix = fixTime;
        } else {
          lastGpsFix = -1L;
        }
      }
      OnNativeGPS(latitude, longitude, bearing, speed, id, accuracy, 0, 0, altitude, flags);
      logLocationFix(latitude, longitude, bearing, speed, accuracy, altitude, flags);
    }
  }

  /**
   * Initialize the map.
   */
  private void initMap() {

    // Builds the task once. CMD_SETUP repeats every 10 ms until the surface size is known and no
    // phone-state request is open. The first time it hands the device data to the engine and
    // starts initThread; later size changes go as message 4432 while the engine runs. It also
    // starts the command thread once.
    if (null == paintHandler) {
      paintHandler = new Handler();
      paintTask = new Runnable() {
        public void run() {
          switch (commandState) {

            // initial state
            case CMD_NONE:
              break;

            case CMD_RESET:
              // A reset seen by the task ends it; onStart posts it again from CMD_NONE.
              commandState = CMD_NONE;
              break;

            // display whatever is in the buffer
            case CMD_PAINT:
              if (0 != surfaceWidth) {

                final int data = OnNativePaint(paintBuffer, surfaceWidth, surfaceHeight);
                if (data > 0) {

                  // update bitmap width-height
                  bitmapWidth = data >> 16;
                  // A return of 1920 << 16 | 1080 gives a 1920 x 1080 frame.
                  bitmapHeight = (data & 0xFFFF);

                  autoStart = false;

                  // Update the bitmap
                  mapView.redraw();
                }
              }
              break;

            // setup engine
            case CMD_SETUP:
              if (0 != surfaceWidth && !hasPermissionFlag(2)) {
                if (surfaceWidth != lastSurfaceWidth || surfaceHeight != lastSurfaceHeight) {
                  if (initThread.isAlive()) {
                    lastSurfaceWidth = surfaceWidth;
                    lastSurfaceHeight = surfaceHeight;
                    OnNativeSystemMessage(4432, lastSurfaceWidth, lastSurfaceHeight, 0, 0, 0D, 0D, 0D, 0D);
                  } else {
                    lastSurfaceWidth = surfaceWidth;
                    lastSurfaceHeight = surfaceHeight;
                    OnSetDeviceData(surfaceWidth, surfaceHeight, dpiScale, deviceId, dataDir, versionName, surfaceWidth, surfaceHeight);
                    initThread.start();
                  }
                }
                if (null == commandThread) {
                  final Runnable commandLoop = new Runnable() {
                    @Override
                    public void run() {
                      for (;;) {
                        // Each wake posts commandRunnable, which drains all queued commands, so
                        // one post can cover several.
                        WaitCommand();
                        if (commandState == CMD_EXIT) {
                          break;
                        }
                        if (null != debugLogPath) {
                          commandStartTime = System.currentTimeMillis();
                        }
                        if (null != commandHandler) {
                          commandHandler.post(commandRunnable);
                        }
                        Thread.yield();
                      }
                      commandThread = null;
                    }
                  };
                  commandThread = new Thread(commandLoop);
                  commandThread.start();
                  commandThread.setPriority(Thread.MAX_PRIORITY);
                }
              } else {
                paintHandler.postDelayed(this, 10);
              }
              break;
          }
        }
      };
    }
  }

  /**
   * Create the thread that runs the engine.
   */
  private void startInitThread() {

    // Creates the engine thread without starting it. When OnNativeInitialize returns, the thread
    // marks the exit, cancels notifications, switches location off and finishes the activity.
    if (null == initThread) {
      final Runnable initRunnable = new Runnable() {

        @Override
        public void run() {
          OnNativeInitialize();
          commandState = CMD_EXIT;
          cancelNotifications();
          switchLocation(false);
          appExiting = true;
          finish();
        }
      };
      initThread = new Thread(initRunnable);
    }
  }

  /**
   * Check if speech recognition is available.
   */
  private void checkSpeechRecognizer() {

    // Any activity answering ACTION_RECOGNIZE_SPEECH makes speech recognition available.
    final PackageManager packageManager = getPackageManager();
    final List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(
        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    if (0 != list.size()) {
      speechAvailable = true;
    }
  }

  /*
   * Queue an audio file and start playback unless only queuing was asked for.
   */
  private void playAudio(String fileName, boolean queueOnly) {
    // While sound is blocked the playlist is emptied and the file dropped. Otherwise a file whose
    // name starts with '.' is skipped and others queued. Playback starts unless queueOnly is set
    // or a file is already playing.
    if (null == playlist) {
      playlist = new ArrayList<String>();
    }
    if (isSoundBlocked()) {
      try {
        while (playlist.size() > 0) {
          playlist.remove(0);
        }
      } catch (Exception e) {
      }
    } else {
      final int ix = fileName.lastIndexOf(File.separator);
      if (fileName.charAt(ix + 1) != '.') {
        playlist.add(fileName);
      }
    }
    if ((false == queueOnly) && (false == playing)) {
      if (null == playlistPlayer) {
        playlistPlayer = new MediaPlayer();

        final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
          public void onPrepared(MediaPlayer mediaPlayer) {
            final int duration = mediaPlayer.getDuration();
            // The file's duration serves as its end timer: pendingRunnable then resets the player
            // and starts the next file.
            mainHandler.postDelayed(pendingRunnable, duration);
            appendDebugLog("prepared " + duration + " ms");
            mediaPlayer.start();
          }
        };
        playlistPlayer.setOnPreparedListener(preparedListener);

        if (null == mainHandler) {
          pendingRunnable = new Runnable() {
            public void run() {
              playlistPlayer.reset();
              playing = false;
              appendDebugLog("finished");
              playQueuedFiles();
            }
          };
          mainHandler = new Handler();
        }

        final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(final MediaPlayer player, int what, int extra) {
            appendDebugLog("*** player error " + what + "/" + extra);
            player.reset();
            return playing = false;
          }
        };
        playlistPlayer.setOnErrorListener(errorListener);

        playlistPlayer.setVolume(volume, volume);
        appendDebugLog("player created, volume " + String.format(Locale.US, "%.2f", volume));
      }
      playQueuedFiles();
    }
  }

  /**
   * Reset list of pending commands.
   */
  private static void clearPending() {
    // Empties all three queues under lock.
    synchronized (lock) {
      pendingCursors.removeAllElements();
      pendingTexts.removeAllElements();
      pendingKeys.removeAllElements();
    }
  }

  /**
   * Queue a data packet and notify the consumer.
   *
   * @param data
   *          the data, with room for a 12-byte header
   * @param dataSize
   *          number of sound bytes after the header
   * @param sampleRate
   *          sample rate in Hz
   * @param encoding
   *          AudioFormat encoding of the samples
   * @param logLabel
   *          description for the debug log
   */
  private void queuePacket(byte[] data, int dataSize, int sampleRate, int encoding, String logLabel) {
    // Fills the 12-byte header: byte count, 0 when sound is blocked, then rate and encoding. A
    // sound still marked playing after its deadline is treated as finished, and an idle queue
    // calls PlatformHelper.requestAudioFocus first.
    writeIntLe(data, 0, isSoundBlocked() ? 0 : dataSize);
    writeIntLe(data, 4, sampleRate);
    writeIntLe(data, 8, encoding);

    // accumulate data
    if (null == audioChunks) {
      audioChunks = new Vector<byte[]>();
    }

    if (System.currentTimeMillis() > playbackDeadline && soundPlaying) {
      appendDebugLog("*** abnormal termination");
      soundPlaying = false;
    }

    if (audioChunks.isEmpty() && !soundPlaying) {
      PlatformHelper.requestAudioFocus();
    }

    audioChunks.add(data);
    if (null != debugLogPath) {
      if (null == logQueue) {
        logQueue = new Vector<String>();
      }
      // Labels end in '.', which is dropped here: turn.left. becomes turn.left.
      final String soundLabel = logLabel.substring(0, logLabel.length() - 1); // drop the last character
      logQueue.add(soundLabel);
      appendDebugLog("added " + data.length + " <<" + soundLabel + ">>");
    }

    // throw an event
    messageHandler.sendMessage(messageHandler.obtainMessage());
  }


  private static void clearPermissionFlag(int value) {
    // Used with single bits, where the XOR clears the flag.
    if (hasPermissionFlag(value)) {
      permissionFlags = permissionFlags ^ value;
    }
  }

  /**
   * Common handler for all text inputs. Restores the engine's text if it differs from the expected one.
   *
   * @param text
   *          input value
   * @param cursor
   *          cursor position reported with the text
   */
  private void onTextInput(final String text, final int cursor) {
    // Only dialog mode, inputMode below 0, checks the engine's echoes.
    if (inputMode >= 0) {
      return;
    }

    synchronized (lock) {

      // With nothing pending, the engine's text is shown as it is.
      if (pendingCursors.size() == 0) {
        if (null != textInputDialog) {
          currentText = text;
          textInputDialog.setInputText(text, cursor);
        }
        return;
      }

      // fetch comparison data
      final String refText = pendingTexts.get(0);
      int refCursor = pendingCursors.get(0);
      pendingCursors.remove(0);
      pendingTexts.remove(0);

      // The engine's echo is compared with the oldest posted edit. A mismatch adopts the engine's
      // text, moving an out-of-range cursor to the end; a match sends the next waiting key. Typing
      // ab quickly sends a, queues b, and sends b once a's echo matches.
      if (refCursor != cursor || !refText.equals(text)) {

        // restore the engine's text and cursor
        currentText = text;

        cursorPosition = cursor < 0 || cursor > text.length() ? currentText.length() : cursor;
        if (null != textInputDialog) {
          textInputDialog.setInputText(currentText, cursorPosition);
        }

      } else if (pendingKeys.size() > 0) {

        // pending key action
        final int keyStroke = pendingKeys.get(0);
        pendingKeys.remove(0);
        if (keyStroke == 1) {
          OnNativeSystemMessage(272, 9472, 0, 0, 0, 0D, 0D, 0D, 0D);
          OnNativeSystemMessage(273, 9472, 0, 0, 0, 0D, 0D, 0D, 0D);
          // step the cursor back
          if (null != textInputDialog && cursorPosition > 0) {
            textInputDialog.setSelection(cursorPosition - 1);
          }
        } else if (keyStroke == 2) {
          OnNativeSystemMessage(272, 9984, 0, 0, 0, 0D, 0D, 0D, 0D);
          OnNativeSystemMessage(273, 9984, 0, 0, 0, 0D, 0D, 0D, 0D);
          // step the cursor forward
          if (null != textInputDialog && cursorPosition < currentText.length()) {
            textInputDialog.setSelection(cursorPosition + 1);
          }
        } else {
          OnNativeSystemMessage(274, keyStroke, 0, 0, 0, 0D, 0D, 0D, 0D);
        }
      }
    }
  }

  /**
   * Set sensor poll interval, clamped to 20..5000 unless 0.
   *
   * @param interval
   *          poll interval
   */
  private void setPollInterval(final int interval) {
    // 5 becomes 20, 9000 becomes 5000, 0 stays 0.
    pollInterval = interval == 0 ? 0 : interval < 20 ? 20 : interval > 5000 ? 5000 : interval;
    if (null != legacySensorHandler) {
      legacySensorHandler.setInterval(pollInterval);
    } else if (null != compassListener) {
      compassListener.setInterval(pollInterval);
    }
  }

  /**
   * Forward external commands to the engine.
   *
   * @param intent
   *          command
   */
  private void handleIntent(Intent intent) {
    // Turns a map link into a view command: an http link with daddr=lat,lng, geo:lat,lng with
    // optional z=, or geo:0,0?q=lat,lng(label). geo:55.75,37.61?z=12 gives cgcmd view 55.75 37.61
    // 361 -1 1000000 followed by {N55.75000 E37.61000}.
    try {
      String command = null;
      if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        Uri uri = intent.getData();
        if (null == uri) {
          return;
        }
        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
          final String s = uri.getSchemeSpecificPart();
          if (null == s) {
            return;
          }
          final int i = s.indexOf("daddr=");
          // daddr must follow some text, not start the string.
          if (i <= 0) {
            return;
          }
          final String dest = s.substring(i + 6);
          final int j = dest.indexOf(',');
          if (j <= 0) {
            return;
          }
          final double lat = Double.parseDouble(dest.substring(0, skipNumber(dest, 0)));
          final double lng = Double.parseDouble(dest.substring(j + 1, skipNumber(dest, j + 1)));
          // 0,0 counts as no position.
          if (0D == lat && 0D == lng) {
            return;
          }
          command = "cgcmd view " + lat + " " + lng + " " + 361 + " " + -1 + " 0";
          command = command + formatCoordinates(lat, lng);
        } else if ("geo".equals(scheme)) {
          String placeLabel = null;
          String s = uri.getSchemeSpecificPart();
          if (null == s || !s.contains(",")) {
            return;
          }
          final int c = s.indexOf(',');
          final int q = s.indexOf('?');
          double lat = Double.parseDouble(s.substring(0, skipNumber(s, 0)));
          double lng = Double.parseDouble(s.substring(c + 1, skipNumber(s, c + 1)));
          if (0D == lat && 0D == lng) {
            if (q > 1) {
              s = s.substring(q + 1);
              final int k = s.indexOf("q=");
              if (k >= 0) {
                s = s.substring(k + 2);
                final int m = s.indexOf(",");
                final int n = s.indexOf("(");
                final int j = s.indexOf(")");
                // The q= value needs a comma, then '(' and ')' in that order, as in
                // 55.75,37.61(Home).
                if (m > 1 && m < n && n < j) {
                  lat = Double.parseDouble(s.substring(0, skipNumber(s, 0)));
                  lng = Double.parseDouble(s.substring(m + 1, skipNumber(s, m + 1)));
                  placeLabel = s.substring(n + 1, j);
                }
              }
            }
          }
          if (0D == lat && 0D == lng) {
            return;
          }
          try {
            command = "cgcmd view " + lat + " " + lng + " " + 361 + " " + -1;
            final int i = s.indexOf("z=");
            if (i < 0) {
              command += " 0";
            } else {
              int level = Integer.parseInt(s.substring(i + 2, skipNumber(s, i + 2)));
              // Zoom is clamped to 1..23 and each level mapped to a fixed scale value.
              level = level < 1 ? 1 : level > 23 ? 23 : level;
              switch (level) {
                case 1: {
                  command += " 200000000";
                  break;
                }
                case 2: {
                  command += " 125000000";
                  break;
                }
                case 3: {
                  command += " 75000000";
                  break;
                }
                case 4: {
                  command += " 40000000";
                  break;
                }
                case 5: {
                  command += " 20000000";
                  break;
                }
                case 6: {
                  command += " 15000000";
                  break;
                }
                case 7: {
                  command += " 10000000";
                  break;
                }
                case 8: {
                  command += " 7500000";
                  break;
                }
                case 9: {
                  command += " 5000000";
                  break;
                }
                case 10: {
                  command += " 3000000";
                  break;
                }
                case 11: {
                  command += " 1500000";
                  break;
                }
                case 12: {
                  command += " 1000000";
                  break;
                }
                case 13: {
                  command += " 750000";
                  break;
                }
                case 14: {
                  command += " 500000";
                  break;
                }
                case 15: {
                  command += " 300000";
                  break;
                }
                case 16: {
                  command += " 150000";
                  break;
                }
                case 17: {
                  command += " 100000";
                  break;
                }
                case 18: {
                  command += " 75000";
                  break;
                }
                case 19: {
                  command += " 45000";
                  break;
                }
                case 20: {
                  command += " 30000";
                  break;
                }
                case 21: {
                  command += " 15000";
                  break;
                }
                case 22: {
                  command += " 8000";
                  break;
                }
                case 23: {
                  command += " 4000";
                  break;
                }
                default: {
                }
              }
            }
          } catch (final Exception ex) {
            return;
          }
          if (null == placeLabel) {
            command += formatCoordinates(lat, lng);
          } else {
            // Braces in the label become brackets so it cannot close the braces around it.
            while (placeLabel.contains("{")) {
              placeLabel = placeLabel.replace("{", "[");
            }
            while (placeLabel.contains("}")) {
              placeLabel = placeLabel.replace("}", "]");
            }
            command += " {" + placeLabel + "}";
          }
        } else {
          return;
        }
      } else if (Intent.ACTION_SEND.equals(intent.getAction())
          && "vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd".equals(intent.getType())) {
        // ACTION_SEND with this app's own MIME type passes its text to the engine as it is.
        command = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (null == command) {
          return;
        }
      } else {
        return;
      }
      runExtCommand(command);
    } catch (final Exception e) {
      e.getLocalizedMessage();
    }
  }

  /**
   * Prompt the user to select an export file name.
   *
   * @param fileName
   */
  protected void exportFile(String fileName) {
    // The path is kept even when empty, but an empty one opens no picker.
    exportPath = fileName;
    if (0 == fileName.length()) {
      return;
    }
    try {
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      // Suggests the file's own name as the document title.
      intent.putExtra(Intent.EXTRA_TITLE, exportPath.substring(exportPath.lastIndexOf('/') + 1));
      startActivityForResult(intent, PICK_EXPORT_PATH_REQUEST);
    } catch (final Exception e) {
      Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Lock screen orientation to the current one or restore the saved one.
   *
   * @param restore
   *          true to restore the saved orientation, false to lock to the current one
   */
  public void toggleOrientationLock(boolean restore) {
    // true restores the saved orientation; false saves the current request and locks to the
    // current orientation. At rotation 180 or 270 the reverse variant is used, so a landscape
    // screen at 270 locks to REVERSE_LANDSCAPE.
    if (restore) {
      setRequestedOrientation(savedOrientation);
    } else {
      savedOrientation = getRequestedOrientation();
      final Display display = getWindowManager().getDefaultDisplay();
      final DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      final int orientation = dm.widthPixels > dm.heightPixels ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      switch (display.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_90:
          setRequestedOrientation(orientation);
          break;
        case Surface.ROTATION_180:
        case Surface.ROTATION_270:
          setRequestedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
      }
    }
  }

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// Any network type other than 0 counts as available.
		return NetworkHelper.getNetworkType(cm) != 0;
	}
	
	public void cancelNotification(int id) {
		NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
		
		if (nm != null)
			nm.cancel(id);
	}

	protected byte[] readUriBytes(Uri uri) {
		// Returns all bytes behind the URI, or null after a toast when reading fails.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			// Read to the end: available() can be short of the whole file, e.g. from a document
			// provider.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int dataSize;
			while ((dataSize = in.read(chunk)) >= 0)
				buf.write(chunk, 0, dataSize);
			in.close();
			
			return buf.toByteArray();
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			
			return null;
		} 
	}

	// The billing flow disables input while it runs; the wait spinner shows meanwhile.
	public void setInputEnabled(boolean enabled) {
		setProgressDialogVisible(!enabled);
	}

	/**
	 * Showing creates the dialog once and shows it only when it is not already up and the inline
	 * keyboard is not open; hiding dismisses it when it exists.
	 */
	protected void setProgressDialogVisible(boolean visible) {
		if (visible)
		{
			if (waitDialog == null) {
				waitDialog = new WaitDialog(this);
			}
						
			if (!dialogShowing && inputMode <= 0) {
				dialogShowing = true;				
				waitDialog.show();
			}			
		}
		else
		{
			if (waitDialog != null)
				waitDialog.dismiss();
		}
				
	}
	
	final private static int OPEN_FILE_REQUEST = 7845;
	private static String requiredExtension;
	
	protected void openFilePicker(String filter) {
		try {
			// The filter is kept in lower case and checked against the returned file name.
			requiredExtension = filter == null ? null : filter.toLowerCase(Locale.US);
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, OPEN_FILE_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	final private static int SPEECH_REQUEST_CODE = 49630;
	
	private static final int PICK_IMAGE_REQUEST = 49645;
	private static final int TAKE_PHOTO_REQUEST = 6220;
	private static final int EMAIL_REQUEST = 57761;
	private static final int BILLING_ACTIVITY_REQUEST = 28177;
	private static final int PICK_EXPORT_PATH_REQUEST = 7846;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Speech results go to the engine as speechrecognize OK followed by each match on its own
		// line, or an error word. A picked image waits for OpenGLReady, a failed photo clears
		// mediaFilePath, and an email return deletes the attachment.
		if (requestCode == SPEECH_REQUEST_CODE)
		{
			StringBuilder result = new StringBuilder();
			result.append("cgcmd speechrecognize ");
						
		    switch (resultCode)
		    {
		    	case RESULT_OK:
		    		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    		if (matches == null || matches.isEmpty()) {
		    			result.append("ERROR_NO_MATCH");
		    		}
		    		else {
		    			result.append("OK");
		    			for(int i=0; i<matches.size(); i++)
		    			{
		    				result.append("\n");
		    				result.append(matches.get(i));
		    			}
		    		}
		    		break;
		    	case RESULT_CANCELED:
		    	case RecognizerIntent.RESULT_NO_MATCH:
		    		result.append("ERROR_NO_MATCH");
		    		break;
		    	case RecognizerIntent.RESULT_AUDIO_ERROR:
		    		result.append("ERROR_AUDIO");
		    		break;
		    	case RecognizerIntent.RESULT_CLIENT_ERROR:
		    		result.append("ERROR_CLIENT");
		    		break;
		    	case RecognizerIntent.RESULT_NETWORK_ERROR:
		    		result.append("ERROR_NETWORK");
		    		break;
		    	case RecognizerIntent.RESULT_SERVER_ERROR:
		    		result.append("ERROR_SERVER");
		    		break;
		    }
		    
		    speechStartTime = 0;
		    	    
		    runExtCommand(result.toString());
		}
		else if (requestCode == PICK_IMAGE_REQUEST) {
			if (Activity.RESULT_OK == resultCode && data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null)
				{
					Toast.makeText(this, BuildFlags.isRussian() ? "Копирование медиа-файла..." : "Copying media-file...", Toast.LENGTH_SHORT).show();					
					pendingMediaUri = imageUri;
				}
			}			
		}
		else if (requestCode == TAKE_PHOTO_REQUEST) {
			if (Activity.RESULT_OK != resultCode || (mediaFilePath != null && !(new File(mediaFilePath).exists())))
				mediaFilePath = null;
		}
		else if (requestCode == EMAIL_REQUEST) {
			try {
				if (emailAttachment != null) {
					String fn = emailAttachment;				
					emailAttachment = null;				
					(new File(fn)).delete();
				}
			} catch (Exception e) {				
			}
		}
		else if (requestCode == OPEN_FILE_REQUEST) {
			if (Activity.RESULT_OK == resultCode) 
			{
				Uri currFileURI = data.getData();
				
				// The file name is the last segment of the URI path; with a filter, a name with
				// another extension shows a toast and is answered like a cancel, with *.
				String path = currFileURI.getPath();
				String routeFileName = path.substring(path.lastIndexOf('/')+1);
				
				byte[] buf = null;
				
				if (requiredExtension == null) {
					buf = readUriBytes(currFileURI);
					
					OnRoutesData(buf, buf!=null?buf.length:0, routeFileName);
					
					return;
				}
				
				if (routeFileName.toLowerCase(Locale.US).endsWith(requiredExtension))
				{
					buf = readUriBytes(currFileURI);
					
					OnRoutesData(buf, buf!=null?buf.length:0, routeFileName);
					
					return;
				}
				
				String ext = requiredExtension.toUpperCase(Locale.US);
				Toast.makeText(this, BuildFlags.isRussian() ?
				"Требуется файл с расширением "+ext:
				"File extension "+ext+" required", Toast.LENGTH_LONG).show();
			}
			
			OnRoutesData(null,0, "*");
		}
		else if (requestCode == BILLING_ACTIVITY_REQUEST) {
			if (activityResultHandler != null) {
				activityResultHandler.onActivityResult(this, resultCode, data);
			}
		}
		else if (requestCode == PICK_EXPORT_PATH_REQUEST) {
			if (Activity.RESULT_OK == resultCode) 
			{					
				InputStream in = null;
				OutputStream out = null;
				try {
					// Copy the exported file into the chosen document; temporary files are removed afterwards
					in = new FileInputStream(exportPath);
					Uri uri = data.getData();
					out = getContentResolver().openOutputStream(uri);
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
						out.write(buffer, 0, read);
					}
					
					in.close();
					in = null;
					
					out.close();
					out = null;
					// Only files under dataDir/Tmp, compared in lower case, are deleted after the
					// copy.
					if (exportPath.toLowerCase(Locale.US).startsWith((dataDir+"/Tmp/").toLowerCase(Locale.US))) {
						(new File(exportPath)).delete();
					}
				} catch (Exception e) {
					try {					
						if (out != null) out.close();
						if (in != null) in.close();
					}
					catch (Exception e2)
					{					
					}

					Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	private static int viewMode;
	private static boolean stopped= false;
	private static int eventCount= 0;
	private static boolean resumed= false;
	private float lastTouchX;
	private float lastTouchY;
	private float startTouchX;
	private float startTouchY;
	private float touchDistance;
	private int touchCount;
	private int pointerId= -1;


	@Override
	protected
	void onCreate(
		Bundle savedInstanceState
		)
	{String licenseKey= "";
		super.onCreate(savedInstanceState);

		uiHandler= null;
		// A failed library load shows an exit dialog and skips all setup.
		if(startupError!=null)
		{
			showError(startupError);
			return;
		}
		Locale locale= Locale.getDefault();
		Runtime.getRuntime().gc();
		if(savedOrientation>=0)
			setRequestedOrientation(savedOrientation);
		// One-time startup, repeated only after an exit path has set appExiting again.
		if(appExiting)
		{int[] varsInt= new int[2];
			{
				try
				{
					PackageInfo packageInfo= getPackageManager().getPackageInfo(getPackageName(),0);
					packVersion= NetworkHelper.getVersionCode(packageInfo);
					versionName= packageInfo.versionName;
				}
				catch(Exception e)
				{
					showMessage(e.getLocalizedMessage());
				}
			}
			SetAPIVesrion(Build.VERSION.SDK_INT);
			// data storage root
			if(BuildFlags.isActive())
			{
				try
				{
					// The app's external files folder, without a trailing separator, is the data
					// folder; its storage description goes to the engine.
					File extdir= getExternalFilesDir(null);
					if(extdir==null)
						dataDir= null;
					else
					{
						dataDir= extdir.getAbsolutePath();
						if(dataDir.endsWith(File.separator))
							dataDir= dataDir.substring(0,dataDir.length()-1);
					}
				}
				catch(Exception e)
				{
					dataDir= null;
				}
			}
			if(dataDir!=null)
			{
				OnSetMapPathes(StorageHelper.describeStorage(this,dataDir));
			}
			else
			{
				// Fallback folder when the app folder is unavailable; having none shows an error
				// and exits.
				dataDir= WifiHelper.getStorageAppDir();
				if(dataDir==null)
				{
					showError(getString(net.galrevik.geonet.R.string.sdcard_error));
					return;
				}
			}
			{
				// silence mode control
				String szFileName= dataDir+"/.silencer";
				File silencerFile= new File(szFileName);
				if(silencerFile.exists())
				{
					try(BufferedReader br= new BufferedReader(new FileReader(szFileName)))
					{
						String line= br.readLine();
						if(line!=null)
							silenceMillis= Integer.parseInt(line,10);
						br.close();
					}
					catch(Exception e)
					{
					}
					// A first line outside 1..5000 becomes 300; if it cannot be read, the previous
					// silenceMillis is kept and checked the same way.
					if(silenceMillis<=0||silenceMillis>5000)
						silenceMillis= 300;
				}
			}
			loadVersionInfo(varsInt);
			// transfer files to new folder
			if(varsInt[0]!=packVersion&&varsInt[0]==0)
			{		try
				{
					// Migration runs only when filepack.ver was missing. It copies data from an
					// older folder named after the app at the first storage root, unless that is
					// the data folder itself or carries a __notinuse__ marker.
					String[] rootStrArray= StorageHelper.getExternalStorageRoots(this);
					if(rootStrArray==null||rootStrArray.length<1)
					{
						// no SD cards
						showError(getString(net.galrevik.geonet.R.string.sdcard_error));
						return;
					}
					// normalize mapdir path
					String dir= rootStrArray[0];
					if(dir.length()>1)
					{
						// The root is wrapped in separators and doubled ones collapsed, so root
						// storage/0 gives /storage/0/, and the old folder is that plus the app
						// name.
						dir= File.separator+dir+File.separator;
					}
					dir= dir.replaceAll(File.separator+File.separator,File.separator);
					String sPath= dir+getResources().getString(net.galrevik.geonet.R.string.app_name);
					File marker= new File(sPath+"/__notinuse__");
					if(!dataDir.equals(sPath)&&new File(sPath).exists()&&!marker.exists())
					{String newSubmapsDir;
						{
							newSubmapsDir= dataDir+"/CGMaps/";
						}
						String oldPkg= "/android/data/"+getPackageName().toLowerCase(Locale.US);
						String oldSubmapsFolder= null;
						// create new settings.ini with new maps paths
						{
							String oldPath= sPath+"/settings.ini";
							String newPath= dataDir+"/settings.ini";
							String submapsLine;
							if(new File(oldPath).exists()&&!new File(newPath).exists())
							{
								try(BufferedReader reader= StorageHelper.openUtf16Reader(oldPath);
									BufferedWriter writer= StorageHelper.openUtf16Writer(newPath))
								{
									while ((submapsLine=reader.readLine())!=null)
									{
										// Each line is copied, except that CRC32 is set to 1 and
										// map folders that do not already point into this package
										// are redirected to the new folders.
										if(submapsLine.startsWith("CRC32="))
											writer.write("CRC32=1");
										else if(submapsLine.startsWith("subset_mapsdir_web=")&&
											!submapsLine.toLowerCase(Locale.US).contains(oldPkg))
											writer.write("subset_mapsdir_web="+dataDir+"/CGMaps/");
										else if(submapsLine.startsWith("subset_mapsdir=")&&
											!submapsLine.toLowerCase(Locale.US).contains(oldPkg))
										{
											oldSubmapsFolder= submapsLine.substring(15);
											int i= mapDirs!=null? mapDirs.length: 0;
											// Scans mapDirs from last to first and takes the first
											// match; with no match newSubmapsDir stays
											// dataDir+"/CGMaps/".
											while(i-->0)
											{
												if(oldSubmapsFolder.startsWith(mapDirs[i]))
												{newSubmapsDir= mapDirs[i]+ "Android/data/"+getPackageName().toLowerCase(Locale.US)+"/files/CGMaps";
													break;
												}
											}
											writer.write("subset_mapsdir="+newSubmapsDir);
										}
										else
											writer.write(submapsLine);
										writer.write("\r\n");
									}
									writer.flush();
									writer.close();
									reader.close();
								}
								catch(Exception e)
								{
									appendLog("cannot transfer settings.ini: "+e.getLocalizedMessage(),true);
								}
							}
						}
						// copy files to device folder
						boolean bMoved= true;
						File oldFolder= new File(sPath);
						String fileNames[]= oldFolder.list();
						if(fileNames!=null)
						{
							String name= File.separator;
							for(int i= fileNames.length; i-->0;)
							{String szExt= name+fileNames[i];
								// Only these files and license.* files are copied, and only when
								// the data folder lacks them.
								if(fileNames[i].equalsIgnoreCase("MapsLic.bin")
										||fileNames[i].equalsIgnoreCase("filepack.ver")
										||fileNames[i].equalsIgnoreCase("PersSettings.dat")
										||fileNames[i].equalsIgnoreCase("CGProfile.bkm")
										||fileNames[i].equalsIgnoreCase("DictPOI.bxml")
										||fileNames[i].equalsIgnoreCase("ral.bin")
										||fileNames[i].equalsIgnoreCase("QM.dat")
										||fileNames[i].equalsIgnoreCase("roadcomp.dat")
										||fileNames[i].toLowerCase(Locale.US).startsWith("license."))
								{
									if(!new File(dataDir+szExt).exists()
									&&!copyFile(sPath+szExt,dataDir+name,fileNames[i]))
									{
										appendLog("cannot transfer "+fileNames[i],true);
										bMoved= false;
										continue;
									}
								}
							}
						}
						// transfer dirs: Routes, jams, tracks, CGMaps
						copyDirectory(sPath+"/Routes",dataDir+"/Routes",null);
						copyDirectory(sPath+"/jams",dataDir+"/jams",null);
						copyDirectory(sPath+"/tracks",dataDir+"/tracks",null);
						String extList[]= {".cgnet",".bkm"};
						if(oldSubmapsFolder!=null)
						{
							{
								if(!oldSubmapsFolder.endsWith(File.separator))
									oldSubmapsFolder+= File.separator;
							}
							copyDirectory(oldSubmapsFolder,newSubmapsDir,extList);
						}
						if(oldSubmapsFolder==null||!oldSubmapsFolder.equalsIgnoreCase(sPath+"/CGMaps/"))
							copyDirectory(sPath+"/CGMaps",dataDir+"/CGMaps/",extList);
						// The marker is written only when every listed file arrived, so a failed
						// migration runs again on the next start.
						if(bMoved)
						{
							try
							{
								if(!marker.createNewFile())
									appendLog("cannot create __notinuse__: already exists",true);
							}
							catch(Exception e)
							{
								appendLog("cannot create __notinuse__: "+e.getLocalizedMessage(),true);
							}
						}
					}
				}
				catch(Exception e)
				{
					appendLog("transfer failure: "+e.getLocalizedMessage(),true);
				}
			}
			// read device id
			TelephonyManager telephonyManager= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			// bRedoLang becomes true when the id kind changed and must be stored.
			boolean bRedoLang= readDeviceIds(telephonyManager,varsInt);
			if(deviceId==null)
			{
				// A pending phone-state request means the restart will come from the permission
				// result, so no error is shown.
				if (!hasPermissionFlag(2))
				{
					String sError= getString(net.galrevik.geonet.R.string.deviceid_error);
					if(BuildFlags.isLegacy()&&!BuildFlags.isBeforeQ())
					{sError=
					(BuildFlags.isRussian()?
						"После перезагрузки устройства невозможно определить MAC-адрес.\n"+
						"Необходимо хотя бы один раз включить Wi-Fi!\n"+
						"\n"+
						"MAC-address is not found. Switch on Wi-Fi please!":
						"MAC-address is not found. Switch on Wi-Fi please!");
					}
					showError(sError);
				}
				return;
			}
			// read licence key
			String sId= null;
			try
			{
				// The licence file is license. plus 8 hex digits of GetLicFileExt for the first id
				// part: a result of 255 gives license.000000FF.
				StringBuilder szFileName= new StringBuilder(dataDir);
				int iPos= deviceId.indexOf('|');
				if (iPos > 0)
					szFileName.append(String.format(Locale.US,"/license.%08X",
						GetLicFileExt(deviceId.substring(0,iPos))));
				else
					szFileName.append(String.format(Locale.US,"/license.%08X",GetLicFileExt(deviceId)));
				BufferedReader br= new BufferedReader(new FileReader(szFileName.toString()));
				// Accepted format: a fixed header line, the id with dashes removed, and at least
				// one more line; anything else leaves sId null.
				String s= br.readLine();
				if (s!=null)
				{
					if(s.compareTo("MIT City Guide")==0)
					{
						sId= br.readLine();
						if(sId!=null)
						{
							sId= sId.replaceAll("-","");
							if(br.readLine()==null)
								sId= null;
						}
					}
				}
				br.close();
			}
			catch(Exception e)
			{
			}
			BufferedReader settingsReader;
			try
			{
				// The LicenceKey value from settings.ini, dashes removed, is compared with the
				// licence file's id, ignoring case.
				settingsReader= StorageHelper.openUtf16Reader(dataDir+"/settings.ini");
			}
			catch(Exception e)
			{
				settingsReader= null;
				licenseKey= null;
			}
			if(settingsReader!=null)
			{
				try
				{
					String s;
					while((s=settingsReader.readLine())!=null)
					{
						if(s.startsWith("LicenceKey="))
						{
							licenseKey= s.substring(11).replaceAll("-","");
							break;
						}
					}
					settingsReader.close();
				}
				catch(Exception e)
				{
				}
			}
			// On a mismatch the engine is asked to update the device id, with the current second.
			if(sId==null||licenseKey==null
				||sId.compareToIgnoreCase(licenseKey)!=0)
			{
				OnReapplicate("~upddeviceid",(int)(System.currentTimeMillis()/1000),1);
				if(licenseKey!=null&&licenseKey.length()>0)
					licenceType= licenseKey.toLowerCase(Locale.US).startsWith("tmp")? 1: 2;
			}
			// set screen DPI
			DisplayMetrics metrics= new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Pixels per millimetre from the smaller dpi axis; a value outside 60..1024 falls back
			// to densityDpi, then to 160. An xdpi of 401.2 gives about 15.8.
			dpiScale= metrics.xdpi<metrics.ydpi? metrics.xdpi: metrics.ydpi;
			if(dpiScale<60||dpiScale>1024)
			{
				dpiScale= metrics.densityDpi;
				if(dpiScale<60||dpiScale>1024)
					dpiScale= 160;
			}
			dpiScale= dpiScale/25.4f;
			OnSetSystemLanguage(locale.getLanguage());

			// A version change re-extracts the bundled files and makes the version file be
			// rewritten.
			if(varsInt[0]!=packVersion)
			{
				if(!prepareAssets())
				{
					showError(getString(net.galrevik.geonet.R.string.sdcard_error));
					return;
				}
				bRedoLang= true;
			}

			if(bRedoLang)
				writePackVersion(varsInt[1]);

			initMap();

			checkSpeechRecognizer();

			handleIntentExtras(getIntent());
			handleIntent(getIntent());

			if(BuildFlags.isReady())
			{try
				{
					// The billing log is used only when log/billing.txt already exists; the read
					// attempt checks that.
					String path= dataDir+"/log/";
					BufferedReader br= new BufferedReader(new FileReader(path+"billing.txt"));
					br.close();
					billingLogPath= path+"billing.txt";
					logBilling("========== CG started ==========");
				}
				catch(Exception e)
				{
					billingLogPath= null;
				}
			}

			// open log
			try
			{
				String path= dataDir+"/log/";
				BufferedReader br= new BufferedReader(new FileReader(path+"sound.txt"));
				br.close();
				debugLogPath= path+"sound.txt";
				File file= new File(debugLogPath);
				// A sound log of more than 51200 bytes is deleted and recreated empty.
				if(file.length()>51200)
				{
					if(file.delete())
						new FileWriter(debugLogPath,true).close();
				}
				appendDebugLog("========== CG started ==========");
			}
			catch(Exception e)
			{
				debugLogPath= null;
			}
			try
			{
				String path= dataDir+"/log/";
				BufferedReader br= new BufferedReader(new FileReader(path+"extcmd.txt"));
				br.close();
				extCmdLogPath= path+"extcmd.txt";
				File file= new File(extCmdLogPath);
				if(file.length()>51200)
				{
					if(file.delete())
						new FileWriter(extCmdLogPath,true).close();
				}
				appendTraceLog("========== CG started ==========");
			}
			catch(Exception e)
			{
				extCmdLogPath= null;
			}
			// notification
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				try
				{
					// Channel for the Running notification, with the same id string
					// showRunningNotification uses.
					NotificationChannel chn = new NotificationChannel(
						getPackageName() + ".channel_id",
						getResources().getString(net.galrevik.geonet.R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT);
					chn.setDescription(getResources().getString(net.galrevik.geonet.R.string.app_name)+" notifications");
					NotificationManager notifMan= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					if(notifMan!=null)
						notifMan.createNotificationChannel(chn);
				}
				catch(Exception e)
				{
					e.getLocalizedMessage();
				}
			}
			showRunningNotification();
			// GPS log file
			try
			{File gpsFile= new File(dataDir+"/log/gps.txt");
				// gps.txt is appended while under 51200 bytes and truncated otherwise.
				if(gpsFile.exists())
					logWriter= new FileWriter(dataDir+"/log/gps.txt",gpsFile.length()<51200);
			}
			catch(Exception e)
			{
				logWriter= null;
			}
			// run GPS service
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				locationEnabled= true;
			}
			// init complete
			appExiting= false;
		}

		// From here on everything runs in every onCreate.
		firstFix= true;
		{
requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Status bar height, 0 when the system resource is missing.
			int statusBarId= getResources().getIdentifier("status_bar_height","dimen","android");
			ScreenHelper.setStatusBarHeight(this,statusBarId>0? getResources().getDimensionPixelSize(statusBarId): 0);
		}
		surfaceWidth= surfaceHeight= 0;
		// A fresh surface view per activity; the surface size stays 0 until it reports one.
		mapView= new GestureSurface(this);
		setContentView(mapView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// keep screen on
		mapView.setKeepScreenOn(true);
		// buffer
		if(paintBuffer!=null)
		{
			if(bitmapWidth>0&&bitmapHeight>0)
			{
				bitmap= Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565);
				bitmap.setPixels(paintBuffer,0,bitmapWidth,0,0,bitmapWidth,bitmapHeight);
			}
		}
		// init AccelerometerListener
		if(!new File(dataDir+"/.nocompass").exists())
			compassListener= new AccelerometerListener();
		// battery level
		if(batteryReceiver==null)
		{
IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryReceiver= new BroadcastReceiver()
			{@Override
				public
				void onReceive(
					Context context,
					Intent intent
					)
				{int level= intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
					// Level in percent: 45 of scale 50 is 90. Charging or full is sent as 1 with
					// message 1409.
					int scale= intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
					if(level<0||scale<0)
						level= -1;
					else
						level= 100*level/scale;
					if(level>=0)
					{int status= intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
						OnNativeSystemMessage(1409,level,
							(status==BatteryManager.BATTERY_STATUS_CHARGING||status==BatteryManager.BATTERY_STATUS_FULL)? 1: 0,0,0,0,0,0,0);
					}
				}
			};
			registerReceiver(batteryReceiver,filter);
		}
		// start service
		if(locationEnabled)
		{
			// When the GPS service cannot start, the service path is switched off for this
			// process.
			if(!PlatformHelper.startGpsService(this,gpsServiceConnection))
				locationEnabled= false;
		}
		OnNativeSystemMessage(0x1139,2,0,0,0,0,0,0,0);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	protected
	void onDestroy()
	{super.onDestroy();
		// Releases the recognizer, audio focus, billing connection and battery receiver on every
		// destroy; the rest is torn down only when the engine has exited and the activity is
		// finishing, ending with System.exit.
		if(speechRecognizer!=null)
		{
			speechRecognizer.destroy();
			speechRecognizer= null;
		}
		PlatformHelper.abandonAudioFocus();
		if(BuildFlags.hasBilling())
		{
			if (activityResultHandler!=null)
			{
				activityResultHandler.disconnect();
				activityResultHandler= null;
			}
		}
		if(batteryReceiver!=null)
		{
			try
			{
				unregisterReceiver(batteryReceiver);
			}
			catch(Exception e)
			{
			}
			batteryReceiver= null;
		}
		// Full teardown only when the activity is really finishing and commandState is CMD_EXIT;
		// otherwise the statics survive for the next onCreate.
		if (commandState==CMD_EXIT&&isFinishing())
		{
			// stop HTTP service thread
			if(backgroundExecutor!=null)
			{
				backgroundExecutor.shutdown();
				try
				{
					if(!backgroundExecutor.awaitTermination(5,TimeUnit.SECONDS))
					{
						backgroundExecutor.shutdownNow();
						if(!backgroundExecutor.awaitTermination(5,TimeUnit.SECONDS))
							Toast.makeText(this,"HTTP threads pool not terminated!",Toast.LENGTH_LONG).show();
					}
				}
				catch(InterruptedException ex)
				{
				}
			}
			if(logWriter!=null)
			{
				try
				{
					logWriter.close();
				}
				catch(Exception e)
				{
				}
			}
			if (playlistPlayer!=null)
			{
				playlistPlayer.release();
				playlistPlayer= null;
			}
			if (mediaPlayer!=null)
			{
				mediaPlayer.release();
				mediaPlayer= null;
			}
			stopRecording();
			appExiting= true;
			System.exit(0);
		}
	}

    private static boolean resetText;
    private float scaleDown1;
    private float translateUp1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the inline keyboard is open, keys go to onKeyUp only. Volume keys change the music
        // volume, Back sends 272 with 27 once per press, menu, search and d-pad keys send 272 with
        // their code, and printing keys send their character.
        if (inputMode > 0) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                changeVolume(1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                changeVolume(-1);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    OnNativeSystemMessage(272, 27, 0, 0, 0, 0, 0, 0, 0);
                    vibrate(15 * 4);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                OnNativeSystemMessage(272, keyCode, 0, 0, 0, 0, 0, 0, 0);
                if (event.getRepeatCount() == 0)
                    vibrate(15 * 4);
                return true;
        }
        KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
        int pressedChar = 0;
        if (keyMap.isPrintingKey(keyCode))
            pressedChar = keyMap.get(keyCode, event.getMetaState());
        if (pressedChar != 0)
            OnNativeSystemMessage(272, pressedChar, 0, 0, 0, 0, 0, 0, 0);
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        // Several characters delivered in one event go one by one as message 274 while the inline
        // keyboard is open.
        String chars = event.getCharacters();
        if ((inputMode > 0) && (chars != null) && (chars.length() != 0)) {
            int i = 0;
            while (i < chars.length()) {
                OnNativeSystemMessage(274, chars.charAt(i), 0, 0, 0, 0, 0, 0, 0);
                i++;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With the inline keyboard open: Enter sends 272 with 13, Delete or Back 274 with 8, other
        // keys their character with 274, and a key with no character is swallowed. Otherwise every
        // key but volume sends 273 with its code.
        if (inputMode > 0) {
            int pressedChar;
            int eventType = 274;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                eventType = 272;
                pressedChar = 13;
            } else {
                if ((keyCode == KeyEvent.KEYCODE_DEL) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                    pressedChar = 8;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    pressedChar = 13;
                } else {
                    pressedChar = event.getUnicodeChar();
                }
                if (pressedChar == 0)
                    return true;
            }
            OnNativeSystemMessage(eventType, pressedChar, 0, 0, 0, 0, 0, 0, 0);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        OnNativeSystemMessage(273, keyCode, 0, 0, 0, 0, 0, 0, 0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        OnNativeSystemMessage(1425, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        // A GalleryResult extra goes to the engine as a mediafile command; any other intent is
        // read as a map link or command.
        super.onNewIntent(intent);
        handleIntentExtras(intent);
        String galleryResult = intent.getStringExtra("GalleryResult");
        if (galleryResult != null) {
            runExtCommand("cgcmd mediafile " + galleryResult);
        } else {
            handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        // Drops the keyboard listener and closes the text dialog; onResume adds the listener
        // again.
        super.onPause();
        OnNativeSystemMessage(1427, 1000, 0, 0, 0, 0, 0, 0, 0);
        if (layoutListener != null) {
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if (textInputDialog != null) textInputDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perm, int[] grantResults) {
        // Permission answers by request code. Camera and microphone retry their action when
        // granted, location switches tracking on or off, and a phone-state grant restarts the
        // activity so onCreate runs its startup again.
        String message = null;
        switch (requestCode) {
            case 8:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    takePhoto();
                    return;
                } else {
                    message = (BuildFlags.isRussian()) ? "Камера запрещена к использованию\n\nCamera is not permitted" : "Camera is not permitted";
                }
                break;
            case 64:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    message = (BuildFlags.isRussian()) ? "Разрешение получено, требуется перезапуск программы\n\nPermission accepted, restart program please" : "Permission accepted, restart program please";
                } else {
                    // отказался использовать данные
                    return;
                }
                break;
            case 2:
                clearPermissionFlag(2);
                // A refused phone-state permission exits, as no device id can be made.
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    showError((BuildFlags.isRussian()) ? "Для идентификации устройства требуется разрешение на доступ к телефону!\n\nPhone state permission required!" : "Phone state permission required!");
                    return;
                }
                try {
                    final Intent target = getIntent();
                    finish();
                    startActivity(target);
                    return;
                } catch (Exception ex) {
                    message = ex.getLocalizedMessage();
                }
                break;
            case 16:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    checkNetworkState();
                else
                    OnSetNetworkState(NetworkHelper.getNetworkType(null));
                clearPermissionFlag(16);
                return;
            case 4:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRecording(pendingAudioMode);
                    return;
                } else {
                    pendingAudioMode = 0;
                    message = (BuildFlags.isRussian()) ? "Микрофон запрещен к использованию\n\nMicrophone is not permitted" : "Microphone is not permitted";
                }
                break;
            case 1:
                gpsRequested = false;
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showBackgroundLocationHint(true);
                    switchLocation(true);
                    return;
                } else {
                    switchLocation(false);
                    gpsTimestamp = 0;
                    message = (BuildFlags.isRussian()) ? "GPS запрещен к использованию\n\nGPS is not permitted" : "GPS is not permitted";
                }
                break;
            case 65:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSpeechRecognition();
                    return;
                } else {
                    runExtCommand("cgcmd speechrecognize OK");
                    message = (BuildFlags.isRussian()) ? "Микрофон запрещен к использованию\n\nMicrophone is not permitted" : "Microphone is not permitted";
                }
                break;
            default:
                return;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Only after a completed startup: adds the keyboard listener, restores GPS, prepares the
        // engine and command threads, reports the network state and refreshes bufferSize.
        super.onResume();
        if (!appExiting && (startupError == null)) {
            if (layoutListener == null) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (inputMode == 0)
                            return;
                        if ((inputMode >= 0) || (textInputDialog != null)) {
                            Window window = getWindow();
                            int dy;
                            if (window == null) {
                                dy = textInputDialog.keyboardHelper.getKeyboardTop();
                            } else {
                                Rect rect = new Rect();
                                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                                dy = rect.bottom;
                            }
                            // The keyboard counts as open when the visible area ends at least 10
                            // px above the surface bottom: with a 1920 surface, an area ending at
                            // 1200 qualifies, one ending at 1915 does not.
                            if ((dy > 0) && (dy <= surfaceHeight - 10)) {
                                keyboardTop = dy;
                                requestReapply();
                                return;
                            }
                            resetSystemState();
                        }
                    }
                };
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
            switchLocation(gpsTimestamp != 0);
            startInitThread();
            initCommandHandler();
            OnNativeSystemMessage(1427, 30, 0, 0, 0, 0, 0, 0, 0);
            OnNativeSystemMessage(832, 0, 0, 0, 0, 0, 0, 0, 0);
            checkNetworkState();
            bufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From CMD_NONE it posts the task anew with CMD_SETUP; from CMD_RESET a task still posted
        // picks up CMD_SETUP when it runs.
        if (paintHandler != null) {
            switch (commandState) {
                case CMD_RESET:
                    commandState = CMD_SETUP;
                    break;
                case CMD_NONE:
                    commandState = CMD_SETUP;
                    paintHandler.post(paintTask);
                    break;
            }
        }
        if (pollInterval > 0) resumeTracking();
        if (licenceType != 0) {
            String dat = ((BuildFlags.isRussian()) ? "Внимание! Будет переактивирована лицензия программы" : "Program license will be reactivated!");
            dat += ((licenceType == 2) ? "\r\n\r\n" + ((BuildFlags.isRussian()) ? "Потребуется подтвердить номер лицензии" : "License Number confirmation required") : "" );
            licenceType = 0;
            showMessage(dat);
        }
        if (dialogShowing) {
            dialogShowing = false;
            setProgressDialogVisible(true);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen sets CMD_RESET during setup and CMD_NONE otherwise, so onStart can
        // resume. On exit it also calls ReleaseCommand, unregisters the battery receiver and
        // finishes.
        super.onStop();
        stopTracking();
        if (commandState != CMD_EXIT)
            commandState = (commandState == CMD_SETUP) ? CMD_RESET : CMD_NONE;
        ReleaseNativePaint();
        if (commandState == CMD_EXIT)
            ReleaseCommand();
        OnNativeSystemMessage(1425, 0, 0, 0, 0, 0, 0, 0, 0);
        if (commandState == CMD_EXIT) {
            if (batteryReceiver != null) {
                try {
                    unregisterReceiver(batteryReceiver);
                } catch (java.lang.Exception ignored) {
                }
                batteryReceiver = null;
            }
            cancelNotifications();
            appExiting = true;
            finish();
        } else {
            System.gc();
        }
    }

    protected void importMedia(Uri uri) {
        // Copies the picked image into the data folder under its original file name, reading up to
        // 4 MiB plus 16 bytes per read, and sends the copy prefixed with '*'. When copying fails,
        // the original MediaStore path is sent without '*'.
        String mediaPath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver cr = getContentResolver();
        FileOutputStream fos;
        InputStream is;
        if (uri != null) {
            Cursor cursor = cr.query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cIndex = cursor.getColumnIndex(projection[0]);
                    if (cIndex >= 0) {
                        mediaPath = cursor.getString(cIndex);
                    }
                }
                cursor.close();
                if (mediaPath != null) {
                    try {
                        String name = mediaPath.substring(mediaPath.lastIndexOf('/'));
                        is = cr.openInputStream(uri);
                        fos = new FileOutputStream(dataDir + name, false);
                        int k = is.available();
                        if (k > 4 * 1024 * 1024)
                            k = 4 * 1024 * 1024;
                        byte buffer[] = new byte[k + 16];
                        while (true) {
                            k = is.read(buffer, 0, buffer.length);
                            if (k < 0)
                                break;
                            fos.write(buffer, 0, k);
                        }
                        fos.close();
                        is.close();
                        mediaPath = '*' + dataDir + name;
                    } catch (java.lang.Exception ex) {
                        Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        if (mediaPath != null) runExtCommand("cgcmd mediafile " + mediaPath);
    }

    // "3DSecure": the bank's page of a payment opens in the browser.
    void open3DSecurePage(String text) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
    }

    // "Payment": shows the text; the button the user presses goes back for the session:
    // DialogInterface.BUTTON_POSITIVE (-1) for the decision, BUTTON_NEGATIVE (-2, as a malformed
    // request answers) to cancel.
    void showPaymentDialog(String txt, String decision, String session) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnSetToken(192, which, session);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(txt);
        builder.setPositiveButton(decision, listener);
        builder.setNegativeButton(BuildFlags.isRussian() ? "Отмена" : "Cancel", listener);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Near-invisible dialog, alpha 0.01 and moved down 1000 px, that holds keyboard focus and
     * relays edits to the engine. show also shows the helper dialog and sends 807 with 1; dismiss
     * hides the keyboard and both dialogs.
     */
    private class TextInputDialog extends Dialog {
        KeyboardHeighterDialog keyboardHelper;
        final InputEditText editText;

        TextInputDialog(Context context, String source, int caretPos) {
            super(context);
            keyboardHelper = new KeyboardHeighterDialog(context);
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.setCanceledOnTouchOutside(false);
            super.setCancelable(false);
            super.setTitle(null);
            editText = new InputEditText(context);
            setContentView(editText);
            setInputText(source, caretPos);

            Window window = getWindow();
            if (window == null)
                return;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // настройка окна
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // скрытие панели
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 0.01f;
            params.y = -1000;
            window.setAttributes(params);
            // после появления окна сразу скрываем панель ввода
            editText.animate().alpha(0).setDuration(0);
        }

        void setSelection(int newPos) {
            // Sets cursorPosition before moving the caret.
            cursorPosition = newPos;
            editText.setSelection(cursorPosition);
        }

        void setInputText(String src, final int caretPos) {
            // cursorPosition is -1 during setText so the watcher skips the change; the pending
            // queues are cleared because the field now holds the engine's text.
            cursorPosition = -1;
            editText.setText(src, TextView.BufferType.EDITABLE);
            cursorPosition = caretPos;
            editText.setSelection(cursorPosition);
            clearPending();
        }

        @Override
        public void dismiss() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            if (keyboardHelper != null) keyboardHelper.dismiss();
            super.dismiss();
        }

        // касания выше клавиатуры передаются карте
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Touches are replayed to the map with raw screen coordinates; with keyboardTop below
            // 0 every touch goes to the map.
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            if ((keyboardTop >= 0) && (rawY >= keyboardTop))
                return super.dispatchTouchEvent(event);
            final MotionEvent mappedEvent = MotionEvent.obtain(event);
            mappedEvent.setLocation(rawX, rawY);
            mapView.dispatchTouchEvent(mappedEvent);
            return false;
        }

        @Override
        public void show() {
            if (keyboardHelper != null) keyboardHelper.show();
            super.show();
            CityGuide.OnNativeSystemMessage(807, 1, 0, 0, 0, 0, 0, 0, 0);
            editText.requestFocus();
        }
    }

    private class InputEditText extends EditText {
        String previousText;

        public InputEditText(Context context) {
            super(context);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

            // изменения текста передаются посимвольно: сначала удаления, затем вставки
            addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Previous abc, new axc: common prefix 1 and suffix 1, so b is deleted,
                    // posting ac with cursor 1 and key 8, then x is inserted, posting axc with
                    // cursor 2 and key x.
                    if (cursorPosition < 0)
                        return;
                    currentText = s.toString();
                    if (currentText.equals(previousText))
                        return;
                    char cEdited;
                    int m = currentText.length();
                    int n = previousText.length();
                    int k = (m < n) ? m : n;
                    int i = 0;
                    CharSequence previous = previousText.subSequence(0, n);
                    while (i < k && (s.charAt(i) == previous.charAt(i)))
                        i++;
                    while ((m > i) && (n > i) && (s.charAt(m - 1) == previous.charAt(n - 1))) {
                        m--;
                        n--;
                    }
                    String text = previousText;
                    while (n > i) {
                        text = text.substring(0, n - 1) + text.substring(n);
                        n--;
                        postInputEvent(text, n, 8);
                    }
                    cursorPosition = m;
                    while (i < m) {
                        cEdited = s.charAt(i);
                        text = text.substring(0, i) + cEdited + text.substring(i);
                        postInputEvent(text, ++i, cEdited);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Enter sends 272 with 13 and closes the dialog with the local text and queues
                    // cleared.
                    OnNativeSystemMessage(272, 13, 0, 0, 0, 0, 0, 0, 0);
                    currentText = "";
                    cursorPosition = 0;
                    clearPending();
                    if (textInputDialog != null)
                        textInputDialog.dismiss();
                    return true;
                }
            });
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back closes the dialog but returns false, so the keyboard still handles the key.
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return false;
            if (textInputDialog != null)
                textInputDialog.dismiss();
            return false;
        }
    }


    /**
     * Cancelable spinner dialog; keys pressed while it is up are forwarded to the newest activity.
     */
    private class WaitDialog extends Dialog {
        ProgressBar spinner;

        WaitDialog(Context context) {
            super(context);
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.setCanceledOnTouchOutside(true);
            super.setCancelable(true);
            super.setTitle(null);
            setContentView(getLayoutInflater().inflate(R.layout.waitspinner, null));

            Window window = getWindow();
            if (window == null)
                return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER);
            spinner = (ProgressBar) findViewById(R.id.progresser);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            instance.dispatchKeyEvent(event);
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            instance.dispatchKeyEvent(event);
            return false;
        }

        @Override
        protected void onStop() {
            dialogShowing = false;
            super.onStop();
        }

    }

	// ==== Gesture tracking ====
	private float centerX;
	private float centerY;
	private float spanCurrent;
	private float angleCurrent;
	private float lastCenterX;
	private float lastCenterY;
	private float spanLast;
	private float angleLast;
	private int state;
	private long spanSlop;
	private long touchSlopSquared;
	private float startCenterX;
	private float startCenterY;
	private float startSpan;
	private int screenOrient = -1;

	/**
	 * mode bits: 1 network fix, 2 and 4 set for both providers, 8 speed, 16 bearing, 256 altitude;
	 * reportGpsFix and logLocationFix read them.
	 */
	private class GpsListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location newLocation)
		{
			if (newLocation == null)
				return;

			int mode = 7;
			final long curTime = System.currentTimeMillis();
			if (newLocation.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
			{
				// Ignore network locations once a GPS fix has been received
				if (lastFixTime != 0)
					return;
			}
			else
			{
				lastFixTime = curTime;
				mode = 6;
			}

			float speed = 0.0f;
			if (newLocation.hasSpeed())
			{
				speed = newLocation.getSpeed();
				mode |= 8;
			}
			float bearing = 0.0f;
			if (newLocation.hasBearing())
			{
				bearing = newLocation.getBearing();
				mode |= 16;
			}
			int accuracy = 0;
			if (newLocation.hasAccuracy())
			{
				// Reported accuracy in metres times 0.15, clamped to 1..50: 20 m gives 3; with no
				// accuracy it stays 0.
				accuracy = (int) (newLocation.getAccuracy() * 0.15);
				if (accuracy <= 0)
					accuracy = 1;
				if (accuracy > 50)
					accuracy = 50;
			}

			lastLocation = newLocation;
			final double latitude = newLocation.getLatitude();
			final double longitude = newLocation.getLongitude();
			int altitude = -1000;
			if (newLocation.hasAltitude())
			{
				altitude = (int) newLocation.getAltitude();
				mode |= 256;
			}
			reportGpsFix(latitude, longitude, bearing, speed, newLocation.getTime(), accuracy, altitude, mode);
			if (firstFix)
			{
				firstFix = false;
				reportGpsFix(latitude, longitude, bearing, speed, newLocation.getTime(), accuracy, altitude, mode);
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		
	}

	
	/**
	 * Surface for the engine's output, where touches are turned into tap, pan, scale and rotate
	 * messages.
	 */
	public class GestureSurface extends SurfaceView implements SurfaceHolder.Callback
	{
		private SurfaceHolder curHolder = null;

		public GestureSurface(Context context)
		{
			super(context);
			this.getHolder().addCallback(this);

			int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			touchSlopSquared = touchSlop * touchSlop; // Used for comparing distance squared to avoid a sqrt.
			spanSlop = touchSlop * 2;
		}

		private void setHolder(SurfaceHolder p_holder)
		{
			// Until the first frame, the surface is passed to the engine and nativeReady follows
			// it; afterwards the holder is only kept for redraw.
			curHolder = p_holder;
			if (autoStart)
				if (p_holder != null)
				{
					OnSetNativeWindow(p_holder.getSurface());
					nativeReady = true;
				}
				else
				{
					nativeReady = false;
					OnSetNativeWindow(null);
				}
		}

		private void drawCachedBitmap(Canvas canvas)
		{
			// A frame at surface size is drawn from paintBuffer and the startup bitmap freed;
			// otherwise the startup bitmap is scaled to the surface.
			if (surfaceWidth > 0)
				if (bitmapWidth == surfaceWidth && bitmapHeight == surfaceHeight)
				{
					try
					{
						canvas.drawBitmap(paintBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight, false, null);
					}
					catch (final Exception e)
					{
					}
					if (bitmap != null)
					{
						bitmap.recycle();
						bitmap = null; // GC the bitmap
						System.gc();
					}
				}
				else if (bitmap != null)
				{
					canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, surfaceWidth, surfaceHeight, true), 0, 0, null);
				}
		}

		void redraw()
		{
			// Called by the paint task after each new frame; draws only when a surface exists and
			// the first frame has arrived.
			if (curHolder == null)
				return;
			if (!autoStart)
			{
				Canvas canvas = null;
				try
				{
					canvas = curHolder.lockCanvas(null);
					drawCachedBitmap(canvas);
				}
				finally
				{
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null)
						curHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		public void onSecondPointerDown(int ptX, int ptY)
		{
			gestureState = 1;
			gestureScale = 1;
			gestureRotation = 0;
			OnNativeSystemMessage(291, 0, 0, 0, 0, 0, 0, 0, 0);
			OnNativeSystemMessage(292, ptX, ptY, state, 0, 1.0, 0, 0, 0); // Start point
		}

		public void onPointerUp(int ptX, int ptY)
		{
			gestureState = 1;
			OnNativeSystemMessage(291, 1, 0, state, 0, 0, 0, 0, 0);
			OnNativeSystemMessage(288, ptX, ptY, 0, 0, 0, 0, 0, 0);
		}

		public void onScale(int ptX, int ptY, float deltaS, float deltaR)
		{
			// Example: fingers spreading until gestureScale reaches 1.06 turn state 1 into 2, and
			// scale messages follow; a turn past 1 degree first gives 3, which adds the rotation.
			if (gestureState == 0)
				return;

			gestureScale *= deltaS;
			gestureRotation -= deltaR;
			if (gestureState == 1)
				if (Math.abs(1.0 - gestureScale) > 0.05)
					gestureState = 2;
				else if (Math.abs(gestureRotation) > 1.0)
					gestureState = 3;
			if (gestureState == 2)
				OnNativeSystemMessage(292, ptX, ptY, state, 0, gestureScale, 0, 0, 0);
			else if (gestureState == 3)
				OnNativeSystemMessage(292, ptX, ptY, state, 0, gestureScale, gestureRotation, 0, 0);
		}

		public boolean beginGesture(int screenX, int screenY)
		{
			gestureScale = 1;
			gestureRotation = 0;
			return true;
		}

		public float getGestScale()
		{
			// Ratio of the previous span to the current one: a span going from 200 to 220 gives
			// about 0.91.
			if (spanLast <= 0 || spanCurrent <= 0)
				return 1;

			return spanLast / spanCurrent;
		}

		public void onDown(int ptX, int ptY)
		{
			OnNativeSystemMessage(288, ptX, ptY, 0, 0, 0, 0, 0, 0);
		}

		public void endGesture(int screenX, int screenY)
		{
		}

		public void onPan(int ptX, int ptY)
		{
			if (gestureState > 0)
				return;

			OnNativeSystemMessage(290, ptX, ptY, -1, -1, 0, 0, 0, 0);
		}

		/**
		 * Each ACTION_UP lands here; after a multi-touch gesture it ends that gesture instead of
		 * tapping.
		 */
		public void onTap(int ptX, int ptY)
		{
			if (gestureState > 0) // A multi-touch gesture ends instead of a tap
			{
				gestureState = 0;
			}
			else
			{
				OnNativeSystemMessage(289, ptX, ptY, 0, 0, 0, 0, 0, 0);
			}
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent ev)
		{
			// Computes center, span and angle over the pointers still down. Two fingers at
			// (100,100) and (300,100) give center (200,100), span 200 and angle 180.
			state = 0;
			final int action = ev.getActionMasked();
			final int pointerCount = ev.getPointerCount();
			final boolean end = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
			final boolean down = (action == MotionEvent.ACTION_DOWN);

			if (action == MotionEvent.ACTION_UP)
				onTap((int) (centerX + 0.5f), (int) (centerY + 0.5f));

			if (down || end)
			{
				if (active)
				{
					endGesture((int) (centerX + 0.5f), (int) (centerY + 0.5f));
					active = false;
				}
				if (end)
					return true;
			}

			final boolean begEvent = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN;
			final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;

			// The pointer going up is left out of the center, span and angle
			final int pointerExcept = (pointerUp ? ev.getActionIndex() : -1);

			final int countWithout = (pointerUp ? pointerCount - 1 : pointerCount);

			float sumX = 0.0f, sumY = 0.0f;
			for (int i = 0; i < pointerCount; i++)
			{
				if (pointerExcept == i)
					continue;
				sumX += ev.getX(i);
				sumY += ev.getY(i);
			}

			final float newCenterX = sumX / countWithout;
			final float newCenterY = sumY / countWithout;

			float sumScaleX = 0.0f, sumScaleY = 0.0f;

			for (int i = 0; i < pointerCount; i++)
			{
				if (pointerExcept == i)
					continue;
				sumScaleX += Math.abs(ev.getX(i) - newCenterX);
				sumScaleY += Math.abs(ev.getY(i) - newCenterY);
			}

			final float scaleX = 2.0f * sumScaleX / countWithout;
			final float scaleY = 2.0f * sumScaleY / countWithout;
			final float scale = (float) Math.hypot(scaleX, scaleY);

			// Angle of the line between the first two remaining pointers
			float angle = 0;
			findAngle:
			for (int i = 0; i < pointerCount; i++)
			{
				if (pointerExcept == i)
					continue;

				for (int j = i + 1; j < pointerCount; j++)
				{
					if (pointerExcept == j)
						continue;

					final double dx = ev.getX(i) - ev.getX(j);
					final double dy = ev.getY(i) - ev.getY(j);
					double degrees = ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0);
					angle = (float) degrees;

					break findAngle;
				}
			}

			final boolean wasActive = active;
			if (active && begEvent)
			{
				onPointerUp((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));
				active = false;
			}

			if (begEvent)
			{
				startSpan = spanLast = spanCurrent = scale;
				startCenterX = lastCenterX = centerX = newCenterX;
				startCenterY = lastCenterY = centerY = newCenterY;
				angleLast = angleCurrent = angle;
			}

			if (down)
				onDown((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));

			if (pointerUp)
				onPointerUp((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));

			if (action == MotionEvent.ACTION_POINTER_DOWN)
				onSecondPointerDown((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));

			// The gesture becomes active when one was active before, the span changed by more than
			// twice the slop, or the center moved more than the slop.
			if (!active && (wasActive || Math.abs(scale - startSpan) > spanSlop || Math.pow(centerX - startCenterX, 2) + Math.pow(centerY - startCenterY, 2) > touchSlopSquared))
			{
				// Began
				spanLast = spanCurrent = scale;
				lastCenterX = centerX = newCenterX;
				lastCenterY = centerY = newCenterY;
				angleLast = angleCurrent = angle;

				active = beginGesture((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));
			}

			if (action == MotionEvent.ACTION_MOVE)
			{
				spanCurrent = scale;
				centerX = newCenterX;
				centerY = newCenterY;
				angleCurrent = angle;

				if (active)
				{
					final int ptX = (int) (newCenterX + 0.5f);
					final int ptY = (int) (newCenterY + 0.5f);
					// The turn between moves is taken the short way, so level fingers wobbling
					// across 0 degrees turn by a little, not by about 360.
					onScale(ptX, ptY, getGestScale(), (float) normalizeAngle(angleCurrent - angleLast));

					if (centerX - lastCenterX != 0 || centerY - lastCenterY != 0)
						onPan(ptX, ptY);
				}

				spanLast = spanCurrent;
				lastCenterX = centerX;
				lastCenterY = centerY;
				angleLast = angleCurrent;
			}

			return true;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// Rounds an odd width up and snaps sizes within a few pixels of known screens:
			// landscape 1024 x 550 gets height 552, portrait 720 x 1180 gets 1184. Before the
			// first frame a new size runs the setup task, and the same size is resent as 4432.
			setHolder(holder);

			surfaceWidth = width;
			surfaceHeight = height;

			if (surfaceWidth % 2 != 0) // No odd
				surfaceWidth++;

			// Snap slightly-off sizes to the expected screen sizes
			if (width >= height) // Landscape
				switch (height)
				{
				case 240:
					if (width >= 286 && width <= 290)
						surfaceWidth = 288;
					else if (width >= 366 && width <= 370)
						surfaceWidth = 368;
					else if (width >= 396 && width <= 404)
						surfaceWidth = 400;
					if (width >= 434 && width <= 442)
						surfaceWidth = 438;
					break;
				case 320:
					if (width >= 434 && width <= 442)
						surfaceWidth = 438;
					break;
				case 480:
					if (width >= 732 && width <= 744)
						surfaceWidth = 738;
					else if (width >= 786 && width <= 798)
						surfaceWidth = 792;
					break;
				case 720:
					if (width >= 1188 && width <= 1204)
						surfaceWidth = 1196;
					break;
				default:
					if (width == 1024 && height >= 548 && height <= 556)
						surfaceHeight = 552;
					else if (width == 1280 && height >= 748 && height <= 756)
						surfaceHeight = 752;
					break;
				}
			else
				// Portrait
				switch (width)
				{
				case 240:
					if (height >= 282 && height <= 286)
						surfaceHeight = 284;
					else if (height >= 362 && height <= 366)
						surfaceHeight = 364;
					else if (height >= 392 && height <= 400)
						surfaceHeight = 396;
					break;
				case 320:
					if (height >= 428 && height <= 436)
						surfaceHeight = 432;
					break;
				case 480:
					if (height >= 722 && height <= 734)
						surfaceHeight = 728;
					else if (height >= 776 && height <= 788)
						surfaceHeight = 782;
					break;
				case 600:
					if (height >= 970 && height <= 982)
						surfaceHeight = 976;
					break;
				case 720:
					if (height >= 1176 && height <= 1192)
						surfaceHeight = 1184;
					break;
				case 800:
					if (height >= 1224 && height <= 1240)
						surfaceHeight = 1232;
					break;
				}

			if (autoStart)
			{
				if (lastSurfaceWidth != surfaceWidth || lastSurfaceHeight != surfaceHeight)
				{
					paintHandler.post(paintTask);
				}
				else
					OnNativeSystemMessage(4432, lastSurfaceWidth, lastSurfaceHeight, 0, 0, 0, 0, 0, 0);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Tells the engine the surface is going, then waits up to 10 seconds, 50 checks 200 ms
			// apart, for its window to close.
			OnNativeSystemMessage(832, 1, 0, 0, 0, 0, 0, 0, 0);
			OnNativeSystemMessage(833, 0, 0, 0, 0, 0, 0, 0, 0);
			// Wait up to 50 * 200 ms for the native window to go away
			for (int i = 0; i < 50; i++)
				if (IsNativeWindowAlive())
					sleep(200L);
				else
					break;

			setHolder(null);
		}
	}

	private static int lastResultCode;
	private static int myNetId = 0;
	private static long lastNetCheckTime = 0L;
	private static boolean startupDebug = false;

	private boolean compassActive;
	private float lastX;
	private float speed, bearing;
	private long lastKeyUp;
	private float heading, zoomStart, zoomScale;

	/**
	 * Derives heading and tilt from the accelerometer and magnetic field. States: OFF until an
	 * interval is set, UNREGISTERED when ready, REGISTERED_NO_DATA after registering, REGISTERED
	 * after the first usable reading. No reading within 3 seconds swaps in the orientation-sensor
	 * fallback.
	 */
	private class AccelerometerListener implements SensorEventListener
	{
		private static final int UNREGISTERED = -1;
		private static final int REGISTERED = 1;
		// registered, but no data received yet
		private static final int REGISTERED_NO_DATA = 2;
		private static final int OFF = 0;

		double delta;
		// display rotation in degrees, shifted by 360 so the corrected heading stays positive
		int rotation;
		double azimuth, pitch, roll;
		long lastTimestamp;
		long intervalMs;
		final float[] rotationMatrix = new float[9];
		final float[] orientation = new float[3];
		final float[] grav = new float[3];
		final float[] mag = new float[3];
		boolean active = false;
		int state = OFF;
		boolean magReady = false;
		boolean gravReady = false;
		final MovingAverage smoothAz, smoothPt, smoothRl;

		AccelerometerListener()
		{
			// Defaults: one value at least every 1000 ms, or sooner on a change over 0.5 degree.
			setEvents(1000, 0.5);
			updateRotation();
			smoothAz = new MovingAverage(200);
			smoothPt = new MovingAverage(100);
			smoothRl = new MovingAverage(100);
		}

		private void setEvents(int ev, double dt)
		{
			if(ev >= 0)
				intervalMs = ev;
			if(dt >= 0)
				delta = dt;
		}

		private void updateRotation()
		{
			int rot = getWindowManager().getDefaultDisplay().getRotation();
			// Natural is 360, ROTATION_90 gives 450, 180 and 270 stay; it is added to the azimuth,
			// which is then reduced below 360.
			rotation = rot == Surface.ROTATION_90 ? 450 : (rot == Surface.ROTATION_180 ? 180 : (rot == Surface.ROTATION_270 ? 270 : 360));
		}

		void setInterval(int interval)
		{
			if(interval == 0)
			{
				stop();
				state = OFF;
			}
			else
			{
				setEvents(interval, -1);
				if(state == OFF)
					state = UNREGISTERED;
				if(active)
					start();
			}
		}

		void setActive(boolean act)
		{
			active = act;
			if(active)
			{
				if(state == UNREGISTERED)
					start();
			}
			else if(state == REGISTERED || state == REGISTERED_NO_DATA)
				stop();
		}

		void start()
		{
			if(state == UNREGISTERED && active)
			{
				smoothAz.reset();
				smoothPt.reset();
				smoothRl.reset();
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				int registered = REGISTERED_NO_DATA;
				// The requested rate is intervalMs multiplied by 1000.
				if(!StorageHelper.registerMotionSensors(
						sm, this, (int) (intervalMs * 1000)))
					registered = OFF;
				if((state = registered) == REGISTERED_NO_DATA)
					OnNativeDevCompasLean(-1, 0.0);
				else
					OnNativeDevCompasLean(-1, 0.0);
				// REGISTERED_NO_DATA means registered but without data; onSensorChanged moves the state to
				// REGISTERED on the first usable reading.
				if(registered == REGISTERED_NO_DATA)
				{
					Runnable timer = new Runnable()
					{
						@Override
						public void run()
						{
							if(state == REGISTERED_NO_DATA)
							{
								// stop at first
								stop();
								// then try legacy sensor
								CompassListener fallback = new CompassListener();
								fallback.setInterval((int) intervalMs);
								fallback.setActive(true);
								if(fallback.start())
									legacySensorHandler = fallback;
							}
						}
					};
					new Handler().postDelayed(timer, 3000); // after 3 sec.
				}
			}
		}

		void stop()
		{
			if(state == REGISTERED || state == REGISTERED_NO_DATA)
			{
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				if(sm != null)
				{
					sm.unregisterListener(this);
					// The state only leaves REGISTERED or REGISTERED_NO_DATA when the SensorManager is
					// available.
					state = UNREGISTERED;
					OnNativeDevCompasLean(-1, 0.0);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			boolean ready = true;
			switch(event.sensor.getType())
			{
				case Sensor.TYPE_ACCELEROMETER:
					System.arraycopy(event.values, 0, grav, 0, 3);
					gravReady = true;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					System.arraycopy(event.values, 0, mag, 0, 3);
					magReady = true;
					break;
				default:
					ready = false;
			}
			if(ready && gravReady && magReady && SensorManager.getRotationMatrix(rotationMatrix, null, grav, mag))
			{
				if(state != REGISTERED)
				{
					state = REGISTERED;
				}
				long now = System.currentTimeMillis();
				// For 3 seconds after RunGC, readings are replaced by -1, sent at most once a
				// second.
				if((now - lastGcTime) < 3000)
				{
					if((now - lastTimestamp) > 1000)
					{
						lastTimestamp = now;
						OnNativeDevCompasLean(-1, 0.0);
					}
					return;
				}
				SensorManager.getOrientation(rotationMatrix, orientation);
				double pt = smoothPt.add(Math.toDegrees(orientation[1])), dPt = Math.abs(pitch - pt);
				double rl = smoothRl.add(Math.toDegrees(orientation[2])), dRl = Math.abs(roll - rl);
				double az = smoothAz.add(Math.toDegrees(orientation[0])), dAz = Math.abs(azimuth - az);
				// Differences go the short way round: 359 against 1 is 2.
				if(dAz > 180)
					dAz = 360 - dAz;
				// intervalMs is compared as milliseconds here, so a value is sent at least once per
				// interval even without movement.
				if(dAz > delta || dPt > delta || dRl > delta || (now - lastTimestamp) > intervalMs)
				{
					// the display rotation may have changed when the device flips over
					if((pitch < 0) != (pt < 0) || (roll < 0) != (rl < 0))
						updateRotation();
					azimuth = az;
					pitch = pt;
					roll = rl;
					lastTimestamp = now;
					// An azimuth of -30 with rotation 450 gives 420, then 60.
					az = (azimuth + rotation);
					if(az < 0)
						az += 360.0;
					else
					{
						while(az > 360.0)
							az -= 360.0;
					}
					// The tilt sent depends on rotation: -pitch at 360, -roll at 450, pitch at 270
					// and roll at 180.
					OnNativeDevCompasLean(az, rotation != 180 ? (rotation != 270 ? -(rotation != 450 ? pitch : roll) : pitch) : roll);
				}
			}
		}
	}

	/**
	 * Fallback on the deprecated orientation sensor, whose first two values are azimuth and pitch
	 * in degrees; set up after the accelerometer listener got no data.
	 */
	private class CompassListener implements SensorListener
	{
		private static final int UNREGISTERED = -1;
		private static final int REGISTERED = 1;
		private static final int OFF = 0;

		double azimuth;
		double delta;
		double pitch;
		long lastTimestamp;
		long intervalMs;
		int state = OFF;
		boolean active = false;
		final MovingAverage smoothAz, smoothPt;

		CompassListener()
		{
			setEvents(1000, 0.5);
			smoothAz = new MovingAverage(200);
			smoothPt = new MovingAverage(100);
		}

		private void setEvents(int ev, double dt)
		{
			if(ev >= 0)
				intervalMs = ev;
			if(dt >= 0)
				delta = dt;
		}

		void setInterval(int interval)
		{
			if(interval == 0)
			{
				stop();
				state = OFF;
			}
			else
			{
				setEvents(interval, -1);
				if(state == OFF)
					state = UNREGISTERED;
				if(active)
					start();
			}
		}

		void setActive(boolean act)
		{
			active = act;
			if(active)
			{
				if(state == UNREGISTERED)
					start();
			}
			else if(state == REGISTERED)
				stop();
		}

		boolean start()
		{
			// Returns true when registered or already not OFF; a failed registration sends -1.
			if(state == UNREGISTERED && active)
			{
				smoothAz.reset();
				smoothPt.reset();
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				int registered = REGISTERED;
				if(sm == null || !sm.registerListener(
						this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL))
				{
					registered = OFF;
				}
				if((state = registered) == OFF)
					OnNativeDevCompasLean(-1, 0.0);
			}
			return state != OFF;
		}

		void stop()
		{
			if(state == REGISTERED)
			{
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				if(sm != null)
					sm.unregisterListener(this);
				state = UNREGISTERED;
				OnNativeDevCompasLean(-1, 0.0);
			}
		}

		@Override
		public void onAccuracyChanged(int sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(int sensor, float[] values)
		{
			if(sensor != SensorManager.SENSOR_ORIENTATION)
				return;
			long now = System.currentTimeMillis();
			if((now - lastGcTime) < 3000)
			{
				if((now - lastTimestamp) > 1000)
				{
					lastTimestamp = now;
					OnNativeDevCompasLean(-1, 0.0);
				}
				return;
			}
			double az = smoothAz.add(values[0]),
					pt = smoothPt.add(values[1]),
					dAz = Math.abs(azimuth - az),
					dPt = Math.abs(pitch - pt);
			if(dAz > 180)
				dAz = 360 - dAz;
			if(dAz > delta || dPt > delta || (now - lastTimestamp) > intervalMs)
			{
				azimuth = az;
				pitch = pt;
				lastTimestamp = now;
				// A negative azimuth is moved into 0..360.
				OnNativeDevCompasLean(az < 0 ? az + 360.0 : az, pt);
			}
		}
	}

	// Running mean of angles in degrees, each new sample taken by its shortest distance to the mean
	private class MovingAverage
	{
		final double[] data;
		int count;
		double average;

		MovingAverage(int windowSize)
		{
			data = new double[windowSize];
			count = 0;
			average = 0.0;
		}

		/**
		 * Adding 10 then 350 gives 10, then 0, not 180.
		 */
		double add(double value)
		{
			if(count < data.length)
				count++;
			// Newest first; when the window is full the oldest drops off the end.
			System.arraycopy(data, 0, data, 1, count - 1);
			data[0] = value;

			double sum = 0.0;
			for(int i = count; --i >= 0;)
			{
				sum += normalizeAngle(data[i] - average);
			}
			// The mean moves by the average offset of all samples in the window and stays within
			// -180..180, as headings wrap at north; a reset starts the mean from 0.
			return average = normalizeAngle(average + sum / count);
		}

		void reset()
		{
			count = 0;
			average = 0.0;
		}
	}

	/**
	 * Dialog browser over the storage roots; a null prefix opens the roots list when there are
	 * several, else the single root. Going up from a root returns to the list at /. A chosen file
	 * goes to the engine through OnRoutesData, a cancel as *.
	 */
	private class FileBrowser
	{
		private String[] displayNames;
		String fileName;
		private File currentDir;
		View dialogView;
		private ArrayList<File> dirStack;
		private String extensionFilter;
		final String[] storageRoots = StorageHelper.getExternalStorageRoots(CityGuide.this);

		FileBrowser(String prefix /* with no trailing slash */, String extension /* with leading dot. i.e. .gpx, case-insensitive */)
		{
			if(prefix == null)
			{
				if(storageRoots.length > 1)
					prefix = File.separator;
				else
					prefix = File.separator + storageRoots[0];
			}
			setup(false, prefix, extension);
		}

		// Lists the readable subdirectories and files of dir, or the storage roots when dir is "/"
		private void loadDirectory(File dir)
		{
			if(!dir.exists())
				return;
			currentDir = dir;
			ArrayList<String> list = new ArrayList<String>();
			if(dir.getParentFile() != null)
				list.add("..");
			else if(storageRoots != null && currentDir.getAbsolutePath().equals("/"))
			{
				// At / only the storage roots are listed.
				displayNames = new String[storageRoots.length];
				for(int i = storageRoots.length; i-- != 0;)
					displayNames[i] = toDisplayName(storageRoots[i]);
				return;
			}
			FilenameFilter dirFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					if(filename.startsWith("."))
						return false;
					File f = new File(dir, filename);
					return f.canRead() && f.isDirectory();
				}
			}, fileFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					if(filename.startsWith("."))
						return false;
					File f = new File(dir, filename);
					return f.canRead() && !f.isDirectory()
							&& (extensionFilter == null || filename.toLowerCase(Locale.US).endsWith(extensionFilter));
				}
			};
			// listdirs
			String[] subDirectories = dir.list(dirFilter);
			if(subDirectories != null)
			{
				Arrays.sort(subDirectories);
				for(String sub : subDirectories)
					list.add("[ " + sub + " ]");
			}
			// listfiles
			String[] filesInDirectory = dir.list(fileFilter);
			if(filesInDirectory != null)
			{
				Arrays.sort(filesInDirectory);
				list.addAll(Arrays.asList(filesInDirectory));
			}
			displayNames = list.toArray(new String[0]);
		}

		// translate a display name back to the real name of the storage root or directory
		String fromDisplayName(String path)
		{
			// {#n} anywhere maps to storage root n, and [ name ] to name, so [ Routes ] gives
			// Routes.
			if(storageRoots != null)
			{
				int start = path.indexOf("{#");
				if(start >= 0)
				{
					int numStart = start + 2;
					int end = path.indexOf('}', numStart);
					if(end > numStart)
					{
						int n = Integer.parseInt(path.substring(numStart, end));
						if(n >= 0 && n < storageRoots.length)
							return storageRoots[n];
					}
				}
			}
			return path.startsWith("[ ") && path.endsWith(" ]")
					? path.substring(2, path.length() - 2)
					: path;
		}

		void readFileName()
		{
			if(fileName != null && !currentDir.getAbsolutePath().equals("/"))
			{
				EditText edt = (EditText) dialogView.findViewById(net.galrevik.geonet.R.id.editFileName);
				if(edt != null)
					fileName = edt.getText().toString();
			}
		}

		void setup(boolean saveMode, String dirName /* with no trailing slash */, String extension /* with leading dot. i.e. .gpx, case-insensitive */)
		{
			extensionFilter = extension != null ? extension.toLowerCase(Locale.US) : null;
			fileName = saveMode ? "" : null;
			loadDirectory(new File(dirName));
			dirStack = new ArrayList<File>();
		}

		// 1-based index of the storage root equal to path, 0 if none
		int indexOfRoot(String path)
		{
			int i = 0;
			if(storageRoots != null)
			{
				while(i < storageRoots.length)
				{
					if(path.equals(File.separator + storageRoots[i++]))
						return i;
				}
			}
			return 0;
		}

		void onCancelled()
		{
			OnRoutesData(null, 0, "*");
		}

		void onFileSaved(String path)
		{
		}

		void onFileChosen(String filename)
		{
			OnRoutesData(null, 0, filename);
		}

		// prepare display name for paths of SDCARDs
		String toDisplayName(String path)
		{
			// A path under root i becomes {#i} plus the rest: root sdcard and path /sdcard/maps
			// give {#0}/maps. A bare root becomes a card line with free and total space.
			if(storageRoots != null)
				for(int i = 0; i < storageRoots.length; i++)
				{
					if(path.startsWith(File.separator + storageRoots[i]))
						return "{#" + i + "}" + path.substring((storageRoots[i].length()) + 1);
					if(path.equals(storageRoots[i]))
					{
						// Bytes divided by 1e6 are MB; 1000 MB or more are shown as GB.
						double space = StorageHelper.getTotalSpace(File.separator + storageRoots[i]) / 1e6;
						double avail = StorageHelper.getAvailableSpace(File.separator + storageRoots[i]) / 1e6;
						return space >= 1e3
								? String.format(Locale.US, "Card {#%d}   %.1f / %.1f GB", i, avail / 1e3, space / 1e3)
								: String.format(Locale.US, "Card {#%d}   %.1f / %.1f MB", i, avail, space);
					}
				}
			return path;
		}

		File popDir()
		{
			int pos = dirStack.size() - 1;
			if(pos < 0)
				return null;
			File dir = dirStack.get(pos);
			dirStack.remove(pos);
			return dir;
		}

		void pushDir(File current)
		{
			dirStack.add(current);
		}

		void updateFileNameField()
		{
			if(fileName != null && !currentDir.getAbsolutePath().equals("/"))
			{
				EditText edt = (EditText) dialogView.findViewById(net.galrevik.geonet.R.id.editFileName);
				if(edt == null)
					return;
				if(fileName.isEmpty())
					edt.setHint(BuildFlags.isRussian() ? "Введите имя файла" : "Enter filename here");
				else
					edt.setText(fileName);
			}
		}

		void show()
		{
			// Builds a new dialog for each view; Save and a file name field appear in save mode
			// outside the roots list.
			final String currentDirPath = currentDir.getAbsolutePath();
			boolean roots = currentDirPath.equals("/");
			AlertDialog.Builder builder = new AlertDialog.Builder(CityGuide.this);
			builder.setTitle(roots ? (BuildFlags.isRussian() ? "Выбор SD карты" : "Select SD-card") : toDisplayName(currentDirPath));
			if(fileName != null && !roots)
				builder.setPositiveButton(BuildFlags.isRussian() ? "Сохранить" : "Save", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								readFileName();
								// An empty name reopens the dialog with a warning; the extension
								// is added when missing.
								if(fileName.isEmpty())
								{
									dialog.dismiss();
									Toast.makeText(CityGuide.this, BuildFlags.isRussian() ? "Введите имя файла!" : "Enter filename!", Toast.LENGTH_LONG).show();
									show();
									return;
								}
								String filename = currentDir.getAbsolutePath() + File.separator + fileName;
								if(extensionFilter != null && !fileName.toLowerCase(Locale.US).endsWith(extensionFilter))
									filename += extensionFilter;
								onFileSaved(filename);
								dialog.cancel();
								dialog.dismiss();
							}
						});
			builder.setNeutralButton(BuildFlags.isRussian() ? "Назад" : "Back", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Back returns to the previous folder on dirStack, or closes when it
							// is empty.
							File dir = popDir();
							if(dir == null)
							{
								dialog.cancel();
								dialog.dismiss();
							}
							else
							{
								readFileName();
								loadDirectory(dir);
								dialog.dismiss();
								show();
							}
						}
					});
			builder.setNegativeButton(BuildFlags.isRussian() ? "Закрыть" : "Close", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
							dialog.dismiss();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							onCancelled();
						}
					});
			dialogView = getLayoutInflater().inflate(fileName != null && !roots ? net.galrevik.geonet.R.layout.savefiledlg : net.galrevik.geonet.R.layout.openfiledlg, null);
			builder.setView(dialogView);

			updateFileNameField();

			final ListView fileList;
			(fileList = (ListView) dialogView.findViewById(net.galrevik.geonet.R.id.fileList)).setAdapter(new ArrayAdapter<String>(
					CityGuide.this, net.galrevik.geonet.R.layout.filenameview, displayNames));
			fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
						{
							AlertDialog dlg = (AlertDialog) adapter.getTag();
							// Display names are turned back into real names before the click is
							// handled.
							String name = fromDisplayName((String) fileList.getItemAtPosition(position));
							File newDir;
							if(!name.equals(".."))
								newDir = new File(currentDir, name);
							else
							{
								// going up from a storage root leads to the list of roots at "/"
								newDir = indexOfRoot(currentDir.getAbsolutePath()) > 0
										? new File("/") : currentDir.getParentFile();
							}
							if(newDir != null)
							{
								// A folder is entered; a file fills in the name in save mode, or
								// is chosen otherwise.
								if(newDir.isDirectory())
								{
									pushDir(currentDir);
									readFileName();
									loadDirectory(newDir);
									dlg.dismiss();
									show();
								}
								else if(fileName != null)
								{
									fileName = name;
									updateFileNameField();
								}
								else
								{
									dlg.dismiss();
									onFileChosen(newDir.toString());
								}
							}
						}
					});
			AlertDialog dialog = builder.create();
			fileList.setTag(dialog); // the item click listener dismisses this dialog
			dialog.show();
		}
	}

	/**
	 * Fixed build answers; isRussian reads the default locale once and caches it.
	 */
	public static final class BuildFlags
	{
		private static String language;

		private static boolean isQOrLater()
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		}

		private static boolean isAllowed()
		{
			return true;
		}

		private static boolean isDisabled()
		{
			return false;
		}

		private static boolean isBeforeQ()
		{
			return !isQOrLater();
		}

		public static boolean isActive()
		{
			return isAllowed();
		}

		private static boolean isLegacy()
		{
			return !isQOrLater();
		}

		private static boolean isReady()
		{
			return true;
		}

		private static boolean isRussian()
		{
			if(language == null)
				language = Locale.getDefault().getLanguage();
			return language.equals("ru");
		}

		private static boolean isBlocked()
		{
			return false;
		}

		// Billing is on where the "buymap" commands are served.
		private static boolean hasBilling()
		{
			return isReady();
		}

		// A blocked build's notifications cannot be swiped away.
		private static boolean allowClearNotification()
		{
			return !isBlocked();
		}

		private static String getKeyData()
		{
			// Passed to every BillingManager constructor.
			return "YOUR_LICENSE_PUBLIC_KEY";
		}
	}
}
