package net.galrevik.cityguide;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

/**
 * Platform calls shared by the activity and its audio threads: mono audio tracks, the player's
 * stream, audio focus for voice prompts, the phone's id, vibration and the GPS service.
 */
final class PlatformHelper {
    static AudioTrack createAudioTrack(int stream, int sampleRate, int encoding, int bufferSize) {
        return new AudioTrack(stream, sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding, bufferSize, AudioTrack.MODE_STREAM);
    }

    static void setAudioStream(MediaPlayer player, int stream) {
        player.setAudioStreamType(stream);
    }

    // Asks for transient focus on the prompt stream; CityGuide.audioFocusListener hears when another app
    // takes it.
    static void requestAudioFocus() {
        AudioManager manager = (AudioManager) CityGuide.instance.getSystemService(Context.AUDIO_SERVICE);
        if (CityGuide.audioFocusListener == null) {
            CityGuide.audioFocusListener = new CityGuide.AudioFocusListener();
        }
        CityGuide.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(CityGuide.audioStream).build())
                .setOnAudioFocusChangeListener(CityGuide.audioFocusListener)
                .build();
        manager.requestAudioFocus(CityGuide.audioFocusRequest);
    }

    // Gives the focus back once the prompt queue is empty. No gain is heard after that, so a loss
    // heard before it no longer holds sound back: the next prompt asks anew.
    static void finishPlayback() {
        AudioFocusRequest request = CityGuide.audioFocusRequest;
        if (request != null) {
            CityGuide.audioFocusRequest = null;
            ((AudioManager) CityGuide.instance.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(request);
            CityGuide.AudioFocusListener listener = CityGuide.audioFocusListener;
            if (listener != null) {
                listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    static void abandonAudioFocus() {
        finishPlayback();
        CityGuide.audioFocusListener = null;
    }

    static String getDeviceIdentifier(TelephonyManager telephonyManager) {
        return telephonyManager.getDeviceId();
    }

    static void vibrateFor(Vibrator vibrator, int millis) {
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    static boolean startGpsService(Context context, ServiceConnection connection) {
        try {
            return context.bindService(new Intent(context, GPSService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            return false;
        }
    }
}
