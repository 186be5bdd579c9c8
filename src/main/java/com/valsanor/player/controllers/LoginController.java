/*
 * Runs the login screen. On load it either hands over to a legacy UI when pc_speed.txt says Slow,
 * or restores the saved player name, game mode and auto-hash choice from files in the backend
 * working directory. handleLogin checks the input, warns when the chosen game's folder is missing,
 * then writes credentials, game_mode.log, hashInput.txt and startloop.log, starts the backend and
 * switches to main.fxml. The files written at login are the ones read on load, so both sides must
 * agree on names and values: MINECRAFT or GTA, Yes or No. The link handlers open pages in the
 * desktop browser from a separate thread.
 */
package com.valsanor.player.controllers;

import com.valsanor.player.ValsaNorPlayerApp;
import com.valsanor.player.services.BackendService;
import com.valsanor.player.services.ValsaNorService;
import com.valsanor.player.utils.DialogUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class LoginController {
    
    @FXML
    private TextField usernameField;
    
    @FXML
    private PasswordField passwordField;
    
    @FXML
    private ComboBox<String> gameModeComboBox;
    
    @FXML
    private StackPane checkboxBox;
    
    @FXML
    private ImageView checkboxIcon;
    
    /**
     * When true, the checkbox shows as checked and Yes is saved to hashInput.txt at login;
     * initialize overwrites it from that file.
     */
    private boolean autoHashEnabled = true;  // Default to Yes
    
    private ValsaNorService valsanorService = ValsaNorService.getInstance();
    
    @FXML
    public void initialize() {
        // Check saved performance preference; if Slow, launch legacy login and exit
        try {
            // ValsaNorPlayerApp.stop deletes this file, so the check fires only if Slow was
            // written after the last normal exit.
            File programDir = BackendService.getWorkingDirectory();
            Path speedPath = new File(programDir, "pc_speed.txt").toPath();
            if (Files.exists(speedPath)) {
                String saved = Files.readString(speedPath).trim();
                if ("Slow".equals(saved)) {
                    // Returning here skips all field setup, so the controls keep their FXML
                    // defaults while the app closes.
                    launchLegacyLoginAndClose();
                    return;
                }
            }
        } catch (Exception ignored) {}
        
        // Try to load saved username
        String savedUsername = valsanorService.loadPreviousPlayerName();
        if (savedUsername != null && !savedUsername.isEmpty()) {
            usernameField.setText(savedUsername);
        }
        
        // Setup game mode dropdown
        gameModeComboBox.setItems(FXCollections.observableArrayList("Minecraft", "GTA V"));
        
        // Add listener to update prompt text when game mode changes
        gameModeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            // The value can become null, for example if it is cleared; then the prompt text is
            // left as it was.
            if (newVal != null) {
                if (newVal.equals("GTA V")) {
                    usernameField.setPromptText("GTA V Player Name");
                } else {
                    usernameField.setPromptText("Minecraft Player Name");
                }
            }
        });
        
        // Read saved game mode from file
        try {
            // Read from the working directory, where handleLogin writes it.
            Path gameModePath = new File(BackendService.getWorkingDirectory(), "Program_Files/game_mode.log").toPath();
            if (Files.exists(gameModePath)) {
                String saved = Files.readString(gameModePath).trim();
                // equals is case-sensitive, so a file holding gta or Minecraft falls through to
                // the default branch.
                if (saved.equals("MINECRAFT")) {
                    gameModeComboBox.setValue("Minecraft");
                } else if (saved.equals("GTA")) {
                    gameModeComboBox.setValue("GTA V");
                } else {
                    gameModeComboBox.setValue("Minecraft"); // Default
                }
            } else {
                gameModeComboBox.setValue("Minecraft"); // Default if file doesn't exist
            }
        } catch (IOException e) {
            gameModeComboBox.setValue("Minecraft"); // Default on error
        }
        
        // Set prompt text based on initial game mode
        String currentMode = gameModeComboBox.getValue();
        if (currentMode != null && currentMode.equals("GTA V")) {
            usernameField.setPromptText("GTA V Player Name");
        } else {
            usernameField.setPromptText("Minecraft Player Name");
        }
        
        // Load auto-hash preference from hashInput.txt
        try {
            // Also from the working directory. Any trimmed content other than exactly "Yes"
            // disables auto-hash.
            Path hashInputPath = new File(BackendService.getWorkingDirectory(), "hashInput.txt").toPath();
            if (Files.exists(hashInputPath)) {
                String saved = Files.readString(hashInputPath).trim();
                // For example, "Yes\n" trims to Yes and enables auto-hash, while "yes" disables
                // it.
                autoHashEnabled = saved.equals("Yes");
            } else {
                // Default to Yes if file doesn't exist
                autoHashEnabled = true;
            }
        } catch (IOException e) {
            autoHashEnabled = true; // Default to Yes on error
        }
        // Runs after the load so the checkbox matches the loaded value, whatever state the FXML
        // started in.
        updateCheckboxVisual();
    }
    
    /**
     * Compiles every .java file in the working directory, writes classes there and waits for
     * javac. It then starts class ValsaNor2 from that directory without waiting. The run step
     * follows whatever javac's exit status was.
     */
    private void launchLegacyLoginAndClose() {
        try {
            File programDir = BackendService.getWorkingDirectory();
            // Compile then run legacy UI
            File[] sources = programDir.listFiles((dir, name) -> name.endsWith(".java"));
            if (sources != null && sources.length > 0) {
                List<String> cmd = new ArrayList<>();
                cmd.add("javac");
                cmd.add("-d");
                cmd.add(".");
                // Plain file names work because javac runs in programDir, for example javac -d .
                // A.java B.java.
                for (File f : sources) {
                    cmd.add(f.getName());
                }
                ProcessBuilder compile = new ProcessBuilder(cmd);
                compile.directory(programDir);
                compile.redirectErrorStream(true);
                Process p = compile.start();
                // Drained first: javac blocks once its output fills the pipe
                p.getInputStream().transferTo(System.out);
                p.waitFor();
            }
            ProcessBuilder run = new ProcessBuilder("java", "ValsaNor2");
            run.directory(programDir);
            // start returns once the process is spawned; nothing reads the output of ValsaNor2.
            run.start();
            // Close the JavaFX window
            Stage stage = (usernameField == null || usernameField.getScene() == null) ? null : (Stage) usernameField.getScene().getWindow();
            if (stage != null) {
                stage.close();
            } else {
                Platform.exit();
            }
        } catch (Exception e) {
            System.err.println("Failed to launch legacy login: " + e.getMessage());
        }
    }
    
    @FXML
    private void handleCheckboxClick() {
        // Only the in-memory flag changes; hashInput.txt is written when handleLogin reaches its
        // save step.
        autoHashEnabled = !autoHashEnabled;
        updateCheckboxVisual();
    }
    
    private void updateCheckboxVisual() {
        if (autoHashEnabled) {
            // The style list allows duplicates, but calls here alternate between add and remove,
            // so at most one copy is present.
            checkboxBox.getStyleClass().add("checkbox-box-checked");
            checkboxIcon.setVisible(true);
        } else {
            checkboxBox.getStyleClass().remove("checkbox-box-checked");
            checkboxIcon.setVisible(false);
        }
    }
    
    @FXML
    private void handleLogin() {
        // The name is trimmed but the password is used as typed, so leading or trailing spaces
        // count as part of it.
        String player = usernameField.getText().trim();
        String password = passwordField.getText();
        String gameMode = gameModeComboBox.getValue();
        
        if (player.isEmpty()) {
            showError("Player name is required");
            return;
        }
        
        if (password.isEmpty()) {
            showError("Password is required");
            return;
        }
        
        // initialize sets a value on its normal path, so this catches a value cleared later.
        if (gameMode == null || gameMode.isEmpty()) {
            showError("Please select a game mode");
            return;
        }
        
        // Check if game is installed (basic check)
        try {
            boolean gameFound = false;
            String gameName = "";
            
            if (gameMode.equals("Minecraft")) {
                // Check for the Minecraft directory
                String minecraftPath = getMinecraftPath();
                // The path ends at logs/latest.log, so two getParentFile calls reach the
                // .minecraft folder; the check passes even before any log file exists.
                gameFound = new File(minecraftPath).getParentFile().getParentFile().exists();
                gameName = "Minecraft";
            } else if (gameMode.equals("GTA V")) {
                // Check for FiveM installation
                String fivemPath = getFiveMPath();
                // Here the path is the logs folder itself, so that folder must exist for the check
                // to pass.
                gameFound = new File(fivemPath).exists();
                gameName = "FiveM (GTA V)";
            }
            
            // A missing installation does not stop the login; after the dialog the code below
            // still runs.
            if (!gameFound) {
                showWarning(gameName + " installation not detected. The app may not work correctly.\n\nDo you want to continue anyway?");
            }
        } catch (Exception e) {
            // Any error in the check, such as a path with no parent, is logged and treated as no
            // warning.
            System.err.println("Game validation error: " + e.getMessage());
        }
        
        // An IOException from any step here, scene loading included, goes to the catch below and
        // leaves the login screen up; the steps after it do not run, so a failed game_mode.log
        // write means the backend never starts.
        try {
            File programDir = BackendService.getWorkingDirectory();
            
            // Save credentials
            valsanorService.saveCredentials(player, password, programDir);
            
            // Save game mode preference
            String gameModeValue = gameMode.equals("Minecraft") ? "MINECRAFT" : "GTA";
            // Uses the same values initialize parses, so GTA V is stored as GTA.
            Path gameModePath = new File(programDir, "Program_Files/game_mode.log").toPath();
            // Program_Files may not exist on first login; createDirectories does nothing when it
            // already exists.
            Files.createDirectories(gameModePath.getParent());
            Files.writeString(gameModePath, gameModeValue, StandardCharsets.UTF_8);
            
            // Save auto-hash preference
            Path hashInputPath = new File(programDir, "hashInput.txt").toPath();
            String hashInputValue = autoHashEnabled ? "Yes" : "No";
            Files.writeString(hashInputPath, hashInputValue, StandardCharsets.UTF_8);
            System.out.println("✓ Auto-hash input: " + hashInputValue);
            
            // Set startloop flag
            Path startloopPath = new File(programDir, "Program_Files/startloop.log").toPath();
            Files.createDirectories(startloopPath.getParent());
            // A failed delete is ignored; the write that follows replaces any existing contents,
            // leaving exactly 1.
            try { Files.deleteIfExists(startloopPath); } catch (Exception ignored) {}
            Files.writeString(startloopPath, "1", StandardCharsets.UTF_8);
            
            // Start the backend process
            BackendService.startBackend();
            System.out.println("✓ Backend process started");
            
            // Switch to main screen
            ValsaNorPlayerApp.setScene("/fxml/main.fxml", 1280, 800);
            
        } catch (IOException e) {
            showError("Failed to initialize: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void showError(String message) {
        // Uses the login window as owner, which requires the field to be in a shown scene, as it
        // is when a button handler runs.
        DialogUtils.showError((Stage) usernameField.getScene().getWindow(), message);
    }
    
    @FXML
    private void handleDiscordLink() {
        openURL("https://chat.example/invite");
    }
    
    @FXML
    private void handleDocsLink() {
        openURL("https://docs.example/docs");
    }
    
    private void openURL(String url) {
        // Off the JavaFX thread: on Linux, AWT's browse waits for the GDK lock that thread holds.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                // The error arrives on the background thread, so runLater moves the dialog back
                // onto the JavaFX thread.
                Platform.runLater(() -> showError("Failed to open browser: " + e.getMessage()));
                e.printStackTrace();
            }
        }).start();
    }
    
    private void showWarning(String message) {
        DialogUtils.showInfo((Stage) usernameField.getScene().getWindow(), message);
    }
    
    /**
     * The returned file may not exist; handleLogin uses only its ancestors. Forward slashes also
     * work on Windows because java.io.File accepts them.
     */
    private String getMinecraftPath() {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");
        
        // os.name is lower-cased first, so Windows 11 and Mac OS X both match; any other name,
        // such as Linux, takes the last branch.
        if (os.contains("win")) {
            return home + "/AppData/Roaming/.minecraft/logs/latest.log";
        } else if (os.contains("mac")) {
            return home + "/Library/Application Support/minecraft/logs/latest.log";
        } else {
            return home + "/.minecraft/logs/latest.log";
        }
    }
    
    /**
     * Returns a logs directory that handleLogin tests for existence as it is.
     */
    private String getFiveMPath() {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");
        
        if (os.contains("win")) {
            return home + "/AppData/Local/FiveM/FiveM.app/logs/";
        } else if (os.contains("mac")) {
            return home + "/Library/Application Support/CitizenFX/logs/";
        } else {
            return home + "/.fivem/logs/";
        }
    }
}
