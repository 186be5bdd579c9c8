package com.valsanor.player.services;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ValsaNorService {
    private static ValsaNorService instance;

    private ValsaNorService() {
    }

    public static ValsaNorService getInstance() {
        if (instance == null) {
            instance = new ValsaNorService();
        }
        return instance;
    }

    private Path getBackendFilePath(String filename) {
        File workDir = BackendService.getWorkingDirectory();
        return new File(workDir, filename).toPath();
    }

    /**
     * Save player credentials
     */
    public void saveCredentials(String playerName, String password, File workDir) throws IOException {
        File playerFile = new File(workDir, "localplayer.txt");
        Files.writeString(playerFile.toPath(), " " + playerName, StandardCharsets.UTF_8);

        File keyFile = new File(workDir, "privatekey.txt");
        // Store the hashed password, not the plain text
        String hashedPassword = hashPassword(password);
        Files.writeString(keyFile.toPath(), hashedPassword, StandardCharsets.UTF_8);
    }

    /**
     * Load previously saved player name
     */
    public String loadPreviousPlayerName() {
        try {
            Path localPlayer = getBackendFilePath("localplayer.txt");
            if (!Files.exists(localPlayer)) {
                return null;
            }
            String line = Files.readString(localPlayer).trim();
            if (line.startsWith(" ") && line.length() > 1) {
                return line.substring(1);
            }
            return line.isEmpty() ? null : line;
        } catch (IOException e) {
            System.err.println("Could not load previous player name: " + e.getMessage());
            return null;
        }
    }

    /**
     * Hash password using SHA-256 applied twice: Hash(Hash(password))
     */
    private String hashPassword(String password) {
        try {
            // Step 1: Hash the plain password
            String firstHash = toHexString(getSHA(password));
            // Step 2: Hash the hash (double hashing)
            return toHexString(getSHA(firstHash));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Generate transaction data in ValsaNor format
     * Implements automatic key rotation logic (every 1000 transactions)
     */
    public String generateTransaction(String amount, String receiver, String gas) throws IOException {
        String playerName = loadPreviousPlayerName();
        if (playerName == null) {
            throw new IOException("Player name not found");
        }

        int txCount = getTransactionCount();
        String txHash = generateTxHash(txCount);
        String transHash = null;
        String newPublicKey = null;

        // Check if we need to rotate keys (every 1000 transactions)
        if (txCount % 1000 == 0 && txCount != 0) {
            int keyNumber = txCount / 1000;
            transHash = generateTransHash(keyNumber - 1);
            newPublicKey = generateNewPublicKey(keyNumber);
            // Override txHash with rotation hash
            txHash = generateTxHashForRotation(keyNumber);
        }

        // Format: <walletAddress>*<amount>_<receiver>,<gas>$<txHash>~<transHash>%<newPublicKey>;
        String walletAddress = getWalletAddress();
        if (walletAddress != null && !walletAddress.isEmpty()) {
            // Drop the first character of the wallet address
            String processedAddress = walletAddress.length() > 1 ? walletAddress.substring(1) : walletAddress;
            
            return String.format(
                "%s*%s_%s,%s$%s~%s%%%s;",
                processedAddress,
                amount,
                receiver,
                gas,
                txHash,
                transHash != null ? transHash : "null",
                newPublicKey != null ? newPublicKey : "null"
            );
        } else {
            throw new IOException("Wallet address not found. Please sync with blockchain first.");
        }
    }

    /**
     * Generate bridge withdraw transaction
     * Uses the same structure as a regular transaction
     */
    public String generateBridgeTransaction(String amount, String receiver, String gas) throws IOException {
        String playerName = loadPreviousPlayerName();
        if (playerName == null) {
            throw new IOException("Player name not found");
        }

        int txCount = getTransactionCount();
        String txHash = generateTxHash(txCount);
        String newPublicKey = null;

        // Check if we need to rotate keys (every 1000 transactions)
        if (txCount % 1000 == 0 && txCount != 0) {
            int keyNumber = txCount / 1000;
            newPublicKey = generateNewPublicKey(keyNumber);
            txHash = generateTxHashForRotation(keyNumber);
        }

        // Format: <walletAddress>*<amount>_<receiver>,<gas>$<txHash>~KMC%<newPublicKey>;
        // Note: Bridge TX puts "KMC" in place of the trans hash
        String walletAddress = getWalletAddress();
        if (walletAddress != null && !walletAddress.isEmpty()) {
            // Drop the first character of the wallet address
            String processedAddress = walletAddress.length() > 1 ? walletAddress.substring(1) : walletAddress;
            
            return String.format(
                "%s*%s_%s,%s$%s~%s%%%s;",
                processedAddress,
                amount,
                receiver,
                gas,
                txHash,
                "KMC",
                newPublicKey != null ? newPublicKey : "null"
            );
        } else {
            throw new IOException("Wallet address not found. Please sync with blockchain first.");
        }
    }

    /**
     * Compute the user's secret input line for the CURRENT last transaction count.
     */
    public String computeSecretInputForCurrent() throws IOException {
        int txCount = getTransactionCount();
        return computeSecretInputForTxCount(txCount);
    }

    /**
     * Compute the MC secret input line for a given transaction count.
     * Formula varies based on tx count position in the 1000-tx block:
     * 
     * If (tx_count % 1000 == 0 and tx_count != 0):
     *   secretInput = SHA256^2000(first_block_mined + privateKey + (tx_count/1000))
     * Else if (tx_count % 1000 != 0):
     *   iterations = 2001 - (tx_count % 1000 + 1)
     *   secretInput = SHA256^iterations(first_block_mined + privateKey [+ (tx_count/1000) if non-zero])
     * Else (tx_count == 0):
     *   secretInput = SHA256^2000(first_block_mined + privateKey)
     */
    public String computeSecretInputForTxCount(int txCount) throws IOException {
        try {
            String hash = "";
            int iterations = 0;

            if (txCount != 0 && txCount % 1000 == 0) {
                // If (tx_count % 1000 == 0): Use 2000 iterations
                iterations = 2000;
                int changeCount = txCount / 1000;
                String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
                String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
                hash = firstBlock + privateKey + changeCount;
            } else if (txCount % 1000 != 0) {
                // If tx_count is NOT exactly at keyblock
                // Where in the latest 1000 is current tx? (tx_count % 1000 +1)
                int txPosition = (txCount % 1000) + 1;
                // iterations = 2002 - tx_position - 1
                iterations = 2002 - txPosition - 1;
                // Ensure iterations is at least 0
                iterations = Math.max(0, iterations);
                
                int changeCount = txCount / 1000;
                String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
                String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
                
                if (changeCount == 0) {
                    // For first block: first_block_mined + privateKey
                    hash = firstBlock + privateKey;
                } else {
                    // For subsequent blocks: first_block_mined + privateKey + change_count
                    hash = firstBlock + privateKey + changeCount;
                }
            } else {
                // If tx_count == 0, do 2000 iterations
                iterations = 2000;
                String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
                String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
                hash = firstBlock + privateKey;
            }

            // Apply hash iterations
            for (int i = 0; i < iterations; i++) {
                hash = toHexString(getSHA(hash));
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Hash generation failed", e);
        }
    }

    private String generateTxHash(int txCount) throws IOException {
        try {
            int iterations = 0;
            String hash = "";

            if (txCount != 0 && txCount % 1000 == 0) {
                // At a key rotation boundary the hash comes from the rotation helpers
                return null;
            } else if (txCount % 1000 != 0) {
                // If tx_count is NOT exactly at keyblock
                // Where in the latest 1000 is current tx? (tx_count % 1000 +1)
                int txPosition = (txCount % 1000) + 1;
                // iterations = 2002 - tx_position
                iterations = 2002 - txPosition;
                
                int changeCount = txCount / 1000;
                String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
                String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
                
                if (changeCount == 0) {
                    // For first block: first_block_mined + privateKey
                    hash = firstBlock + privateKey;
                } else {
                    // For subsequent blocks: first_block_mined + privateKey + change_count
                    hash = firstBlock + privateKey + changeCount;
                }
            } else {
                // If tx_count == 0 (first transaction)
                iterations = 2001;
                String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
                String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
                hash = firstBlock + privateKey;
            }

            // Apply hash iterations
            for (int i = 0; i < iterations; i++) {
                hash = toHexString(getSHA(hash));
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Hash generation failed", e);
        }
    }

    private String generateTransHash(int keyNumber) throws IOException {
        try {
            String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
            String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
            
            String hash;
            if (keyNumber == 0) {
                hash = firstBlock + privateKey;
            } else {
                hash = firstBlock + privateKey + keyNumber;
            }

            for (int i = 0; i < 1001; i++) {
                hash = toHexString(getSHA(hash));
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Hash generation failed", e);
        }
    }

    private String generateNewPublicKey(int keyNumber) throws IOException {
        try {
            String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
            String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
            
            String hash = firstBlock + privateKey + keyNumber;
            for (int i = 0; i < 2002; i++) {
                hash = toHexString(getSHA(hash));
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Hash generation failed", e);
        }
    }

    private String generateTxHashForRotation(int keyNumber) throws IOException {
        try {
            String firstBlock = Files.readString(getBackendFilePath("first_block_mined.log"));
            String privateKey = Files.readString(getBackendFilePath("privatekey.txt"));
            
            String hash = firstBlock + privateKey + keyNumber;
            for (int i = 0; i < 2001; i++) {
                hash = toHexString(getSHA(hash));
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Hash generation failed", e);
        }
    }

    /**
     * Get wallet address from backend files
     */
    public String getWalletAddress() {
        try {
            Path walletPath = getBackendFilePath("wallet_address.log");
            if (!Files.exists(walletPath)) {
                return null;
            }
            return Files.readString(walletPath).trim();
        } catch (IOException e) {
            System.err.println("Error reading wallet address: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get player balance
     */
    public String getBalance() {
        try {
            Path balancePath = getBackendFilePath("player_balance.log");
            if (!Files.exists(balancePath)) {
                return "0";
            }
            return Files.readString(balancePath).trim();
        } catch (IOException e) {
            System.err.println("Error reading balance: " + e.getMessage());
            return "0";
        }
    }

    /**
     * Get transaction count
     */
    public String getTxCount() {
        try {
            Path txCountPath = getBackendFilePath("player_txs.log");
            if (!Files.exists(txCountPath)) {
                return "0";
            }
            return Files.readString(txCountPath).trim();
        } catch (IOException e) {
            System.err.println("Error reading tx count: " + e.getMessage());
            return "0";
        }
    }

    /**
     * Get transaction count as integer
     */
    private int getTransactionCount() {
        String txCountStr = getTxCount();
        try {
            return Integer.parseInt(txCountStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Check if player is synced (has wallet address, balance and tx count files)
     */
    public boolean isSynced() {
        return Files.exists(getBackendFilePath("wallet_address.log")) &&
               Files.exists(getBackendFilePath("player_balance.log")) &&
               Files.exists(getBackendFilePath("player_txs.log"));
    }

    /**
     * Verify password by computing the public key from private key and comparing with the stored public key
     * Returns false only if the computed key does not match; missing data or errors count as valid
     */
    public boolean verifyPassword() {
        try {
            Path firstBlockPath = getBackendFilePath("first_block_mined.log");
            Path privateKeyPath = getBackendFilePath("privatekey.txt");
            Path publicKeyPath = getBackendFilePath("publickey.log");

            // If missing required files, assume valid
            if (!Files.exists(firstBlockPath) || !Files.exists(privateKeyPath) || !Files.exists(publicKeyPath)) {
                return true;
            }

            String firstBlock = Files.readString(firstBlockPath).trim();
            String privateKey = Files.readString(privateKeyPath).trim();
            String storedPublicKey = Files.readString(publicKeyPath).trim();

            if (firstBlock.isEmpty() || privateKey.isEmpty() || storedPublicKey.isEmpty()) {
                return true;
            }

            // Compute public key from first block + private key
            String hash = firstBlock + privateKey;
            for (int i = 0; i < 2002; i++) {
                hash = toHexString(getSHA(hash));
            }

            // Compare computed public key with stored public key
            return hash.equals(storedPublicKey);
        } catch (Exception e) {
            System.err.println("Error verifying password: " + e.getMessage());
            // On error, assume valid
            return true;
        }
    }

    // Utility methods
    public static byte[] getSHA(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(input.getBytes(StandardCharsets.UTF_8));
    }

    public static String toHexString(byte[] hash) {
        BigInteger number = new BigInteger(1, hash);
        StringBuilder hexString = new StringBuilder(number.toString(16));
        while (hexString.length() < 64) {
            hexString.insert(0, '0');
        }
        return hexString.toString();
    }
}
