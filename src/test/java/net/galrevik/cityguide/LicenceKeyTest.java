package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A licence file with another first line fails; a plain key then asks to confirm the licence number. */
public class LicenceKeyTest extends StartedApp {
    // The licence file and settings.ini (UTF-16 with a byte order mark) for the next cold start.
    static void layOut(String licence, String key) throws Exception {
        File dir = dataDir();
        dir.mkdirs();
        String ext = String.format(Locale.US, "%08X", CityGuide.GetLicFileExt("9774d56d682e549c"));
        Files.write(new File(dir, "license." + ext).toPath(), licence.getBytes(StandardCharsets.UTF_8));
        String ini = "\uFEFF[Main]\r\nLicenceKey=" + key + "\r\n";
        Files.write(new File(dir, "settings.ini").toPath(), ini.getBytes(StandardCharsets.UTF_16LE));
    }

    @Test
    public void licenceWithAnotherHeaderAsksToConfirmTheNumber() throws Exception {
        layOut("MIT CityGuide\nAB-12\nsigned\n", "AB12");
        start();
        assertTrue(trace().contains("OnReapplicate ~upddeviceid "));
        assertEquals("Program license will be reactivated!\r\n\r\nLicense Number confirmation required",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
