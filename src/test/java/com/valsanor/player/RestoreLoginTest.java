/*
 * Logs in, then restarts the app in the same JVM and working directory. The login screen must come
 * back with the saved name, the game mode, the prompt text for that mode, and the unticked
 * auto-hash box.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

class RestoreLoginTest extends AppTestBase {

    @Test
    void nextStartShowsSavedNameGameModeAndAutoHashChoice() throws Exception {
        // The working directory must be under the temporary home, not the folder the tests run
        // from, so the saved files start empty.
        assertNotEquals(Path.of(System.getProperty("user.dir")).toAbsolutePath(), workDir);
        // A fresh working directory's empty hashInput.txt leaves the box unticked.
        assertFalse(lookup("#checkboxIcon").<ImageView>query().isVisible());
        login("Bob", "pw", "GTA V");
        // The unticked box is saved as "No".
        assertEquals("No", read("hashInput.txt"));

        // These run the same teardown and setup as between tests, so the second start reads only
        // what the first one wrote.
        closeWindows();
        startApp();

        assertEquals("Bob", lookup("#usernameField").queryTextInputControl().getText());
        assertEquals("GTA V", lookup("#gameModeComboBox").<String>queryComboBox().getValue());
        // The prompt text follows the restored game mode.
        assertEquals("GTA V Player Name", lookup("#usernameField").queryTextInputControl().getPromptText());
        assertFalse(lookup("#checkboxIcon").<ImageView>query().isVisible());
    }
}
