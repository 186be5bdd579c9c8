package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.valsanor.player.services.BackendService;

import java.nio.file.Path;

import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class RestoreLoginTest extends AppTestBase {

    @Test
    void nextStartShowsSavedNameGameModeAndAutoHashChoice() throws Exception {
        assertNotEquals(Path.of(System.getProperty("user.dir")).toAbsolutePath(), workDir);
        // A fresh working directory's empty hashInput.txt leaves the box unticked.
        assertFalse(lookup("#checkboxIcon").<ImageView>query().isVisible());
        login("Bob", "pw", "GTA V");
        assertEquals("No", read("hashInput.txt"));

        BackendService.stopBackend();
        FxToolkit.cleanupStages();
        FxToolkit.registerStage(Stage::new);
        app = FxToolkit.setupApplication(ValsaNorPlayerApp.class);

        assertEquals("Bob", lookup("#usernameField").queryTextInputControl().getText());
        assertEquals("GTA V", lookup("#gameModeComboBox").<String>queryComboBox().getValue());
        assertEquals("GTA V Player Name", lookup("#usernameField").queryTextInputControl().getPromptText());
        assertFalse(lookup("#checkboxIcon").<ImageView>query().isVisible());
    }
}
