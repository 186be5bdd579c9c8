package com.valsanor.player.controllers;

import com.valsanor.player.services.PlayerDataService;
import com.valsanor.player.services.PriceService;
import com.valsanor.player.utils.DialogUtils;

import java.awt.Desktop;
import java.net.URI;

import javafx.animation.RotateTransition;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Help screen controller. It also shows the wallet balance and warns when the password check
 * fails.
 */
public class HelpController {
    
    @FXML
    private Text balanceDisplay;
    
    @FXML
    private ImageView refreshIcon;
    
    private PlayerDataService playerDataService = PlayerDataService.getInstance();
    private PriceService priceService = PriceService.getInstance();
    
    @FXML
    public void initialize() {
        // Bind balance display to service
        updateBalance();
        playerDataService.balanceProperty().addListener((obs, oldVal, newVal) -> updateBalance());
        
        // Listen for price updates
        priceService.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, event -> updateBalance());
        
        // Listen for password verification failures
        playerDataService.passwordVerifiedProperty().addListener((obs, oldVal, newVal) -> {
            // Fires only on a change to false. A false value already set before this listener was
            // added raises no dialog.
            if (!newVal) {
                DialogUtils.showError(
                    getOwnerStage(),
                    "Wrong password detected!\n\n" +
                    "Your rewards are stored under a different password. " +
                    "Please restart the app and log in with the correct password to access your wallet."
                );
            }
        });
    }
    
    private void updateBalance() {
        try {
            String balance = playerDataService.getBalance();
            // A null or empty balance, and any unexpected error, shows 0.
            if (balance != null && !balance.isEmpty()) {
                try {
                    // Convert from smallest unit to ValsaNor (divide by 100,000,000,000,000)
                    double rawBalance = Double.parseDouble(balance);
                    // The raw balance is in units of 10^-14 ValsaNor, so 250000000000000 displays as
                    // 2.50. As a double, only about 15 to 16 significant digits survive parsing.
                    double balanceBlocks = rawBalance / 100_000_000_000_000.0;
                    
                    // Check if price is available
                    if (priceService.isPriceAvailable()) {
                        double usdValue = priceService.convertToUSD(balanceBlocks);
                        balanceDisplay.setText(String.format("%.2f ValsaNor ($%.2f)", balanceBlocks, usdValue));
                    } else {
                        // If price not available, show ValsaNor only
                        balanceDisplay.setText(String.format("%.2f ValsaNor", balanceBlocks));
                    }
                } catch (NumberFormatException e) {
                    // If parsing fails, show raw value
                    balanceDisplay.setText(balance + " ValsaNor");
                }
            } else {
                balanceDisplay.setText("0 ValsaNor");
            }
        } catch (Exception e) {
            balanceDisplay.setText("0 ValsaNor");
        }
    }
    
    @FXML
    private void handleRefreshBalance() {
        // Trigger immediate data refresh
        try { playerDataService.refresh(); updateBalance(); } catch (Exception ignored) {}
        
        // Animate the refresh icon
        if (refreshIcon != null) {
            RotateTransition rotateTransition = new RotateTransition(Duration.millis(500), refreshIcon);
            rotateTransition.setByAngle(360);
            rotateTransition.setCycleCount(1);
            rotateTransition.play();
        }
        
        // Trigger a price update
        priceService.fetchPriceNow();
        
        // Update balance display after a short delay
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Thread.sleep(500);
                return null;
            }
        };
        task.setOnSucceeded(event -> updateBalance());
        task.setOnFailed(event -> updateBalance());
        new Thread(task).start();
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
                System.err.println("Failed to open browser: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns null while the text is not yet attached to a window.
     */
    private Stage getOwnerStage() {
        try {
            return (Stage) balanceDisplay.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }
}
