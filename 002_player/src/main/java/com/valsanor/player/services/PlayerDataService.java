/*
 * Polls the backend's working directory every 500 ms and copies the trimmed text of a few small
 * files into JavaFX properties that screens can bind to. The directory comes from BackendService
 * on each tick. Balance, wallet, transaction and block files are reread only when their
 * modification time grows, while the public key file is reread on every tick. A newer
 * player_info.txt triggers a password check through ValsaNorService, whose result sets
 * passwordVerified. Polling begins in the constructor, so the first getInstance call starts it.
 */
package com.valsanor.player.services;

import java.io.File;
import java.nio.file.Files;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * Centralized service to poll and manage player data files
 * Provides automatic UI updates via JavaFX properties
 */
public class PlayerDataService {

    private static PlayerDataService instance;

    // Observable properties for UI binding
    private final StringProperty balance = new SimpleStringProperty("0");
    private final StringProperty walletAddress = new SimpleStringProperty("");
    private final StringProperty txCount = new SimpleStringProperty("0");
    private final StringProperty blocksMined = new SimpleStringProperty("0");
    private final StringProperty publicKey = new SimpleStringProperty("");
    /**
     * Starts as true, so the UI treats the password as verified until player_info.txt is first
     * seen non-empty and checked.
     */
    private final BooleanProperty passwordVerified = new SimpleBooleanProperty(true);

    // File modification times to detect changes
    private long lastPlayerInfoModTime = 0;
    private long lastBalanceModTime = 0;
    private long lastWalletModTime = 0;
    private long lastTxModTime = 0;
    private long lastBlocksModTime = 0;

    private Timeline dataWatcher;

    private PlayerDataService() {
        startPolling();
    }

    /**
     * Builds the instance lazily on the first call; later calls return the same object, whose
     * timeline is already running.
     */
    public static PlayerDataService getInstance() {
        if (instance == null) {
            instance = new PlayerDataService();
        }
        return instance;
    }

    /**
     * Start polling files for changes every 500ms
     */
    private void startPolling() {
        // KeyFrame handlers run on the JavaFX application thread, so the property updates and any
        // bound listeners also run there.
        dataWatcher = new Timeline(new KeyFrame(Duration.millis(500), event -> {
            updateAllData();
        }));
        dataWatcher.setCycleCount(Animation.INDEFINITE);
        dataWatcher.play();
    }

    /**
     * Update all player data from files
     */
    private void updateAllData() {
        try {
            File workingDir = BackendService.getWorkingDirectory();

            // Check balance file
            File balanceFile = new File(workingDir, "player_balance.log");
            // Empty files are skipped, so a file that was just cleared keeps its previous value
            // instead of showing a blank.
            if (balanceFile.exists() && balanceFile.length() > 0) {
                long modTime = balanceFile.lastModified();
                // Only a strictly newer stamp triggers a read. With lastBalanceModTime at 1000, a
                // file stamped 1000 is skipped and one stamped 1500 is read.
                if (modTime > lastBalanceModTime) {
                    String newBalance = Files.readString(balanceFile.toPath()).trim();
                    // The stamp is stored only after the read succeeds, so if readString throws,
                    // the next tick tries again.
                    lastBalanceModTime = modTime;
                    balance.set(newBalance);
                }
            }

            // Check wallet address
            File walletFile = new File(workingDir, "wallet_address.log");
            if (walletFile.exists() && walletFile.length() > 0) {
                long modTime = walletFile.lastModified();
                if (modTime > lastWalletModTime) {
                    String newAddress = Files.readString(walletFile.toPath()).trim();
                    lastWalletModTime = modTime;
                    walletAddress.set(newAddress);
                }
            }

            // Check transaction count
            File txFile = new File(workingDir, "player_txs.log");
            if (txFile.exists() && txFile.length() > 0) {
                long modTime = txFile.lastModified();
                if (modTime > lastTxModTime) {
                    String newTxCount = Files.readString(txFile.toPath()).trim();
                    lastTxModTime = modTime;
                    txCount.set(newTxCount);
                }
            }

            // Check blocks mined
            File blocksFile = new File(workingDir, "player_blocks_mined.log");
            if (blocksFile.exists() && blocksFile.length() > 0) {
                long modTime = blocksFile.lastModified();
                if (modTime > lastBlocksModTime) {
                    String newBlocksMined = Files.readString(blocksFile.toPath()).trim();
                    lastBlocksModTime = modTime;
                    blocksMined.set(newBlocksMined);
                }
            }

            // Check public key
            File pubKeyFile = new File(workingDir, "publickey.log");
            if (pubKeyFile.exists() && pubKeyFile.length() > 0) {
                // There is no timestamp guard here, so the key file is reread every 500 ms.
                String newPubKey = Files.readString(pubKeyFile.toPath()).trim();
                publicKey.set(newPubKey);
            }

            // Check player info file for password verification
            File playerInfoFile = new File(workingDir, "player_info.txt");
            if (playerInfoFile.exists() && playerInfoFile.length() > 0) {
                long modTime = playerInfoFile.lastModified();
                if (modTime > lastPlayerInfoModTime) {
                    // The stamp is recorded before verifying, so each change to the file is
                    // checked only once, even if the check throws.
                    lastPlayerInfoModTime = modTime;

                    // Verify password
                    if (!ValsaNorService.getInstance().verifyPassword()) {
                        passwordVerified.set(false);
                        System.err.println("Wrong password detected!");
                    } else {
                        passwordVerified.set(true);
                    }
                }
            }

        } catch (Exception e) {
            System.err.println("Error updating player data: " + e.getMessage());
        }
    }

    /**
     * Force refresh all data immediately (bypass modification time check)
     */
    public void refresh() {
        // lastPlayerInfoModTime is left as it is, so a refresh does not rerun the password check.
        lastBalanceModTime = 0;
        lastWalletModTime = 0;
        lastTxModTime = 0;
        lastBlocksModTime = 0;
        // This runs on the caller's thread, not on the timeline's.
        updateAllData();
    }

    /**
     * Stop polling (call when shutting down)
     */
    public void stop() {
        // Stopping does not reset the singleton, and getInstance never calls startPolling again,
        // so polling stays off afterwards.
        if (dataWatcher != null) {
            dataWatcher.stop();
        }
    }

    // JavaFX Property getters for UI binding

    public StringProperty balanceProperty() {
        return balance;
    }

    public String getBalance() {
        return balance.get();
    }

    public StringProperty walletAddressProperty() {
        return walletAddress;
    }

    public String getWalletAddress() {
        return walletAddress.get();
    }

    public StringProperty txCountProperty() {
        return txCount;
    }

    public String getTxCount() {
        return txCount.get();
    }

    public StringProperty blocksMinedProperty() {
        return blocksMined;
    }

    public String getBlocksMined() {
        return blocksMined.get();
    }

    public StringProperty publicKeyProperty() {
        return publicKey;
    }

    public String getPublicKey() {
        return publicKey.get();
    }

    public BooleanProperty passwordVerifiedProperty() {
        return passwordVerified;
    }

    public boolean isPasswordVerified() {
        return passwordVerified.get();
    }

    /**
     * Both balance and transactions must have been read at least once. After refresh, if
     * player_balance.log is empty, lastBalanceModTime stays 0 and this returns false.
     */
    public boolean isSynced() {
        // Consider synced if we have a wallet address and have received data
        return !walletAddress.get().isEmpty() && !balance.get().isEmpty() && !txCount.get().isEmpty()
            && lastBalanceModTime != 0 && lastTxModTime != 0;
    }
}
