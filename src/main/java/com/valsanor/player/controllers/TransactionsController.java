/*
 * Drives a JavaFX wallet panel that copies wallet address, balance, transaction count and sync
 * state from shared observable properties into its Text nodes, and lets the player compose
 * transfer and bridge transactions. Each listener registered in initialize re-runs loadPlayerInfo,
 * so any property change or a successful price fetch redraws the whole panel. Generated
 * transactions are appended as lines to one queue file under the backend working directory, and
 * the bridge path also writes lastTxHash.log and secret_input.log there. The bridge-link handlers
 * later read those files back, build a URL-encoded query string and open it in the system browser
 * on a separate thread.
 */
package com.valsanor.player.controllers;

import com.valsanor.player.services.BackendService;
import com.valsanor.player.services.ValsaNorService;
import com.valsanor.player.services.PlayerDataService;
import com.valsanor.player.services.PriceService;
import com.valsanor.player.utils.DialogUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

public class TransactionsController {
    @FXML private Text walletAddress;
    @FXML private Text walletBalance;
    @FXML private Text totalTx;
    @FXML private Text syncStatus;

    // Transaction composer inputs
    @FXML private TextField amountField;
    @FXML private TextField receiverField;
    @FXML private TextField gasField;
    @FXML private TextField currentTxHashField;

    // Solana Bridge inputs (manual queue)
    @FXML private TextField bridgeBlocksField;
    @FXML private TextField bridgeGasField;
    @FXML private TextField bridgeTxHashField;

    // Balance display
    @FXML private Text balanceDisplay;
    @FXML private ImageView refreshIcon;
    @FXML private ImageView syncCheckIcon;

    /**
     * Singletons shared with other screens; the listeners in initialize attach to these same
     * instances, so values written elsewhere appear here without any explicit call.
     */
    private PlayerDataService playerDataService = PlayerDataService.getInstance();
    private ValsaNorService valsanorService = ValsaNorService.getInstance();
    private PriceService priceService = PriceService.getInstance();

    /**
     * Called by the FXML loader after the fields are injected. The first load fills the panel
     * before any property changes; because the sync label is overwritten just after, it reads
     * Unknown until the next change or refresh calls loadPlayerInfo again, while the check icon
     * already reflects the first load.
     */
    @FXML
    public void initialize() {
        // Initial UI
        loadPlayerInfo();

        // Set initial sync status to Unknown
        syncStatus.setText("Unknown");

        // Bind to shared properties - UI updates AUTOMATICALLY when properties change
        playerDataService.balanceProperty().addListener((obs, oldVal, newVal) -> {
            loadPlayerInfo();
        });
        playerDataService.walletAddressProperty().addListener((obs, oldVal, newVal) -> {
            loadPlayerInfo();
        });

        // Also listen to txCount changes
        playerDataService.txCountProperty().addListener((obs, oldVal, newVal) -> {
            loadPlayerInfo();
        });

        // Listen to password verification status
        playerDataService.passwordVerifiedProperty().addListener((obs, oldVal, newVal) -> {
            // Only a change to false shows the dialog; a change to true does nothing.
            if (!newVal) {
                // Wrong password was used!
                DialogUtils.showError(getOwnerStage(), "Wrong password detected!\n\nYour rewards are stored under a different password. Please restart the app and log in with the correct password to access your wallet.");
            }
        });

        // Listen for price updates - refresh UI when price becomes available
        priceService.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> {
            // Fires each time the price service's worker completes, so the USD figure appears as
            // soon as a price arrives without the user pressing refresh.
            loadPlayerInfo();
        });
    }

    /**
     * Recomputes every displayed value from the current property getters on each call. The whole
     * body sits in one try, so a missing node or a failing service call is only logged and leaves
     * earlier text in place.
     */
    private void loadPlayerInfo() {
        try {
            // Read current values from the shared properties
            String wallet = playerDataService.getWalletAddress();
            String balance = playerDataService.getBalance();
            String txCount = playerDataService.getTxCount();

            walletAddress.setText(wallet != null ? wallet : "Not synced");

            // Format balance with USD value
            String balanceText;
            // A null or empty balance shows "0 ValsaNor"; a non-numeric one such as "abc" falls to
            // the catch below and shows "abc ValsaNor" unconverted.
            if (balance != null && !balance.isEmpty()) {
                try {
                    // Balance is in raw units - convert to blocks (divide by 10^14)
                    double balanceRaw = Double.parseDouble(balance);
                    // Raw units are 10^14 per block, e.g. raw "250000000000000" shows as 2.50
                    // ValsaNor.
                    double balanceBlocks = balanceRaw / 100000000000000.0; // blocks = raw / 10^14

                    // Get current KMC price
                    double kmcPrice = priceService.getKMCPrice();
                    System.out.println("DEBUG: Current KMC price: $" + kmcPrice);
                    System.out.println("DEBUG: ValsaNor blocks: " + balanceBlocks);

                    // The USD suffix is added only once the price service reports a price, so
                    // before the first fetch the text shows blocks alone.
                    if (priceService.isPriceAvailable()) {
                        // Calculate USD value
                        double balanceUSD = priceService.convertToUSD(balanceBlocks);
                        System.out.println("DEBUG: USD value: $" + balanceUSD);
                        balanceText = String.format("%.2f ValsaNor ($%.2f)", balanceBlocks, balanceUSD);
                    } else {
                        // Price not available yet
                        System.out.println("DEBUG: Price not available yet");
                        balanceText = String.format("%.2f ValsaNor", balanceBlocks);
                    }
                } catch (NumberFormatException e) {
                    // If not a number, just show as is
                    balanceText = balance + " ValsaNor";
                }
            } else {
                balanceText = "0 ValsaNor";
            }

            // Both nodes always receive the same string.
            walletBalance.setText(balanceText);
            balanceDisplay.setText(balanceText);

            // Use txCount directly from properties
            totalTx.setText(txCount != null ? txCount : "0");

            // Update sync status and icon visibility
            if (wallet != null && !wallet.isEmpty()) {
                syncStatus.setText("Synced");
                // Show check icon when synced
                if (syncCheckIcon != null) {
                    syncCheckIcon.setVisible(true);
                    syncCheckIcon.setManaged(true);
                }
            } else {
                syncStatus.setText("Not Synced");
                // Hide check icon when not synced
                if (syncCheckIcon != null) {
                    syncCheckIcon.setVisible(false);
                    syncCheckIcon.setManaged(false);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading player info: " + e.getMessage());
        }
    }

    @FXML
    private void handleGenerateTransaction() {
        // getText is trimmed here, so whitespace-only input counts as empty in the check below.
        // The amount and gas are passed on as text without being parsed.
        String amount = amountField.getText().trim();
        String receiver = receiverField.getText().trim();
        String gas = gasField.getText().trim();

        if (amount.isEmpty() || receiver.isEmpty() || gas.isEmpty()) {
            showError("Please fill all fields");
            return;
        }

        try {
            // Generate transaction using ValsaNorService
            String txHash = valsanorService.generateTransaction(amount, receiver, gas);

            // Write to queue file for backend to process
            File workDir = BackendService.getWorkingDirectory();
            File queueFile = new File(workDir, "Program_Files/txPanelPlayer.txt");

            // CREATE with APPEND keeps earlier lines and adds one per call, creating the file if
            // needed; the Program_Files directory itself is not created, so a missing directory
            // throws and ends in the error dialog.
            Files.writeString(
                queueFile.toPath(),
                txHash + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            System.out.println("✓ Transaction written to backend queue");

            currentTxHashField.setText(txHash);

            // Clear inputs
            amountField.clear();
            receiverField.clear();
            gasField.clear();

        } catch (Exception e) {
            showError("Failed to generate transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    private void handleGenerateBridge() {
        String blocksText = bridgeBlocksField.getText().trim();
        String gas = bridgeGasField.getText().trim();

        if (blocksText.isEmpty()) {
            showError("Please enter amount in blocks");
            return;
        }
        if (gas.isEmpty()) {
            showError("Please enter gas fee");
            return;
        }

        try {
            // Parse blocks as double (allows decimal input)
            double blocks = Double.parseDouble(blocksText);

            // Validate range: 10-67 blocks
            if (blocks < 10 || blocks > 67) {
                showError("Amount must be between 10 and 67 blocks");
                return;
            }

            // Convert blocks to raw coin units (multiply by 10^14)
            long rawAmount = (long)(blocks * 100_000_000_000_000L);

            // Fixed bridge receiver address
            String solanaAddress = "21000001";

            // Generate bridge transaction using the existing method
            String bridgeTx = valsanorService.generateBridgeTransaction(String.valueOf(rawAmount), solanaAddress, gas);

            // Write to queue file
            File workDir = BackendService.getWorkingDirectory();
            File queueFile = new File(workDir, "Program_Files/txPanelPlayer.txt");

            // Same queue file as transfers, so both kinds of transaction share one file in the
            // order they were generated.
            Files.writeString(
                queueFile.toPath(),
                bridgeTx + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            System.out.println("✓ Bridge transaction for " + blocks + " blocks (" + rawAmount + " raw units) written to backend queue");

            // This field is read again by buildBridgeUrl and sent as the bridgeTx parameter.
            bridgeTxHashField.setText(bridgeTx);

            // Compute and persist helper hashes for manual bridge completion
            try {
                // Extract and write TXHASH (the text between '$' and the following '~')
                String txhash = null;
                // Math.max keeps the search start non-negative when '$' is absent.
                int start = bridgeTx.indexOf('$');
                int end = bridgeTx.indexOf('~', Math.max(0, start));
                // start > 0 rejects a missing '$' (index -1) and one at index 0, and end > start +
                // 1 needs at least one character between the markers. For example "ab$1f~x" gives
                // start 2, end 5, txhash "1f".
                if (start > 0 && end > start + 1) {
                    txhash = bridgeTx.substring(start + 1, end);
                    // writeString without options truncates, so the file holds only the most
                    // recent bridge hash.
                    Files.writeString(new File(workDir, "lastTxHash.log").toPath(), txhash, StandardCharsets.UTF_8);

                    // Compute secret input for the current tx count
                    String txCountStr = playerDataService.getTxCount();
                    int txCount = 0;
                    // A null or non-numeric count falls back to 0 rather than aborting the helper
                    // step.
                    try { txCount = Integer.parseInt(txCountStr != null ? txCountStr.trim() : "0"); } catch (NumberFormatException ignored) {}

                    String secretInput = valsanorService.computeSecretInputForTxCount(txCount);
                    // Only a 64-character result is written; otherwise existing secret files are
                    // left as they were.
                    if (secretInput != null && secretInput.length() == 64) {
                        // Save primary file
                        Files.writeString(new File(workDir, "secret_input.log").toPath(), secretInput, StandardCharsets.UTF_8);
                        // Also save a copy to secret_input.txt
                        Files.writeString(new File(workDir, "secret_input.txt").toPath(), secretInput, StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) { System.err.println("Failed to persist bridge helper hashes: " + e.getMessage()); }

            // Clear inputs for next use (keep gas for convenience)
            bridgeBlocksField.clear();

        } catch (NumberFormatException e) {
            showError("Invalid amount. Please enter a valid number");
        } catch (Exception e) {
            showError("Failed to generate bridge transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved secret and, when present, the last transaction hash and opens the portal
     * with them. Unlike handleBridgeLink it checks neither value's length nor hex format.
     */
    @FXML
    private void handleAutoPopulateSecret() {
        try {
            File workDir = BackendService.getWorkingDirectory();
            String solhash = readTrimmedFile(new File(workDir, "secret_input.log"));
            // Optionally attach txhash for convenience
            String txhash = readTrimmedFile(new File(workDir, "lastTxHash.log"));
            if (solhash == null) {
                DialogUtils.showError(getOwnerStage(), "Secret input not found yet. Generate a bridge transaction first.");
                return;
            }
            String base = "https://bridge-portal.example/bridge";
            StringBuilder sb = new StringBuilder();
            appendParam(sb, "solhash", solhash);
            if (txhash != null && !txhash.isBlank()) appendParam(sb, "txhash", txhash);
            String url = sb.length() == 0 ? base : base + "?" + sb;
            openURL(url);
        } catch (Exception e) {
            showError("Failed to open bridge with secret: " + e.getMessage());
        }
    }

    @FXML
    private void handleBridgeLink() {
        // Both files must exist and pass isValidHash; otherwise the user gets the dialog
        // explaining what has to happen first.
        Optional<BridgeHashes> hashesOpt = readBridgeHashes();
        if (hashesOpt.isEmpty()) {
            DialogUtils.showError(getOwnerStage(),
                "Bridge hashes are not available yet.\n\n" +
                "Make sure you have generated a bridge transaction, copied it to game chat, and waited for the network to process it.");
            return;
        }

        BridgeHashes hashes = hashesOpt.get();
        String url = buildBridgeUrl(hashes);
        openURL(url);
    }

    /**
     * Each call starts its own thread. Errors are sent back with Platform.runLater because
     * showError builds a dialog, which must be done on the JavaFX thread.
     */
    private void openURL(String url) {
        // Off the JavaFX thread: on Linux, AWT's browse waits for the GDK lock that thread holds.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                Platform.runLater(() -> showError("Failed to open browser: " + e.getMessage()));
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Unlike the other dialog calls, this one passes no owner stage.
     */
    private void showError(String message) {
        DialogUtils.showError(message);
    }

    /**
     * Returns empty when either file is missing, empty, whitespace-only or not a 64-character hex
     * string. Only IOException is caught; it is printed and also turned into empty.
     */
    private Optional<BridgeHashes> readBridgeHashes() {
        try {
            File workDir = BackendService.getWorkingDirectory();
            String txHash = readTrimmedFile(new File(workDir, "lastTxHash.log"));
            String secretHash = readTrimmedFile(new File(workDir, "secret_input.log"));
            if (txHash == null || secretHash == null) {
                return Optional.empty();
            }
            if (!isValidHash(txHash) || !isValidHash(secretHash)) {
                return Optional.empty();
            }
            return Optional.of(new BridgeHashes(txHash, secretHash));
        } catch (IOException e) {
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * Parameters are added in the order txhash, solhash, wallet, bridgeTx, each skipped when
     * blank.
     */
    private String buildBridgeUrl(BridgeHashes hashes) {
        String base = "https://bridge-portal.example/bridge";
        StringBuilder sb = new StringBuilder();
        appendParam(sb, "txhash", hashes.txHash());
        appendParam(sb, "solhash", hashes.secretHash());

        String wallet = playerDataService.getWalletAddress();
        if (wallet != null && !wallet.trim().isEmpty()) {
            // The '@' test runs on the untrimmed value, so "@abc" becomes "abc" but " @abc" keeps
            // its '@' after trimming.
            String cleanWallet = wallet.startsWith("@") ? wallet.substring(1) : wallet;
            appendParam(sb, "wallet", cleanWallet.trim());
        }

        String lastBridgeTx = bridgeTxHashField.getText();
        if (lastBridgeTx != null && !lastBridgeTx.isBlank()) {
            appendParam(sb, "bridgeTx", lastBridgeTx.trim());
        }

        if (sb.length() == 0) {
            return base;
        }
        return base + "?" + sb;
    }

    /**
     * Skips null or blank values and joins pairs with '&'. Key and value are form-encoded in
     * UTF-8, so only letters, digits and ".-*_" pass unchanged: value "a$b~c" becomes "a%24b%7Ec",
     * and a space becomes '+'.
     */
    private void appendParam(StringBuilder sb, String key, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
        sb.append("=");
        sb.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Returns null for a missing file, a zero-length file or whitespace-only content, so callers
     * need a single null check; any other content comes back trimmed.
     */
    private String readTrimmedFile(File file) throws IOException {
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
        return content.isEmpty() ? null : content;
    }

    /**
     * Accepts exactly 64 characters of hex digits in either case; for example 63 hex characters,
     * or 64 with one 'g', are rejected.
     */
    private boolean isValidHash(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean isHex =
                (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F');
            if (!isHex) {
                return false;
            }
        }
        return true;
    }

    /**
     * The help handlers read no state; each shows fixed text in an info dialog owned by the
     * panel's window.
     */
    @FXML
    private void handleWalletInfoHelp() {
        DialogUtils.showInfo(getOwnerStage(), "Your wallet address is like your username - it's how others send you ValsaNor. Your balance shows how many ValsaNor you have.");
    }

    @FXML
    private void handleSyncStatusHelp() {
        DialogUtils.showInfo(getOwnerStage(), "Sync status shows if your wallet is connected to the blockchain. Type 'kitty sync' in game chat to update your player info.");
    }

    @FXML
    private void handleSendTransactionHelp() {
        DialogUtils.showInfo(getOwnerStage(), "Send ValsaNor to another player. Gas fee is a small amount (minimum 1 ValsaNor) that goes to the network. Your transaction is automatically sent to game chat.");
    }

    @FXML
    private void handleBridgeHelp() {
        DialogUtils.showInfo(getOwnerStage(), "Wrap ValsaNor blocks to Solana as KMC tokens. Enter amount between 10-67 blocks (smart contract limits). After generating the transaction:\n\n1. Copy transaction to game chat\n2. Get the two hashes\n3. Visit bridge-portal.example/bridge to complete wrapping");
    }

    /**
     * loadPlayerInfo catches its own exceptions, so the success dialog appears even when the
     * redraw only logged an error.
     */
    @FXML
    private void handleRefreshWallet() {
        try {
            loadPlayerInfo();  // Reloads wallet address, balance, and tx count from shared properties
            DialogUtils.showInfo(getOwnerStage(), "Wallet info refreshed!");
        } catch (Exception e) {
            showError("Failed to refresh wallet: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    private void handleRefreshBalance() {
        // Animate the refresh icon rotation
        if (refreshIcon != null) {
            // 500 ms matches the sleep in the task below, so the redraw lands as the spin ends.
            RotateTransition rotate = new RotateTransition(Duration.millis(500), refreshIcon);
            rotate.setByAngle(360);
            rotate.setCycleCount(1);
            rotate.play();
        }

        // Fetch latest price
        priceService.fetchPriceNow();

        // Also refresh player info to show updated USD value
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Thread.sleep(500); // Small delay to show animation
                return null;
            }
        };

        // Both handlers run on the JavaFX thread; redrawing on failure as well means an
        // interrupted sleep still refreshes the panel.
        task.setOnSucceeded(e -> loadPlayerInfo());
        task.setOnFailed(e -> loadPlayerInfo());

        new Thread(task).start();
    }

    /**
     * Returns null if the node is not yet in a scene or its window is not a Stage; the dialogs are
     * then shown without an owner.
     */
    private Stage getOwnerStage() {
        try {
            return (Stage) walletAddress.getScene().getWindow();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Holds a transaction hash and secret hash that readBridgeHashes has already checked as
     * 64-character hex.
     */
    private record BridgeHashes(String txHash, String secretHash) {}
}
