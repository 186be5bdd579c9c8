/*
 * Checks a freshly started app in three ways. The first test checks the window, the stylesheet and
 * the working files that exist before any login. The second checks that login validates name, then
 * password, then game mode, and that the Discord and Docs links report the missing browser in
 * dialogs. The third checks which files a login writes and that it leads to the two-tab main
 * screen.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartLoginTest extends AppTestBase {

    @Test
    void startCreatesWorkingFilesAndShowsLoginScreen() throws Exception {
        Stage stage = ValsaNorPlayerApp.getPrimaryStage();
        assertTrue(stage.isShowing());
        assertEquals("ValsaNor Player", stage.getTitle());
        assertTrue(stage.getScene().getStylesheets().get(0).endsWith("/css/valsanor.css"));
        assertTrue(lookup("#usernameField").tryQuery().isPresent());
        // These files already exist before any login, so starting the app creates them.
        assertTrue(Files.isRegularFile(workDir.resolve("Program_Files/txPanelPlayer.txt")));
        assertTrue(Files.isRegularFile(workDir.resolve("player_balance.log")));
        // A new working directory gets "Fast" as its speed setting.
        assertEquals("Fast", read("pc_speed.txt"));
    }

    @Test
    void missingInputAndMissingBrowserGiveErrorDialogs() {
        // Each check is reached only after the one before it passes, and each dialog is closed
        // before the next click.
        clickOn("Login");
        closeDialog("Player name is required");

        clickOn("#usernameField").write("Alice");
        clickOn("Login");
        closeDialog("Password is required");

        clickOn("#passwordField").write("secret");
        ComboBox<String> gameMode = lookup("#gameModeComboBox").queryComboBox();
        // The game mode is cleared on the JavaFX thread so that only that check can fail.
        interact(() -> gameMode.setValue(null));
        clickOn("Login");
        closeDialog("Please select a game mode");
        // No failed attempt may reach the main screen.
        assertFalse(lookup(".tab-pane").tryQuery().isPresent());

        // No desktop browser on this machine: the link reports it.
        clickLink("Discord");
        closeDialog("Failed to open browser");
        clickLink("Docs");
        closeDialog("Failed to open browser");
    }

    @Test
    void loginSavesChoicesAndShowsMainScreen() throws Exception {
        StackPane box = lookup("#checkboxBox").query();
        // The starting state is read rather than assumed, and the click must flip both the style
        // class and the icon.
        boolean ticked = lookup("#checkboxIcon").<ImageView>query().isVisible();
        clickOn(box);
        assertEquals(!ticked, box.getStyleClass().contains("checkbox-box-checked"));
        assertEquals(!ticked, lookup("#checkboxIcon").<ImageView>query().isVisible());

        login("Alice", "pass word", "GTA V");

        // The saved name carries a leading space.
        assertEquals(" Alice", read("localplayer.txt"));
        // The key is the password hashed twice with SHA-256 as hex, with its inner space kept.
        assertEquals(sha256Hex("pass word", 2), read("privatekey.txt"));
        // "GTA V" is saved as "GTA".
        assertEquals("GTA", read("Program_Files/game_mode.log"));
        // The choice saved is the state after the click, so a box that started ticked is saved as
        // "No".
        assertEquals(ticked ? "No" : "Yes", read("hashInput.txt"));
        assertEquals("1", read("Program_Files/startloop.log"));
        TabPane main = lookup(".tab-pane").query();
        assertEquals(2, main.getTabs().size());
        assertTrue(from(view(0)).lookup("#walletAddress").tryQuery().isPresent());
        assertTrue(from(view(1)).lookup("#balanceDisplay").tryQuery().isPresent());
    }
}
