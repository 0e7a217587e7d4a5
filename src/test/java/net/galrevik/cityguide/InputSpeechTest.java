/*
 * Registers a resolvable activity for the speech recognition intent before the cold start, then
 * runs SpeechRecognize twice. The first run delivers two matches with RESULT_OK, and the second
 * delivers a network error result. After each, the test waits for the engine command that reports
 * the outcome.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Speech recognition through a recognizer app that the cold start finds. */
public class InputSpeechTest extends StartedApp {
    @Test
    public void recognizerMatchesAndErrorsReachTheEngine() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "org.example.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // This comes before start(), since the cold start is what finds the recognizer; only the
        // intent's action has to match.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        start();
        run("SpeechRecognize");
        IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // The request code is checked as it stands, and both results below are delivered against
        // the asked intent.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH + " 49630", asked.intent.getAction() + " " + asked.requestCode);
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("first", "second"))));
        // The matches arrive in order, one per line after the status word OK.
        until(() -> trace().contains("OnExtCommand cgcmd speechrecognize OK\nfirst\nsecond\n"));
        run("SpeechRecognize");
        asked = shadowOf(app).getNextStartedActivityForResult();
        // A result with no data and the network error code comes out as the ERROR_NETWORK status.
        shadowOf(app).receiveResult(asked.intent, RecognizerIntent.RESULT_NETWORK_ERROR, null);
        until(() -> trace().contains("OnExtCommand cgcmd speechrecognize ERROR_NETWORK\n"));
    }
}
