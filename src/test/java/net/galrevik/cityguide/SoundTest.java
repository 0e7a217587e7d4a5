/*
 * Drives the app's sound through Robolectric shadows of audio tracks, media players, audio focus,
 * telephony and recording. Every byte written to an AudioTrack is gathered per track in start
 * order, so a test compares what played with the expected silence plus wav samples. Tests share
 * one JVM and the cold start's activity, kept in host, so each finds the state the earlier ones
 * left, such as queued recordings.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import java.io.*;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Sound with log/sound.txt on and .silencer 20: 882 bytes of silence at 22050 Hz, 16 bits. */
public class SoundTest extends StartedApp {
    static final String MIC = "android.permission.RECORD_AUDIO";
    static CityGuide host; // the cold start's activity runs the engine's commands
    /**
     * tracks holds each track once, in the order of its first write, and played holds its bytes;
     * the collections are concurrent because the listeners may run on threads other than the
     * test's.
     */
    final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    final Map<AudioTrack, ByteArrayOutputStream> played = new ConcurrentHashMap<>();
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * The log and .silencer are written before start() so the app finds them when it starts; 20 ms
     * of silence at 22050 Hz is 441 samples, 882 bytes at 16 bits.
     */
    @Before
    public void startApp() throws IOException {
        new File(dataDir(), "log").mkdirs();
        Files.write(new File(dataDir(), "log/sound.txt").toPath(), new byte[0]);
        Files.write(new File(dataDir(), ".silencer").toPath(), "20".getBytes());
        // putIfAbsent returns null only for a track's first chunk, which is when the track joins
        // the list.
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> {
            if (played.putIfAbsent(t, new ByteArrayOutputStream()) == null) tracks.add(t);
            played.get(t).write(d, 0, d.length);
        });
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // errors as on a device
            players.add(s);
        });
        grant("android.permission.ACCESS_NETWORK_STATE"); // granted at install: no request is left pending
        start();
        // Only the first activity is kept: static fields outlive each test in this JVM, and later
        // starts leave host as it is.
        host = host == null ? app : host;
    }

    static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    // A mono wav in the data dir with n sample bytes; gives its path.
    static String wav(String name, int rate, int bits, int n) throws IOException {
        // The header is 44 bytes: putInt(4, ...) writes the RIFF size over xxxx without moving the
        // position, so the next putInt(16) is the fmt size, and 0x10001 in little-endian is format
        // 1 then 1 channel. At 22050 Hz and 16 bits the byte rate is 44100 and the block size 2.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFFxxxxWAVEfmt ".getBytes()).putInt(4, 36 + n).putInt(16).putInt(0x10001).putInt(rate)
                .putInt(rate * bits / 8).putShort((short) (bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt(n).put(samples(n));
        File file = new File(dataDir(), name);
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    static byte[] samples(int n) {
        byte[] s = new byte[n];
        // Bytes cycle from 1 to 99 and are never zero, so samples cannot pass for silence, and a
        // lost or shifted chunk shows.
        for (int i = 0; i < n; i++) s[i] = (byte) (i % 99 + 1);
        return s;
    }

    // The i-th track played the silence, then the samples of files of the given sizes.
    void played(int i, int silence, int... sizes) {
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(new byte[silence], 0, silence);
        for (int n : sizes) want.write(samples(n), 0, n);
        // Waits for at least the expected count, then compares exactly, so extra bytes fail as
        // well.
        until(() -> tracks.size() > i && played.get(tracks.get(i)).size() >= want.size());
        assertArrayEquals(want.toByteArray(), played.get(tracks.get(i)).toByteArray());
    }

    // The audio system reports the i-th track's marker (3).
    void end(int i) throws Exception {
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class,
                int.class, Object.class);
        post.setAccessible(true);
        // AudioTrack's private static native callback gets a weak reference to the track, the form
        // in which events are handed to it, so the marker reaches the app's listener for that
        // track.
        post.invoke(null, new WeakReference<>(tracks.get(i)), 3, 0, 0, null);
    }

    ShadowAudioManager focus() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    // The queue has emptied since the focus was last asked for.
    boolean focusGivenBack() {
        ShadowAudioManager.AudioFocusRequest asked = focus().getLastAudioFocusRequest();
        // Identity comparison: a fresh request after an abandon makes this false again until the
        // queue empties once more.
        return asked != null && asked.audioFocusRequest == focus().getLastAbandonedAudioFocusRequest();
    }

    static String log() throws IOException {
        return new String(Files.readAllBytes(new File(dataDir(), "log/sound.txt").toPath()));
    }

    @Test
    public void wavPhrasePlaysJoinedAfterItsSilenceUnderAudioFocus() throws Exception {
        // Both files share 22050 Hz and 16 bits, so they play joined on one track after one
        // 882-byte silence.
        engine("|" + wav("a.wav", 22050, 16, 3000) + "|" + wav("b.wav", 22050, 16, 3000));
        played(0, 882, 3000, 3000);
        assertEquals(22050, tracks.get(0).getSampleRate());
        assertFalse(focusGivenBack());
        end(0);
        until(this::focusGivenBack);
        // 12 + 882 + 6000 padded to 6144, whole buffers of 1024
        for (String line : new String[] {"added 7038 <<a.wav.b.wav>>", "started 7038", "finished"}) {
            assertTrue(line, log().contains(line));
        }
    }

    @Test
    public void otherRatesPlayAloneOneAtATimeOnlyAtEightOrSixteenBits() throws Exception {
        // The 24-bit file is never played, and d.wav gets its track only after c.wav's end is
        // reported.
        engine(wav("c.wav", 11025, 8, 500));
        engine(wav("e.wav", 22050, 24, 600));
        engine(wav("d.wav", 16000, 16, 800));
        // 20 ms at 11025 Hz is 220 one-byte samples.
        played(0, 220, 500);
        // The pause would let a second track start early if one were going to; only one may exist.
        Thread.sleep(300);
        assertEquals(1, tracks.size());
        assertEquals(3, tracks.get(0).getAudioFormat()); // 8 bits
        end(0);
        // At 16000 Hz, 320 two-byte samples make 640 bytes of silence.
        played(1, 640, 800);
        assertEquals(16000, tracks.get(1).getSampleRate());
        end(1);
        until(this::focusGivenBack);
        assertEquals(2, tracks.size());
    }

    @Test
    public void promptsAreDroppedWhileSoundIsBlocked() throws Exception {
        String a = wav("a.wav", 22050, 16, 1000);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call blocks sound, and a prompt sent meanwhile is dropped, not kept for later.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        run(a); // dropped
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(a);
        played(0, 882, 1000);
        // A transient loss, told to the listener the app gave with its request, blocks new prompts
        // while the current one plays on to its marker.
        focus().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        run(a); // dropped
        end(0);
        until(this::focusGivenBack);
        run(a); // the focus is asked anew
        played(1, 882, 1000);
        end(1);
        until(this::focusGivenBack);
        assertEquals(2, tracks.size());
    }

    @Test
    public void soundWhoseEndNeverComesIsGivenUpAfterItsDeadline() throws Exception {
        String a = wav("a.wav", 22050, 16, 100);
        // No marker is ever reported for this track, so the app has to give it up by itself; the
        // second play shows the queue moved on.
        engine(a);
        played(0, 882, 100);
        Thread.sleep(5100); // 22 ms of sound + 5 s
        engine(a);
        played(1, 882, 100);
        end(1);
        until(this::focusGivenBack);
        assertTrue(log().contains("*** abnormal termination"));
    }

    @Test
    public void mediaPlayerModePlaysFilesOneAfterTheOther() throws Exception {
        String a = wav("a.wav", 22050, 16, 3000), b = wav("b.wav", 11025, 8, 500);
        // Durations of 800 and 300 ms mean 800 ms of main-looper time finishes a.wav, after which
        // the same player is given b.wav.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new MediaInfo(800, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new MediaInfo(300, 0));
        // Until UseMPlayer 0, files go to MediaPlayer, so no AudioTrack is written.
        run("UseMPlayer 1");
        engine("|" + a + "|" + b);
        until(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(a), player.getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(DataSource.toDataSource(b), player.getDataSource());
        run("Volume 40");
        assertEquals(0.4f, player.getLeftVolume(), 0.001f);
        run("UseMPlayer 0");
        // Back on AudioTrack, this is the test's first track.
        engine(a);
        played(0, 882, 3000);
        end(0);
        until(this::focusGivenBack);
    }

    @Test
    public void volumeCommandsAndKeys() {
        AudioManager commands = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        run("Volume 50");
        run("AudioStream 4");
        assertEquals(3, commands.getStreamVolume(4)); // 50% of 7
        run("Volume 1");
        // 1% of 7 would round down to 0, yet stream 4 is set to 1.
        assertEquals(1, commands.getStreamVolume(4));
        run("AudioStream 3");
        AudioManager keys = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Stream 3 at 0 leaves a down key nothing to lower: the app vibrates 250 ms and toasts
        // Sound Off, and an up key then sets 1 with Sound On.
        keys.setStreamVolume(3, 0, 0);
        app.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN)); // below 0
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("Sound Off", ShadowToast.getTextOfLatestToast());
        app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, keys.getStreamVolume(3));
        assertEquals("Sound On", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Static so the source provider, run when the app makes a recorder, can hand it to the test.
     */
    static AudioRecord recorder; // the last one the app made

    // 8000 bytes each 250 ms, as 16 kHz 16-bit sound comes, or the error.
    static void microphone(int error) {
        // Each read sleeps n / 32 ms, the pace of 16 kHz 16-bit sound at 32 bytes a ms, so 8000
        // bytes take 250 ms; a negative error is returned in place of the count.
        ShadowAudioRecord.setSourceProvider(made -> {
            recorder = made;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                    CityGuide.sleep(n / 32);
                    return error < 0 ? error : n;
                }
            };
        });
    }

    // StopSounder 700 ms into StartSounder: the whole buffer goes to the engine.
    void recordAndStop() throws Exception {
        microphone(0);
        run("StartSounder");
        // The 1523 message with 1 is awaited before the 700 ms are timed.
        until(() -> trace().contains("OnNativeSystemMessage 1523 1 "));
        Thread.sleep(700);
        run("StopSounder");
        // The backreference needs the two numbers after OnSoundData to be equal.
        until(() -> trace().matches("(?s).*OnSoundData (\\d+) \\1 16000 16.*"));
    }

    @Test
    public void streamRecordingAsksSendsChunksAndFailuresLeaveNoDeadline() throws Exception {
        microphone(0);
        run("StartSounderStream 3");
        // Code 4 is the request for the microphone; the grant is then fed back through the result
        // dispatch that Activity.requestPermissions uses.
        assertEquals(4, shadowOf(host).getLastRequestedPermission().requestCode);
        grant(MIC);
        shadowOf(host).internalCallDispatchActivityResult("@android:requestPermissions:", 4, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {MIC})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        until(() -> trace().contains("OnSoundData 32000 24576 16000 16")); // 4 reads of 8000
        run("StopSounder");
        until(() -> trace().matches("(?s).*OnSoundData (\\d+) \\1 16000 16.*")); // the rest
        // Reads now fail with -3: the start reports 1523 with 0, hands the engine an empty sound,
        // and the recorder ends up uninitialized.
        microphone(-3);
        run("StartSounder");
        until(() -> trace().contains("OnNativeSystemMessage 1523 0 ") && trace().contains("OnSoundData null 0 0 0"));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState()); // the microphone is let go
        Thread.sleep(10100); // past the failed recording's 10 s
        // The mark moves so that recordAndStop matches only what the new recording writes.
        traceMark = TRACE.length();
        recordAndStop();
    }

    @Test
    public void engineSoundPlaysWhatGetSoundGivesUntilStopped() throws Exception {
        while (CityGuide.GetSound() != null); // earlier tests' recordings
        run("StartSoundPlay");
        // An engine sound plays with no leading silence, at the rate given with it.
        CityGuide.OnSoundData(samples(3000), 3000, 16000, 16);
        run("SoundPlay");
        played(0, 0, 3000);
        assertEquals(16000, tracks.get(0).getSampleRate());
        run("StopSoundPlay");
        // After StopSoundPlay the queued sound is not taken, so GetSound still returns it.
        CityGuide.OnSoundData(samples(3000), 3000, 16000, 16);
        run("SoundPlay");
        assertNotNull(CityGuide.GetSound());
    }

    @Test
    public void radioPlaysInetradioTxtStationUntilNextInetRadio() throws Exception {
        String url = "http://127.0.0.1/radio";
        // The file's first line is a 40-character station name, cut to 32 in the toast; the second
        // line is its address.
        Files.write(new File(dataDir(), "inetradio.txt").toPath(), ("R".repeat(40) + "\n" + url).getBytes());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new MediaInfo(9000, 0));
        run("InetRadio");
        assertTrue(ShadowToast.showedToast("Starting " + "R".repeat(32) + "...\nBuffering..."));
        until(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
        run("InetRadio");
        assertEquals(State.END, players.get(0).getState());
        // Pressed again while the first press's player is still being made: the second press stops it.
        CountDownLatch pressed = new CountDownLatch(1);
        players.clear();
        // The spin runs only on a thread without a looper, holding a player made off the main
        // thread until the second press has been sent.
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            players.add(s);
            while (Looper.myLooper() == null && pressed.getCount() > 0) Thread.yield();
        });
        engine("InetRadio");
        run("InetRadio");
        pressed.countDown();
        // Half a second of idling gives a late start time to happen before the checks.
        long settled = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > settled);
        assertEquals(1, players.size());
        assertNotEquals(State.STARTED, players.get(0).getState());
    }

    @Test
    public void radioDefaultStationErrorsAndOffline() throws Exception {
        new File(dataDir(), "inetradio.txt").delete();
        Uri citywave = Uri.parse("http://stream.citywave.example:8000/std-mp3");
        // The default station's address fails with an IOException, whose message ends the error
        // toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, citywave), new IOException("no stream"));
        engine("InetRadio"); // the error's toast may come before a marker's
        until(() -> ShadowToast.showedToast("Media Player error: -38/0\nno stream"));
        assertTrue(ShadowToast.showedToast("Starting CITYWAVE\nBuffering..."));
        run("InetRadio*noInet");
        assertTrue(ShadowToast.showedToast("Program is off-line"));
    }
}
