/*
 * Starts the app in a child JVM with a fresh temporary home. The nested Launcher runs
 * Application.launch on a separate thread and polls every 200 ms until the primary stage is
 * showing. It then fires a window close request on the JavaFX thread. The test waits up to 60 s
 * for the child to exit with code 0. It then checks that the working directory kept
 * player_balance.log and lost pc_speed.txt.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** Runs the app in its own JVM, since closing its window ends the JVM. */
class CloseWindowTest {

    /** Starts the app, then sends its window the close request that a window manager sends. */
    static class Launcher {
        /**
         * main returns once the close event is queued. The child JVM stays up until the non-daemon
         * launch thread returns from Application.launch.
         */
        public static void main(String[] args) throws Exception {
            new Thread(() -> Application.launch(ValsaNorPlayerApp.class)).start();
            Stage stage;
            do {
                // getPrimaryStage is null until the app's start has run, and the loop also waits
                // until the stage is showing, so the close request reaches a visible window.
                Thread.sleep(200);
                stage = ValsaNorPlayerApp.getPrimaryStage();
            } while (stage == null || !stage.isShowing());
            Stage window = stage;
            // The event is fired through runLater because JavaFX scene objects must be used on the
            // JavaFX thread.
            Platform.runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        }
    }

    @Test
    void closingTheWindowStopsTheAppAndClearsTheSpeedSetting() throws Exception {
        Path home = Files.createTempDirectory("valsanor-close");
        // The child gets this JVM's class path, so Launcher and the app classes resolve.
        // -Duser.home points the app's working directory at the temporary home.
        Process app = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, Launcher.class.getName()).inheritIO().start();
        try {
            assertTrue(app.waitFor(60, TimeUnit.SECONDS), "the app did not exit");
            assertEquals(0, app.exitValue());
            assertTrue(Files.exists(home.resolve(".kmcoinplayer/player_balance.log")));
            assertFalse(Files.exists(home.resolve(".kmcoinplayer/pc_speed.txt")));
        } finally {
            // This kills the child if it timed out; a child that already exited is unaffected.
            app.destroyForcibly();
        }
    }
}
