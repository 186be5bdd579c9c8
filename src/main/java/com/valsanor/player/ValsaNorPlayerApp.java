/*
 * Boots the JavaFX desktop client. On start it prepares backend files, sets the window and taskbar
 * icons, registers fonts, then shows login.fxml in a 1280x800 scene styled by valsanor.css. The
 * stage goes into a static field so controllers can swap screens through setScene or reach it
 * through getPrimaryStage, which means both work only after start has run. Closing the window
 * stops the player-data service and the backend, then calls stop. stop also cancels the price
 * service and removes the saved PC speed choice, so the next launch starts without it.
 */
package com.valsanor.player;

import com.valsanor.player.services.BackendService;
import com.valsanor.player.services.PlayerDataService;
import com.valsanor.player.services.PriceService;

import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

public class ValsaNorPlayerApp extends Application {
    
    /**
     * Assigned once in start; it stays null until then, so setScene called earlier would throw a
     * NullPointerException.
     */
    private static Stage primaryStage;
    
    @Override
    public void start(Stage stage) throws IOException {
        primaryStage = stage;
        
        // Initialize backend files first
        try {
            // A failure here is only logged, so the login screen still appears even when backend
            // files could not be prepared.
            BackendService.initializeFiles();
            System.out.println("✓ Backend files initialized");
        } catch (IOException e) {
            System.err.println("⚠ Failed to initialize backend files: " + e.getMessage());
        }
        
        // Set application icon for window/taskbar
        try {
            URL iconUrl = getClass().getResource("/images/kmc_logo_rounded.png");
            // getResource returns null when the image is not on the classpath; then no icon is
            // added and only a message is logged.
            if (iconUrl != null) {
                Image icon = new Image(iconUrl.toExternalForm());
                stage.getIcons().add(icon);
                System.out.println("✓ Window icon loaded successfully");
                
                // Set dock/taskbar icon using AWT
                try {
                    // Some desktops do not support Taskbar; there this block does nothing and logs
                    // nothing.
                    if (Taskbar.isTaskbarSupported()) {
                        // Read again for AWT; like the JavaFX Image, ImageIO closes the stream it
                        // opens from the URL.
                        URL awtIconUrl = getClass().getResource("/images/kmc_logo_rounded.png");
                        if (awtIconUrl != null) {
                            BufferedImage dockIcon = ImageIO.read(awtIconUrl);
                            Taskbar.getTaskbar().setIconImage(dockIcon);
                            System.out.println("✓ Dock/Taskbar icon set successfully");
                        }
                    }
                } catch (Exception e) {
                    System.out.println("⚠ Could not set dock/taskbar icon: " + e.getMessage());
                }
            } else {
                System.out.println("⚠ Icon file not found: /images/kmc_logo_rounded.png");
            }
        } catch (Exception e) {
            System.out.println("⚠ Could not load application icon: " + e.getMessage());
        }
        
        // Load custom fonts
        try {
            // Each weight is registered under its family name so the stylesheet can use it; the
            // size 14 applies only to the returned Font, which is discarded.
            Font.loadFont(getClass().getResourceAsStream("/fonts/PlusJakartaSans-Regular.ttf"), 14);
            Font.loadFont(getClass().getResourceAsStream("/fonts/PlusJakartaSans-Medium.ttf"), 14);
            Font.loadFont(getClass().getResourceAsStream("/fonts/PlusJakartaSans-SemiBold.ttf"), 14);
            Font.loadFont(getClass().getResourceAsStream("/fonts/PlusJakartaSans-Bold.ttf"), 14);
            System.out.println("✓ Custom fonts loaded successfully");
        } catch (Exception e) {
            System.out.println("⚠ Could not load custom fonts: " + e.getMessage());
            e.printStackTrace();
        }
        
        // FXMLLoader.load throws IOException when login.fxml cannot be read, and start declares
        // it, so unlike the steps above this failure aborts startup.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/login.fxml"));
        Parent root = fxmlLoader.load();
        
        Scene scene = new Scene(root, 1280, 800);
        // A stylesheet belongs to a scene, not the stage, so setScene adds it again for every
        // later screen.
        scene.getStylesheets().add(getClass().getResource("/css/valsanor.css").toExternalForm());
        
        stage.setTitle("ValsaNor Player");
        // initStyle must be called before the stage is first shown, so it stays ahead of show().
        stage.initStyle(StageStyle.UNIFIED);
        stage.setScene(scene);
        stage.setMinWidth(1000);
        stage.setMinHeight(600);
        
        // Handle application close - stop services
        stage.setOnCloseRequest(event -> {
            System.out.println("Shutting down application...");
            
            // Stop PlayerDataService
            try {
                // The call to stop() below stops this service and the backend a second time, so
                // each runs twice on this path.
                PlayerDataService.getInstance().stop();
                System.out.println("✓ PlayerDataService stopped");
            } catch (Exception e) {
                System.err.println("Error stopping PlayerDataService: " + e.getMessage());
            }
            
            // Stop backend process
            BackendService.stopBackend();
            System.out.println("✓ Backend stopped");
            
            // System.exit ends the JVM before Application.stop would run, so run it here
            stop();
            
            // Force exit JavaFX and JVM
            Platform.exit();
            // System.exit ends the JVM even if other non-daemon threads are still alive.
            System.exit(0);
        });
        
        stage.show();
    }

    /**
     * Covers exits that bypass the close-request handler, and is called by that handler too. Each
     * step has its own try, so one failure does not skip the rest.
     */
    @Override
    public void stop() {
        // Ensure background services stop if app exits via other paths
        try {
            PlayerDataService.getInstance().stop();
            System.out.println("Stopped PlayerDataService in Application.stop()");
        } catch (Exception e) {
            System.err.println("Error stopping PlayerDataService in stop(): " + e.getMessage());
        }
        try {
            BackendService.stopBackend();
            System.out.println("Stopped BackendService in Application.stop()");
        } catch (Exception e) {
            System.err.println("Error stopping BackendService in stop(): " + e.getMessage());
        }
        try {
            // PriceService is cancelled only here, so the close handler reaches it only through
            // its call to stop().
            PriceService.getInstance().cancel();
            System.out.println("Stopped PriceService in Application.stop()");
        } catch (Exception e) {
            System.err.println("Error stopping PriceService in stop(): " + e.getMessage());
        }
        // Clear speed setting on exit so next launch is fresh
        try {
            // clearPcSpeedSetting already swallows its own errors, so this catch is a second
            // guard.
            clearPcSpeedSetting();
        } catch (Exception e) {
            System.err.println("Error clearing PC speed in stop(): " + e.getMessage());
        }
    }
    
    /**
     * Loads fxmlPath from the classpath and replaces the primary stage's scene with a new one of
     * the given size; the stage's title, style and minimum size are kept. Like any change to a
     * shown stage, it must run on the JavaFX thread.
     */
    public static void setScene(String fxmlPath, double width, double height) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(ValsaNorPlayerApp.class.getResource(fxmlPath));
        Parent root = fxmlLoader.load();
        Scene scene = new Scene(root, width, height);
        scene.getStylesheets().add(ValsaNorPlayerApp.class.getResource("/css/valsanor.css").toExternalForm());
        primaryStage.setScene(scene);
    }
    
    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void main(String[] args) {
        // launch builds the application and calls start on the JavaFX application thread.
        launch(args);
    }

    /**
     * Removes pc_speed.txt, which LoginController reads to switch to the legacy UI when it holds
     * Slow. If the delete fails the file is emptied instead, and empty content does not read as
     * Slow.
     */
    private static void clearPcSpeedSetting() {
        try {
            File wd = BackendService.getWorkingDirectory();
            Path speed = new File(wd, "pc_speed.txt").toPath();
            // Best-effort delete
            try {
                Files.deleteIfExists(speed);
            } catch (Exception ignoredDelete) {
                // Fallback: truncate content to empty
                try {
                    Files.writeString(speed, "");
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        }
    }
}
