package net.galrevik.cityguide;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** An answer that arrives once the app is exiting is not handed to the engine. */
public class FilesExitTest extends StartedApp {
    @Test
    public void noAnswerIsHandedOnOnceTheAppIsExiting() throws Exception {
        start();
        CompletableFuture<Void> gate = new CompletableFuture<>();
        run("HttpRequest 9 " + FilesTest.echo(gate));
        // A refused phone permission ends the app (its Exit button is not pressed).
        app.onRequestPermissionsResult(2, new String[] {"android.permission.READ_PHONE_STATE"}, new int[] {-1});
        gate.complete(null);
        Thread.sleep(1000);
        assertFalse(trace().contains("OnHttpRequestData"));
    }
}
