package com.velrerix.tcserver.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files of the tests.
 */
public class TestFiles {

    /** The catalina.home that the build lays out, with jasypt and bcprov in lib/security. */
    public static final File BUILT_HOME = new File(System.getProperty("catalina.home"));

    /**
     * Overwrites f with the content as UTF-8.
     */
    public static File write(File f, String content) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** A new temporary file with this content. */
    public static File file(String content) throws IOException {
        // The file is not deleted here; it stays in the temporary directory.
        return write(Files.createTempFile("test", ".txt").toFile(), content);
    }

    /** A catalina.home of its own whose lib/security holds copies of the real jars. */
    public static File catalinaHome() throws IOException {
        File home = Files.createTempDirectory("home").toFile();
        File security = new File(home, "lib/security");
        security.mkdirs();
        // The build must have laid out lib/security under catalina.home; otherwise listFiles
        // returns null.
        for (File jar : new File(BUILT_HOME, "lib/security").listFiles()) {
            Files.copy(jar.toPath(), new File(security, jar.getName()).toPath());
        }
        return home;
    }
}
