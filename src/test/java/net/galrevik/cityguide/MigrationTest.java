/*
 * On the first start after an install, the app moves known files from a sibling old folder into
 * the data dir, rewrites settings.ini for the new places, logs each file it cannot move and writes
 * filepack.ver. The helpers keep .ini files in UTF-16 and the rest in UTF-8, so the checks compare
 * text, not bytes.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.Files;

import org.junit.Test;

/** The first start after an install (no filepack.ver) moves the old folder in, then extracts the packs. */
public class MigrationTest extends StartedApp {
    static Charset charset(String name) {
        return name.endsWith(".ini") ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
    }

    static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath(), charset(name));
    }

    static void write(File dir, String name, String text) throws Exception {
        new File(dir, name).getParentFile().mkdirs();
        Files.writeString(new File(dir, name).toPath(), text, charset(name));
    }

    @Test
    public void firstStartMovesTheOldFolderIn() throws Exception {
        // root is three directories above the data dir; the old folder and the expected maps
        // folder both sit under it.
        File data = dataDir(), root = data.getParentFile().getParentFile().getParentFile(), old = new File(root, "City Guide");
        write(old, "settings.ini", "CRC32=77\nsubset_mapsdir=" + old + "/CGMaps/\nsubset_mapsdir_web=/sd/web/\nLicenceKey=K\n");
        for (String name : new String[] {"MapsLic.bin", "license.0A0B0C0D", "QM.dat", "notes.txt", "Routes/a.rte", "tracks/t.plt",
                "CGMaps/m.cgnet", "CGMaps/m.txt"}) {
            write(old, name, name);
        }
        // A QM.dat already in the data dir is kept over the old one, and a plain file named tracks
        // blocks that folder, so moving t.plt must fail and be logged.
        write(data, "QM.dat", "kept");
        write(data, "tracks", "a file where the folder goes");
        start();

        File maps = new File(root, "Android/data/net.galrevik.geonet/files/CGMaps");
        // CRC32 comes back as 1, lines end in CRLF and both map dirs point at the new places,
        // while LicenceKey passes through unchanged.
        assertEquals("CRC32=1\r\nsubset_mapsdir=" + maps + "\r\nsubset_mapsdir_web=" + data + "/CGMaps/\r\nLicenceKey=K\r\n",
                read(data, "settings.ini"));
        assertEquals("MapsLic.bin license.0A0B0C0D kept Routes/a.rte CGMaps/m.cgnet", read(data, "MapsLic.bin") + " "
                + read(data, "license.0A0B0C0D") + " " + read(data, "QM.dat") + " " + read(data, "Routes/a.rte") + " " + read(maps, "m.cgnet"));
        assertFalse(new File(data, "notes.txt").exists() || new File(old, "Routes/a.rte").exists() || new File(old, "CGMaps/m.cgnet").exists());
        // m.txt is left behind in the old folder, which gets a __notinuse__ marker.
        assertTrue(new File(old, "CGMaps/m.txt").exists() && new File(old, "__notinuse__").exists());
        assertTrue(read(data, "log/log.txt").endsWith(" cannot transfer " + old + "/tracks/t.plt\r\n"));
        DataInputStream version = new DataInputStream(new FileInputStream(new File(data, "filepack.ver")));
        assertEquals("1 8", version.readInt() + " " + version.readInt());
        version.close();
    }
}
