/*
 * Seeds a temporary working directory with a "Slow" speed setting and a source that makes javac
 * print a great deal. It then starts the app from the module path. The app must exit within 60 s,
 * having compiled ValsaNor2.class and removed pc_speed.txt. A ValsaNor2 process must still be
 * running after the app is gone.
 */
package com.valsanor.player;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the app in its own JVM, started from the module path as the README's start does. */
class LegacyLoginTest {

    @Test
    void slowSettingStartsLegacyLoginAndExits() throws Exception {
        Path home = Files.createTempDirectory("valsanor-legacy");
        // The working directory is created before launch so that its files can be seeded.
        Path workDir = Files.createDirectories(home.resolve(".kmcoinplayer"));
        Files.writeString(workDir.resolve("pc_speed.txt"), "Slow");
        // A source whose hundred long warnings are more javac output than a pipe holds.
        String noisy = "        new Integer(0), // " + "x".repeat(1000) + "\n";
        // If javac's output were not read while it compiled, the compile could stall and the exit
        // check below would time out.
        Files.writeString(workDir.resolve("Noisy.java"), "class Noisy { Object[] values = {\n" + noisy.repeat(100) + "}; }\n");
        // Keeps only class path entries that end in the classes folder or contain openjfx. For
        // example, ".../target/classes" passes, while ".../target/test-classes" fails because it
        // ends in "-classes", so test libraries stay off the module path.
        String modulePath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.endsWith(File.separator + "classes") || entry.contains("openjfx"))
                .collect(joining(File.pathSeparator));
        // -m starts the app by module name, so the module descriptor is used.
        Process app = new ProcessBuilder("java", "--module-path", modulePath, "-Duser.home=" + home,
                "-m", "valsanor.player/com.valsanor.player.ValsaNorPlayerApp").inheritIO().start();
        List<ProcessHandle> legacy = List.of();
        try {
            assertTrue(app.waitFor(60, TimeUnit.SECONDS), "the app did not exit");
            assertTrue(Files.exists(workDir.resolve("ValsaNor2.class")));
            assertFalse(Files.exists(workDir.resolve("pc_speed.txt")));
            Thread.sleep(1000);
            // allProcesses is used because ValsaNor2 was started by the child app, which has
            // exited, so it is no longer a descendant of this JVM. The leading space makes
            // ValsaNor2 match only as a separate last argument.
            legacy = ProcessHandle.allProcesses()
                    .filter(process -> process.info().commandLine().orElse("").endsWith(" ValsaNor2")).toList();
            assertFalse(legacy.isEmpty(), "ValsaNor2 is not running");
        } finally {
            app.destroyForcibly();
            // destroy asks the remaining ValsaNor2 process to end, so no window is left after the
            // test.
            legacy.forEach(ProcessHandle::destroy);
        }
    }
}
