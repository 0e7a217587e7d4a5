package net.galrevik.cityguide;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CityGuide extends Activity {
    private static boolean nativeReady = false;
    private static int packVersion = 0;
    private static String pendingCommand = null;
    private static String dataDir = null;
    private static String extCmdLogPath = null;
    private static String billingLogPath = null;
    public static boolean locationEnabled = false;
    private static boolean gpsPending = false;
    private static String logBuffer = "";
    private static FileWriter logWriter = null;
    private static boolean gpsRequested = false;
    private static Handler mainHandler2 = null;
    private static Runnable postedRunnable = null;
    private static String debugLogPath = null;
    private static long lastPlayTime = 0;
    private static BackgroundTask audioStreamIndex = null;
    private static Handler uiHandler = null;
    private static boolean audioBusy = false;
    public static boolean backgroundHintShown = false;
    private static byte[] pendingAudio = null;
    private static String pendingLogLabel = null;
    private static int counter = 0;
    static ActionHelper actionHelper = null;
    private static int bufferSize = 0;
    private static int pendingAudioMode = 0;
    private static byte[] audioBuffer = null;
    private static SoundRecorder networkTask = null;
    /**
     * msg.obj must be null or a byte array, or the cast throws.
     */
    final static Handler dataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            dispatchMessage(msg.what, (byte[])msg.obj);
            return true;
        }
    });
    private boolean touchActive;
    private float touchX;
    private float touchY;
    private long touchTime;
    /**
     * -1 means not yet set.
     */
    private int systemState = -1;

    /**
     * Transparent dialog pinned to the bottom of the screen; the position of its view
     * tells how much room the soft keyboard leaves.
     */
    private class KeyboardHeightDialog extends Dialog {
        View heighterView;

        KeyboardHeightDialog(Context context) {
            super(context);
            requestWindowFeature(1);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            setTitle(null);
            setContentView(getLayoutInflater().inflate(net.galrevik.geonet.R.layout.kbdheighter, null));
            Window window = getWindow();
            if (window == null) {
                return;
            }
            window.setLayout(-1, -2);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(2);
            window.setGravity(80);
            window.setSoftInputMode(4);
            window.getDecorView().setSystemUiVisibility(256);
            (heighterView = findViewById(net.galrevik.geonet.R.id.heighter)).setAlpha(0.0F);
        }

        /**
         * Returns 0 when the view was never found, as when the dialog had no window and the
         * constructor returned early.
         */
        public int getBottomOnScreen() {
            View view = heighterView;
            if (view == null) {
                return 0;
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return location[1] + heighterView.getHeight();
        }
    }

    /**
     * At most one BackgroundTask is tracked: the previous one is cancelled before a new one starts
     * on its own thread.
     */
    private static void startWorker() {
        if (audioStreamIndex != null) {
            audioStreamIndex.cancel();
            audioStreamIndex = null;
        }
        if (uiHandler == null) {
            uiHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Clears the field only if the report comes from the current task. A late
                    // report from a cancelled task then leaves a newer task in place.
                    if (msg.what == 1 && audioStreamIndex != null && audioStreamIndex.equals(msg.obj)) {
                        audioStreamIndex = null;
                    }
                    return true;
                }
            });
        }
        audioStreamIndex = new BackgroundTask(uiHandler);
        new Thread(audioStreamIndex).start();
    }

    private static void stopWorker() {
        if (audioStreamIndex != null) {
            audioStreamIndex.cancel();
            audioStreamIndex = null;
        }
    }

    /**
     * Does nothing below API 30, with location off, when d.c_2.a gives 0 for background location
     * or non-zero for fine location, or when c.c_2.e returns false. With force, the message is
     * logged every time; otherwise the toast appears once per process.
     */
    private void showBackgroundLocationHint(boolean force) {
        if (Build.VERSION.SDK_INT < 30 || !locationEnabled) {
            return;
        }
        if (d.c_2.a(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            return;
        }
        if (d.c_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            return;
        }
        if (!c.c_2.e(this, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
            return;
        }
        String title = getResources().getString(net.galrevik.geonet.R.string.app_name);
        String message;
        // This call needs API 30, which the first check guarantees.
        String backgroundLabel = getPackageManager().getBackgroundPermissionOptionLabel().toString();
        if (force) {
            if (DeviceInfo.isRussian()) {
                message = "Рекомендуется использовать\n<" + backgroundLabel + ">\nв системных настройках местоположения для " + title;
            } else message = "It is recommended to use option\n<" + backgroundLabel + ">\nin the System Location Settings for " + title;
            logError(message);
        } else if (!backgroundHintShown) {
            backgroundHintShown = true;
            if (DeviceInfo.isRussian()) {
                message = "Используйте <" + backgroundLabel + "> в системных настройках местоположения для " + title;
            } else message = "Use <" + backgroundLabel + "> in the system location settings for " + title;
            Toast.makeText(this, message, 1).show();
        }
    }

    private void switchLocation(boolean enable) {
        if (enable) {
            if (d.c_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                // The request is made at most once per process; later calls return silently until
                // gpsRequested is reset.
                if (gpsRequested) {
                    return;
                }
                gpsRequested = true;
                if (locationEnabled && c.c_2.e(this, "android.permission.ACCESS_FINE_LOCATION")) {
                    showLocationRationale();
                } else {
                    c.c_2.d(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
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
            Handler handler = mainHandler2;
            if (handler != null) {
                handler.post(postedRunnable);
            }
        } else {
            // -2 is the accuracy that logLocationFix writes as "Off".
            reportLocation(0.0, 0.0, 0.0, 0.0, 0L, -2, -1000, 0);
        }
    }

    /**
     * Overwrites filepack.ver with two big-endian ints: the current packVersion, then the given
     * version. Failures are ignored.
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
     * Only calls resetDeadline on the recorder, if one exists.
     */
    private static void closeLogs() {
        if (networkTask != null) {
            networkTask.resetDeadline();
        }
    }

    /**
     * The mode is stored before the permission check, so it is kept even when the method returns
     * to request RECORD_AUDIO with code 4. A non-zero mode sets a deadline 60 seconds ahead. Each
     * call starts a new thread on the same SoundRecorder instance.
     */
    private void startRecording(int requestedMode) {
        pendingAudioMode = requestedMode;
        if (d.c_2.a(this, "android.permission.RECORD_AUDIO") != 0) {
            c.c_2.d(this, new String[]{"android.permission.RECORD_AUDIO"}, 4);
            return;
        }
        if (networkTask == null) {
            networkTask = new SoundRecorder();
        }
        if (pendingAudioMode != 0) {
            networkTask.setDeadline(System.currentTimeMillis() + 60000L);
        }
        new Thread(networkTask).start();
    }

    private void playWavFile(String path) {
        // Backslashes are turned into slashes, so the name cut below is taken after the last '/'.
        boolean async = path.endsWith("*");
        String resolvedPath = async ? path.substring(0, path.length() - 1) : path;
        String cleanPath = resolvedPath.replace('\\', '/');
        String header;
        if (debugLogPath != null) {
            if (lastPlayTime > 0) {
                long elapsed = System.currentTimeMillis() - lastPlayTime;
                if (elapsed > 500) appendDebugLog("*** pause " + elapsed + " ms");
            }
            // Reset to 0 on a final part, so the pause check only measures gaps between parts of
            // one phrase.
            lastPlayTime = async ? System.currentTimeMillis() : 0;
            int cutIndex = cleanPath.lastIndexOf(47) + 1;
            String node = cleanPath.substring(cutIndex);
            // ".ru.wav" is 7 characters.
            if (node.endsWith(".ru.wav")) node = node.substring(0, node.length() - 7);
            header = node + ".";
            String marker;
            if (async) marker = "<<" + node + ">>+";
            else marker = "<<" + node + ">>";
            appendDebugLog(marker);
        } else {
            header = null;
        }
        // With gpsPending set, the file goes straight to playAudio and none of the buffering below
        // applies.
        if (gpsPending) {
            playAudio(cleanPath, async);
            return;
        }
        byte[] data;
        int position;
        try {
            File sourceFile = new File(cleanPath);
            int fileLength = (int) sourceFile.length();
            FileInputStream input = new FileInputStream(sourceFile);
            data = new byte[fileLength];
            position = input.read(data);
            input.close();
        } catch (Exception ignored) {
            if (async) {
                return;
            }
            // A synchronous call with an unreadable file still goes on, so parts already collected
            // in pendingAudio are flushed.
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
            // Chunk sizes are padded to an even count, so an odd-sized chunk is followed by one
            // skipped byte. From here on, position stops being the number of bytes read and
            // becomes the size of the last "data" chunk seen.
            for (int chunkOffset = 12; chunkOffset < position; chunkOffset += chunkSize + chunkSize % 2) {
                int chunkId = readIntLe(data, chunkOffset);
                chunkSize = readIntLe(data, chunkOffset + 4);
                chunkOffset += 8;
                if (chunkId == 544501094) {
                    sampleRateHz = readIntLe(data, chunkOffset + 4);
                    bitsPerSample = readShortLe(data, chunkOffset + 14);
                } else if (chunkId == 1635017060) {
                    audioDataOffset = chunkOffset;
                    position = chunkSize;
                }
            }
            // Files not at 22050 Hz and 16 bits are queued alone at their own rate. pendingAudio
            // is left as it is. Only 8- and 16-bit files get through; any other depth is dropped.
            if (position > 0 && (sampleRateHz != 22050 || bitsPerSample != 16)) {
                int silenceLength;
                int encoding;
                if (bitsPerSample != 8) {
                    if (bitsPerSample != 16) {
                        return;
                    }
                    // Silence of counter milliseconds in bytes. For example, counter 200 at 22050
                    // Hz, 16 bits gives 200 * 22050 * 2 / 1000 = 8820 bytes.
                    silenceLength = counter * sampleRateHz * 2 / 1000;
                    encoding = 2;
                } else {
                    silenceLength = counter * sampleRateHz / 1000;
                    encoding = 3;
                }
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRateHz, 4, encoding);
                // Rounds the sample bytes up to a whole number of minimum buffers, always leaving
                // at least one byte of zero tail. For example, min 4096 and 10000 bytes give
                // 12288; 8192 bytes also give 12288.
                int adjusted = minBufferSize * ((position + minBufferSize) / minBufferSize);
                // Packet layout: 12 leading bytes left for queuePacket, then the silence, then the
                // samples, then zero padding. The length passed on counts only silence plus
                // samples.
                byte[] audioPacket = new byte[adjusted + silenceLength + 12];
                System.arraycopy(data, audioDataOffset, audioPacket, silenceLength + 12, position);
                queuePacket(audioPacket, silenceLength + position, sampleRateHz, encoding, header);
                return;
            }
        }
        // A trailing '*' marks a part of a longer phrase. Parts are joined in pendingAudio and
        // only queued when a call without '*' arrives.
        if (async) {
            // Collect the samples until a file without the trailing '*' arrives
            if (position > 0) {
                if (pendingAudio == null) {
                    pendingAudio = new byte[position];
                    System.arraycopy(data, audioDataOffset, pendingAudio, 0, position);
                    if (debugLogPath != null) pendingLogLabel = header;
                } else {
                    byte[] buffer = new byte[pendingAudio.length + position];
                    System.arraycopy(pendingAudio, 0, buffer, 0, pendingAudio.length);
                    System.arraycopy(data, audioDataOffset, buffer, pendingAudio.length, position);
                    pendingAudio = buffer;
                    if (debugLogPath != null) pendingLogLabel = pendingLogLabel + header;
                }
            }
            return;
        }
        int silenceBytes = counter * 22050 * 2 / 1000;
        byte[] audioPacket;
        int packetLength;
        if (pendingAudio != null) {
            // bufferSize must be non-zero before a 22050 Hz packet is built, since it is used as a
            // divisor.
            int paddedLength = bufferSize * ((pendingAudio.length + position + bufferSize) / bufferSize);
            audioPacket = new byte[paddedLength + silenceBytes + 12];
            System.arraycopy(pendingAudio, 0, audioPacket, silenceBytes + 12, pendingAudio.length);
            if (position > 0) {
                System.arraycopy(data, audioDataOffset, audioPacket, silenceBytes + 12 + pendingAudio.length, position);
            }
            packetLength = position + (pendingAudio.length + silenceBytes);
            pendingAudio = null;
            if (debugLogPath != null) {
                header = pendingLogLabel + header;
                pendingLogLabel = null;
            }
        } else {
            // A synchronous call with no samples and nothing pending queues nothing.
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
        queuePacket(audioPacket, packetLength, 22050, 2, header);
    }

    /**
     * Writes only when DeviceInfo is ready and allowed and a path is set.
     */
    public static void logBilling(String message) {
        if (!DeviceInfo.isReady() || !DeviceInfo.isAllowed()) {
            return;
        } else if (billingLogPath == null) {
        } else {
            try {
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
     * Entries pile up in logBuffer until a call with flush set. The buffer is cleared only after a
     * successful write, so a failed flush is retried with the next one.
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

    private static void appendTraceLog(String message) {
        if (extCmdLogPath == null) {
            return;
        }
        try {
            // The timestamp includes milliseconds, unlike the main and billing logs.
            SimpleDateFormat format = new SimpleDateFormat("MMdd HH:mm:ss.S", Locale.US);
            Date now = new Date();
            FileWriter writer = new FileWriter(extCmdLogPath, true);
            writer.write(format.format(now) + " " + message + "\r\n");
            writer.flush();
            writer.close();
        } catch (Exception ignored) {
        }
    }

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
    private static void writeHeader(byte[] buffer, int offset, int value) {
        // For example, 22050 is stored as 0x22, 0x56, 0x00, 0x00.
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)(value >> 8 & 0xFF);
        buffer[offset + 2] = (byte)(value >> 16 & 0xFF);
        buffer[offset + 3] = (byte)(value >> 24 & 0xFF);
    }

    /**
     * Accuracy -1 and -2 log "On" and "Off". Otherwise flag bit 1 adds "~", 256 adds altitude, 8
     * adds speed and 16 adds the bearing truncated to an int. The writer stays open between calls.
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
                                Double.valueOf(latitude),
                                Double.valueOf(longitude)));
                builder.append(accuracy);
                line = line + builder.toString();
                if ((flags & 256) != 0) {
                    line = line + " alt=" + altitude;
                }
                if ((flags & 8) != 0) {
                    line = line + String.format(Locale.US, " spd=%.1f", Double.valueOf(speed));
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
     * Wraps only once. For example, 190 becomes -170 and -200 becomes 160, but values beyond ±540
     * stay out of range.
     */
    private static double normalizeLongitude(double longitude) {
        if (longitude < -180) {
            return longitude + 360;
        } else if (longitude > 180) {
            return longitude - 360;
        }
        return longitude;
    }

    /** Creates the folder under the data directory with a .nomedia marker so media scanners skip it. */
    private void ensureMediaFolder(String name) {
        String base = dataDir;
        String separator = File.separator;
        String folderPath = base + separator + name + separator;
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
     * Moves files, falling back to copyFile when rename fails. A file already present at the
     * destination is never overwritten and stays in the source. An empty or missing source creates
     * no destination folder.
     */
    private void copyDirectory(String sourcePath, String destPath, String[] extensions) {
        File sourceFileC  = new File(sourcePath);
        File destFileC = new File(destPath);
        if (!sourceFileC.exists()) return;
        String[] fileList = sourceFileC.list();
        if (fileList == null || fileList.length == 0) return;
        if (!destFileC.exists()) {
            if (!destFileC.mkdirs()) {
                appendLog("cannot make folder " + destPath, true);
                return;
            }
        }
        String separatorS = File.separator;
        if(!sourcePath.endsWith(separatorS)) {
            sourcePath += separatorS;
        }
        if(!destPath.endsWith(separatorS)) {
            destPath += separatorS;
        }
        int i = fileList.length;
        while (i-- > 0) {
            // With a list of extensions, only the files ending in one of them are moved
            if (extensions != null) {
                // Names are lower-cased before matching, so the extensions must be given in lower
                // case.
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
     * Concatenates raw resources prefix1, prefix2, … into one file: the first overwrites, the rest
     * append. For example, resources pack1 to pack3 leave index at 4 and return true. It returns
     * false when prefix1 is missing or any read or write fails.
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
                // continue in a do-while jumps to the condition, so the first missing index ends
                // the loop.
                if (id == 0) continue;
                InputStream inputStream = resources.openRawResource(id);
                FileOutputStream fileOutputStream = new FileOutputStream(dataDir + File.separator + target, index > 1);
                int n;
                while ((n = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                    fileOutputStream.write(buffer, 0, n);
                }
                inputStream.close();
                fileOutputStream.close();
            } while (id != 0);
            if (index > 1) modified = true;
        } catch (Exception e) {
        }
        return modified;
    }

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
                    // Emits chunks of exactly pendingAudioMode bytes and keeps the rest for the
                    // next message. For example, mode 3200 with 7000 buffered sends two chunks and
                    // keeps 600. An exact fit is sent and clears the buffer. With a mode of 0 or
                    // less, data only accumulates until message 1.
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
            // Message 1 flushes whatever is buffered, of any length, and resets the chunk size to
            // 0.
            if (audioBuffer != null) {
                OnSoundData(audioBuffer, audioBuffer.length, 16000, 16);
                audioBuffer = null;
            }
            pendingAudioMode = 0;
        }
    }

    /**
     * Before the native side is ready, only the latest command is kept; earlier ones are
     * overwritten. Commands are traced only when actually sent.
     */
    private void runExtCommand(String command) {
        if (nativeReady) {
            appendTraceLog(command);
            OnExtCommand(command);
        } else {
            pendingCommand = command;
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The notification with id 0 is cancelled 5 seconds after the toast, on the thread that
        // handles the intent.
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        String token = intent.getStringExtra("FBNotificatorToken");
        if (token != null) {
            OnSetToken(251, 0, token);
        }
        String toastText = intent.getStringExtra("showtoast");
        if (toastText != null) {
            Toast.makeText(this, toastText, 0).show();
        }
        String toastAndClearText = intent.getStringExtra("showtoast&clearnotification");
        if (toastAndClearText != null) {
            Toast.makeText(this, toastAndClearText, 0).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(0);
                }
            }, 5000L);
        }
    }

    /**
     * Sends message 807 only when the state is 0 or above 1, then marks it 0. Nothing is sent
     * while it is unset (-1) or 1.
     */
    private void resetSystemState() {
        int state = systemState;
        if (state < 0) {
            return;
        }
        if (state == 1) {
            return;
        }
        OnNativeSystemMessage(807, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
        systemState = 0;
    }

    /**
     * Any step that is not positive lowers the volume by one. Stepping below zero vibrates and
     * keeps it at 0. The mute state is updated before the new volume is applied.
     */
    private void changeVolume(int step) {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager == null) {
            return;
        }
        int streamVolume = audioManager.getStreamVolume(3);
        int streamMaxVolume = audioManager.getStreamMaxVolume(3);
        if (step > 0) {
            streamVolume++;
        } else {
            streamVolume--;
        }
        if (streamVolume < 0) {
            setCompassMode(250);
            streamVolume = 0;
        }
        if (streamVolume > streamMaxVolume) {
            streamVolume = streamMaxVolume;
        }
        updateMuteState(streamVolume <= 0, audioBusy);
        audioManager.setStreamVolume(3, streamVolume, 5);
        appendDebugLog("stream[3] volume " + streamVolume + "/" + streamMaxVolume);
    }

    private void setCompassMode(int mode) {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        PlatformHelper.vibrateFor(vibrator, mode);
    }

} // CityGuide class
