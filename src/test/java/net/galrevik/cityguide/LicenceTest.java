package net.galrevik.cityguide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check of the cold start, with a licence file that matches the key in settings.ini. */
public class LicenceTest extends StartedApp {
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
    public void matchingLicenceSendsNoDeviceIdUpdate() throws Exception {
        layOut("MIT City Guide\nAB-CD-12\nsigned\n", "abcd-12");
        start();
        assertTrue(trace().contains("GetLicFileExt 9774d56d682e549c"));
        assertFalse(trace().contains("~upddeviceid"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
