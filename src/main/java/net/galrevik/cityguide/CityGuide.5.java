package net.galrevik.cityguide;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CityGuide extends Activity {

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

  private static int commandState = CMD_NONE;

  private static String label = "";

  private static String deviceId;

  private static boolean appExiting = true;

  private static String dataDir;

  /**
   * Non-null when debug logging is on.
   **/
  private static String debugLogPath;

  /**
   * File name of the resulting file to be exported.
   **/
  private static String exportPath;

  private static int surfaceWidth;
  private static int surfaceHeight;
  private static int lastSurfaceWidth;
  private static int lastSurfaceHeight;
  private static int bitmapWidth;
  private static int bitmapHeight;

  private static float dpiScale = 3.5F;

  private static int[] paintBuffer;

  private static MapSurfaceView mapView;

  /**
   * Run when the current playback is over.
   **/
  private static Runnable pendingRunnable;

  /**
   * Handler for playback completion.
   **/
  private static Handler mainHandler;

  private static long lastGpsFix;
  private static long lastMoveTime;
  private static long gpsTimestamp;

  private static Thread initThread;
  private static Thread commandThread;
  private static Handler paintHandler;
  private static Handler commandHandler;
  private static Runnable paintTask;
  private static Runnable commandRunnable;

  private static boolean autoStart = true;

  private static long commandStartTime;

  private static boolean speechAvailable = false;

  private static int cursorPosition = 0;

  private static int reapplyHeightOffset = -2;

  private static final Object lock = new Object();

  private static final Vector<String> pendingCommands = new Vector<String>();
  private static final Vector<Integer> pendingKinds = new Vector<Integer>();
  private static final Vector<Integer> pendingKeys = new Vector<Integer>();

  private static int loadStep = 0;

  private static GuideSession session = null;

  private static boolean initialized = false;

  static SharedData sharedData = null;

  private static int requestCount = 0;

  private static long abortDeadline = 0L;

  private static boolean compassEnabled = false;

  private static final Handler messageHandler = new Handler(new Handler.Callback() {
    public boolean handleMessage(final Message msg) {
      (new Thread(new Runnable() {
        public void run() {
          drainNativeQueue();
        }
      })).start();
      return true;
    }
  });

  private boolean touchActive;
  private float touchStartX;
  private float touchStartY;

  private SensorEventHandler compassListener;
  private LegacySensorHandler legacySensorHandler;

  private int inputMode = -1;

  /**
   * Ask the engine to re-apply its layout.
   */
  private void requestReapply() {
    final int mode = inputMode;
    if (mode >= 0) {
      if (2 == mode) {
        return;
      }
      inputMode = 2;
    }
    OnReapplicate(null, -1, lastSurfaceHeight - reapplyHeightOffset);
    OnNativeSystemMessage(808, 0, 0, 0, 0, 0D, 0D, 0D, 0D);
  }

  /**
   * Forward a location fix to the engine.
   *
   * @param latitude
   * @param longitude
   * @param altitude
   * @param accuracy
   * @param epochSeconds
   * @param status
   * @param satellites
   * @param typeFlags
   */
  private void reportGpsFix(final double latitude, final double longitude, final double altitude,
      final double accuracy, final long epochSeconds, final int status, final int satellites, final int typeFlags) {

    if (0 != gpsTimestamp) {
      if (0 != (8 & typeFlags) && accuracy > 0.5D) {
        lastMoveTime = System.currentTimeMillis();
      }
      int id = 0;
      if (lastGpsFix >= 0L) {
        if (lastGpsFix != epochSeconds) {
          id = (int) (epochSeconds % 0x7FFFFFFFL);
          lastGpsFix = epochSeconds;
        } else {
          lastGpsFix = -1L;
        }
      }
      OnNativeGPS(latitude, longitude, altitude, accuracy, id, status, 0, 0, satellites, typeFlags);
      logLocationFix(latitude, longitude, altitude, accuracy, status, satellites, typeFlags);
    }
  }

  /**
   * Initialize the map.
   */
  private void initMap() {

    if (null == paintHandler) {
      paintHandler = new Handler();
      paintTask = new Runnable() {
        public void run() {
          switch (commandState) {

            // initial state
            case CMD_NONE:
              break;

            case CMD_RESET:
              commandState = CMD_NONE;
              break;

            // display whatever is in the buffer
            case CMD_PAINT:
              if (0 != surfaceWidth) {

                final int data = OnNativePaint(paintBuffer, surfaceWidth, surfaceHeight);
                if (data > 0) {

                  // update bitmap width-height
                  bitmapWidth = data >> 16;
                  bitmapHeight = (data & 0xFFFF);

                  autoStart = false;

                  // Update the bitmap
                  mapView.redraw();
                }
              }
              break;

            // setup engine
            case CMD_SETUP:
              if (0 != surfaceWidth && !hasDeviceId(2)) {
                if (surfaceWidth != lastSurfaceWidth || surfaceHeight != lastSurfaceHeight) {
                  if (initThread.isAlive()) {
                    lastSurfaceWidth = surfaceWidth;
                    lastSurfaceHeight = surfaceHeight;
                    OnNativeSystemMessage(4432, lastSurfaceWidth, lastSurfaceHeight, 0, 0, 0D, 0D, 0D, 0D);
                  } else {
                    lastSurfaceWidth = surfaceWidth;
                    lastSurfaceHeight = surfaceHeight;
                    OnSetDeviceData(surfaceWidth, surfaceHeight, dpiScale, deviceId, dataDir, label, surfaceWidth, surfaceHeight);
                    initThread.start();
                  }
                }
                if (null == commandThread) {
                  final Runnable commandLoop = new Runnable() {
                    @Override
                    public void run() {
                      for (;;) {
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

    if (null == initThread) {
      final Runnable initRunnable = new Runnable() {

        @Override
        public void run() {
          OnNativeInitialize();
          commandState = CMD_EXIT;
          cancelNotifications();
          setActive(false);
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

    final PackageManager packageManager = getPackageManager();
    final List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(
        "android.speech.action.RECOGNIZE_SPEECH"), 0);
    if (0 != list.size()) {
      speechAvailable = true;
    }
  }

  /*
   * Audio files queued for playback.
   */
  private static ArrayList<String> playlist;

  /*
   * Playback status of an asynchronous player.
   */
  private static boolean playing;

  private static MediaPlayer mediaPlayer2;

  /*
   * Current volume level.
   */
  private static float volume = 1F;

  /*
   * Queue an audio file and start playback unless only queuing was asked for.
   */
  private void playAudio(String fileName, boolean playOnly) {
    if (null == playlist) {
      playlist = new ArrayList<String>();
    }
    if (isAudioAvailable()) {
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
    if ((false == playOnly) && (false == playing)) {
      if (null == mediaPlayer2) {
        mediaPlayer2 = new MediaPlayer();

        final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
          public void onPrepared(MediaPlayer mediaPlayer) {
            final int duration = mediaPlayer.getDuration();
            mainHandler.postDelayed(pendingRunnable, duration);
            appendDebugLog("prepared " + duration + " ms");
            mediaPlayer.start();
          }
        };
        mediaPlayer2.setOnPreparedListener(preparedListener);

        if (null == mainHandler) {
          pendingRunnable = new Runnable() {
            public void run() {
              mediaPlayer2.reset();
              playing = false;
              appendDebugLog("finished");
              onPlaybackFinished();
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
        mediaPlayer2.setOnErrorListener(errorListener);

        mediaPlayer2.setVolume(volume, volume);
        appendDebugLog("player created, volume " + String.format(Locale.US, "%.2f", volume));
      }
      onPlaybackFinished();
    }
  }

  /**
   * Reset list of pending commands.
   */
  private static void clearPending() {
    synchronized (lock) {
      pendingKinds.removeAllElements();
      pendingCommands.removeAllElements();
      pendingKeys.removeAllElements();
    }
  }

  /**
   * Audio chunk queue.
   **/
  private static Vector<byte[]> audioChunks = null;

  /**
   * Descriptions of queued chunks, kept for debug logging.
   **/
  private static Vector<String> logQueue = null;

  /**
   * Queue a data packet and notify the consumer.
   *
   * @param data
   *          the data, with room for a 12-byte header
   * @param packetType
   *          packet type
   * @param length
   *          data length
   * @param priority
   *          requested priority
   * @param tag
   *          description for the debug log
   */
  private void queuePacket(byte[] data, int packetType, int length, int priority, String tag) {
    writeHeader(data, 0, isAudioAvailable() ? 0 : packetType);
    writeHeader(data, 4, length);
    writeHeader(data, 8, priority);

    // accumulate data
    if (null == audioChunks) {
      audioChunks = new Vector<byte[]>();
    }

    if (System.currentTimeMillis() > abortDeadline && compassEnabled) {
      appendDebugLog("*** abnormal termination");
      compassEnabled = false;
    }

    if (audioChunks.isEmpty() && !compassEnabled) {
      PlatformHelper.requestAudioFocus();
    }

    audioChunks.add(data);
    if (null != debugLogPath) {
      if (null == logQueue) {
        logQueue = new Vector<String>();
      }
      final String append = tag.substring(0, tag.length() - 1); // drop the last character
      logQueue.add(append);
      appendDebugLog("added " + data.length + " <<" + append + ">>");
    }

    // throw an event
    messageHandler.sendMessage(messageHandler.obtainMessage());
  }

  private static long checksum;

  private static void updateChecksum(int value) {
    if (hasDeviceId(value)) {
      checksum = checksum ^ value;
    }
  }

  /**
   * Current text as used by the input box.
   */
  private static String currentText = "";

  /**
   * Common handler for all text inputs. Restores the expected text if it differs from the input.
   *
   * @param text
   *          input value
   * @param updateCheck
   *          cursor position reported with the text
   */
  private void onTextInput(final String text, final int updateCheck) {
    if (inputMode >= 0) {
      return;
    }

    synchronized (lock) {

      if (pendingKinds.size() == 0) {
        if (null != infoDialog2) {
          currentText = text;
          infoDialog2.setInputText(text, updateCheck);
        }
        return;
      }

      // fetch comparison data
      final String refText = pendingCommands.get(0);
      int refChecksum = pendingKinds.get(0);
      pendingKinds.remove(0);
      pendingCommands.remove(0);

      if (refChecksum != updateCheck || !refText.equals(text)) {

        // restore the expected text and cursor
        currentText = refText;

        cursorPosition = refChecksum < 0 || refChecksum > refText.length() ? currentText.length() : refChecksum;
        if (null != infoDialog2) {
          infoDialog2.setInputText(currentText, cursorPosition);
        }

      } else if (pendingKeys.size() > 0) {

        // pending key action
        final int keyStroke = pendingKeys.get(0);
        pendingKeys.remove(0);
        if (keyStroke == 1) {
          OnNativeSystemMessage(272, 9472, 0, 0, 0, 0D, 0D, 0D, 0D);
          OnNativeSystemMessage(273, 9472, 0, 0, 0, 0D, 0D, 0D, 0D);
          // step the cursor back
          if (null != infoDialog2 && cursorPosition > 0) {
            infoDialog2.setCursorPosition(cursorPosition - 1);
          }
        } else if (keyStroke == 2) {
          OnNativeSystemMessage(272, 9984, 0, 0, 0, 0D, 0D, 0D, 0D);
          OnNativeSystemMessage(273, 9984, 0, 0, 0, 0D, 0D, 0D, 0D);
          // step the cursor forward
          if (null != infoDialog2 && cursorPosition < currentText.length()) {
            infoDialog2.setCursorPosition(cursorPosition + 1);
          }
        } else {
          OnNativeSystemMessage(274, keyStroke, 0, 0, 0, 0D, 0D, 0D, 0D);
        }
      }
    }
  }

  /**
   * Dialog showing the text input.
   */
  private WordPickerDialog infoDialog2 = null;

  /**
   * Set sensor poll interval, clamped to 20..5000 unless 0.
   *
   * @param interval
   *          poll interval
   */
  private void setPollInterval(final int interval) {
    loadStep = interval == 0 ? 0 : interval < 20 ? 20 : interval > 5000 ? 5000 : interval;
    if (null != legacySensorHandler) {
      legacySensorHandler.setInterval(loadStep);
    } else if (null != compassListener) {
      compassListener.setInterval(loadStep);
    }
  }

  /**
   * Forward external commands to the engine.
   *
   * @param intent
   *          command
   */
  private void handleIntent(Intent intent) {
    try {
      String command = null;
      if ("android.intent.action.VIEW".equals(intent.getAction())) {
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
          if (i <= 0) {
            return;
          }
          final String dest = s.substring(i + 6);
          final int j = dest.indexOf(',');
          if (j <= 0) {
            return;
          }
          final double lat = Double.parseDouble(dest.substring(0, findNumberEnd(dest, 0)));
          final double lng = Double.parseDouble(dest.substring(j + 1, findNumberEnd(dest, j + 1)));
          if (0D == lat && 0D == lng) {
            return;
          }
          command = "cgcmd view " + lat + " " + lng + " " + 361 + " " + -1 + " 0";
          command = command + formatCoordinates(lat, lng);
        } else if ("geo".equals(scheme)) {
          String params = null;
          String s = uri.getSchemeSpecificPart();
          if (null == s || !s.contains(",")) {
            return;
          }
          final int c = s.indexOf(',');
          final int q = s.indexOf('?');
          double lat = Double.parseDouble(s.substring(0, findNumberEnd(s, 0)));
          double lng = Double.parseDouble(s.substring(c + 1, findNumberEnd(s, c + 1)));
          if (0D == lat && 0D == lng) {
            if (q > 1) {
              s = s.substring(q + 1);
              final int k = s.indexOf("q=");
              if (k >= 0) {
                s = s.substring(k + 2);
                final int m = s.indexOf(",");
                final int n = s.indexOf("(");
                final int j = s.indexOf(")");
                if (m > 1 && m < n && n < j) {
                  lat = Double.parseDouble(s.substring(0, findNumberEnd(s, 0)));
                  lng = Double.parseDouble(s.substring(m + 1, findNumberEnd(s, m + 1)));
                  params = s.substring(n + 1, j);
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
              int level = Integer.parseInt(s.substring(i + 2, findNumberEnd(s, i + 2)));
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
          if (null == params) {
            command += formatCoordinates(lat, lng);
          } else {
            while (params.contains("{")) {
              params = params.replace("{", "[");
            }
            while (params.contains("}")) {
              params = params.replace("}", "]");
            }
            command += " {" + params + "}";
          }
        } else {
          return;
        }
      } else if ("android.intent.action.SEND".equals(intent.getAction())
          && "vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd".equals(intent.getType())) {
        command = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (null == command) {
          return;
        }
      } else {
        return;
      }
      handleCommand(command);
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
    exportPath = fileName;
    if (0 == fileName.length()) {
      return;
    }
    try {
      final Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_TITLE, exportPath.substring(exportPath.lastIndexOf('/') + 1));
      startActivityForResult(intent, 7846);
    } catch (final Exception e) {
      Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Orientation saved before locking.
   **/
  private static int savedOrientation = -1;

  /**
   * Lock screen orientation to the current one or restore the saved one.
   *
   * @param lock
   *          true to restore the saved orientation, false to lock to the current one
   */
  public void toggleOrientationLock(boolean lock) {
    if (lock) {
      setRequestedOrientation(savedOrientation);
    } else {
      savedOrientation = getRequestedOrientation();
      final Display display = getWindowManager().getDefaultDisplay();
      final DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      final int landscape = dm.widthPixels > dm.heightPixels ? 0 : 1;
      switch (display.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_90:
          setRequestedOrientation(landscape);
          break;
        case Surface.ROTATION_180:
        case Surface.ROTATION_270:
          setRequestedOrientation(landscape == 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
      }
    }
  }

}
