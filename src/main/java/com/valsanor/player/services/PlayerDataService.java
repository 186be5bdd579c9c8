/*
 * Mirrors small text files from the backend working directory into JavaFX properties that the UI
 * can bind to. The single instance is created lazily, and its constructor starts a 500 ms Timeline
 * whose ticks queue updateAllData. Each file is read again only when its lastModified value is
 * later than the stamp saved for it, and the trimmed text goes into the matching property. The
 * player info file is never read; a change to it only triggers a password check through
 * ValsaNorService. refresh() forces the four stamped values to reload, and stop() ends polling.
 */
package com.valsanor.player.services;

import java.io.File;
import java.nio.file.Files;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

public class PlayerDataService {

  private static PlayerDataService instance;

  private final StringProperty balance = new SimpleStringProperty("0");
  private final StringProperty walletAddress = new SimpleStringProperty("");
  private final StringProperty txCount = new SimpleStringProperty("0");
  private final StringProperty blocksMined = new SimpleStringProperty("0");
  private final StringProperty publicKey = new SimpleStringProperty("");
  /**
   * Starts true, so the verified state holds until the first change to player_info.txt has been
   * checked.
   */
  private final BooleanProperty passwordVerified = new SimpleBooleanProperty(true);

  /**
   * These hold the last lastModified value acted on for each file, in epoch milliseconds, with 0
   * meaning the file has not been read yet. publicKey has no stamp because it is read again on
   * every pass.
   */
  private long lastPlayerInfoModTime = 0;
  private long lastBalanceModTime = 0;
  private long lastWalletModTime = 0;
  private long lastTxModTime = 0;
  private long lastBlocksModTime = 0;

  private Timeline dataWatcher;

  private PlayerDataService() {
    startPolling();
  }

  public static PlayerDataService getInstance() {
    if (instance == null) {
      instance = new PlayerDataService();
    }
    return instance;
  }

  private void startPolling() {
    // Each pass is handed to Platform.runLater: it still runs on the JavaFX application thread, but
    // outside animation processing, so listeners may open dialogs. Runs every 500 ms until stop().
    dataWatcher = new Timeline(new KeyFrame(Duration.millis(500), event -> Platform.runLater(this::updateAllData)));
    dataWatcher.setCycleCount(Timeline.INDEFINITE);
    dataWatcher.play();
  }

  /**
   * Runs on the JavaFX thread, so each set fires its listeners there. All six checks share one try
   * block, so an exception in one check abandons the rest of the pass until the next tick. An
   * absent or empty file is skipped and its property keeps its previous value.
   */
  private void updateAllData() {
    try {
      File workDir = BackendService.getWorkingDirectory();

      // 1. Check player_balance.log
      File balanceFile = new File(workDir, "player_balance.log");
      if (balanceFile.exists() && balanceFile.length() > 0) {
        long modTime = balanceFile.lastModified();
        // The stamp advances only after the read, so a read that throws is retried on the next
        // pass.
        if (modTime > lastBalanceModTime) {
          String balanceStr = Files.readString(balanceFile.toPath()).trim();
          lastBalanceModTime = modTime;
          balance.set(balanceStr);
        }
      }

      // 2. Check wallet_address.log
      File walletFile = new File(workDir, "wallet_address.log");
      if (walletFile.exists() && walletFile.length() > 0) {
        long modTime = walletFile.lastModified();
        // A rewrite whose lastModified is not later than the saved stamp, such as one within the
        // same clock tick, is missed until refresh() clears the stamp.
        if (modTime > lastWalletModTime) {
          String address = Files.readString(walletFile.toPath()).trim();
          lastWalletModTime = modTime;
          walletAddress.set(address);
        }
      }

      // 3. Check player_txs.log
      File txFile = new File(workDir, "player_txs.log");
      if (txFile.exists() && txFile.length() > 0) {
        long modTime = txFile.lastModified();
        if (modTime > lastTxModTime) {
          String txs = Files.readString(txFile.toPath()).trim();
          lastTxModTime = modTime;
          txCount.set(txs);
        }
      }

      // 4. Check player_blocks_mined.log
      File blocksFile = new File(workDir, "player_blocks_mined.log");
      if (blocksFile.exists() && blocksFile.length() > 0) {
        long modTime = blocksFile.lastModified();
        if (modTime > lastBlocksModTime) {
          String blocks = Files.readString(blocksFile.toPath()).trim();
          lastBlocksModTime = modTime;
          blocksMined.set(blocks);
        }
      }

      // 5. Check publickey.log
      File publicKeyFile = new File(workDir, "publickey.log");
      if (publicKeyFile.exists() && publicKeyFile.length() > 0) {
        // The key is read and set on every tick with no stamp, but setting an equal string fires
        // no change listeners.
        String key = Files.readString(publicKeyFile.toPath()).trim();
        publicKey.set(key);
      }

      // 6. Check player_info.txt
      File playerInfoFile = new File(workDir, "player_info.txt");
      if (playerInfoFile.exists() && playerInfoFile.length() > 0) {
        long modTime = playerInfoFile.lastModified();
        if (modTime > lastPlayerInfoModTime) {
          // Unlike the other files, this stamp moves before the check runs, so a verifyPassword
          // call that throws is not retried for that modification.
          lastPlayerInfoModTime = modTime;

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
   * Zeroes the four stamps so the next read takes each file whatever its time, then reads at once
   * on the caller's thread rather than through runLater. lastPlayerInfoModTime is left alone, so
   * the password check does not run again.
   */
  public void refresh() {
    lastBalanceModTime = 0;
    lastWalletModTime = 0;
    lastTxModTime = 0;
    lastBlocksModTime = 0;
    updateAllData();
  }

  /**
   * Only the Timeline halts; getInstance keeps returning this instance, and nothing in the class
   * starts polling again.
   */
  public void stop() {
    if (dataWatcher != null) {
      dataWatcher.stop();
    }
  }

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

  public boolean isSynced() {
    // balance and txCount start as "0", so their stamps tell whether their files have been read.
    return !walletAddress.get().isEmpty() && !balance.get().isEmpty() && !txCount.get().isEmpty()
        && lastBalanceModTime != 0 && lastTxModTime != 0;
  }
}
