/*
 * Each test logs in as Alice, then seeds the wallet files: first block "block0", 3 transactions, a
 * 2.50 balance and an address. The tests cover the send form, the bridge form and the wallet
 * panel. Expected hashes are built from "block0" plus the key that login wrote to privatekey.txt,
 * so they match whatever password hashing login used.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionsTest extends AppTestBase {

    private String privateKey;

    @BeforeEach
    void loginWithWallet() throws Exception {
        login("Alice", "pw", "Minecraft");
        privateKey = read("privatekey.txt");
        write("first_block_mined.log", "block0");
        // A count of 3 makes the next transaction the fourth, which sets the hash depth used
        // below.
        write("player_txs.log", "3");
        write("player_balance.log", "250000000000000");
        write("wallet_address.log", "@alicewallet");
    }

    /**
     * The field is looked up on each call, so the waits always read the current node.
     */
    private TextField field(String id) {
        return lookup(id).query();
    }

    @Test
    void generatedTransactionIsQueuedAndShown() throws Exception {
        clickOn("Generate");
        closeDialog("Please fill all fields");

        clickOn("#amountField").write("5");
        clickOn("#receiverField").write("Bob");
        clickOn("#gasField").write("1");
        // The fields are filled, so only the empty address file triggers the next dialog.
        write("wallet_address.log", "");
        clickOn("Generate");
        closeDialog("Wallet address not found");

        write("wallet_address.log", "@alicewallet");
        clickOn("Generate");
        // Fourth transaction of the key: SHA-256 applied 2002 - 4 times.
        String line = "alicewallet*5_Bob,1$" + sha256Hex("block0" + privateKey, 1998) + "~null%null;";
        waitFor(() -> line.equals(field("#currentTxHashField").getText()));
        // The queue file must hold this one line plus a newline and nothing else.
        assertEquals(line + "\n", read("Program_Files/txPanelPlayer.txt"));
        assertEquals("", field("#amountField").getText());
        assertEquals("", field("#receiverField").getText());
        assertEquals("", field("#gasField").getText());
    }

    @Test
    void bridgeChecksRangeQueuesRawAmountAndOpensBridge() throws Exception {
        // Waiting for "3" makes sure the polling has read player_txs.log before the bridge
        // transaction is built.
        waitFor(() -> "3".equals(text(view(0), "#totalTx")));
        clickOn("Open bridge with secret");
        closeDialog("Secret input not found yet");

        clickOn("#bridgeBlocksField").write("5");
        clickOn("#bridgeGasField").write("1");
        clickOn("Generate bridge");
        closeDialog("Amount must be between 10 and 67 blocks");

        // eraseText(1) removes the single "5" typed earlier.
        clickOn("#bridgeBlocksField").eraseText(1).write("10");
        clickOn("Generate bridge");
        String txHash = sha256Hex("block0" + privateKey, 1998);
        // 10 blocks become 1000000000000000, ten times the raw 100000000000000 that displays as
        // 1.00, which matches 250000000000000 shown as 2.50.
        String line = "alicewallet*1000000000000000_21000001,1$" + txHash + "~KMC%null;";
        waitFor(() -> line.equals(field("#bridgeTxHashField").getText()));
        assertEquals(line + "\n", read("Program_Files/txPanelPlayer.txt"));
        assertEquals(txHash, read("lastTxHash.log"));
        // The secret is the hash one step short of the transaction hash, so hashing the secret
        // once more gives txHash.
        String secret = sha256Hex("block0" + privateKey, 1997);
        assertEquals(secret, read("secret_input.log"));
        assertEquals(secret, read("secret_input.txt"));
        assertEquals("", field("#bridgeBlocksField").getText());

        // Both links pass their checks and reach the desktop browser, which this machine lacks.
        clickLink("Open bridge with secret");
        closeDialog("Failed to open browser");
        clickLink("Open bridge");
        closeDialog("Failed to open browser");
        // This value has the same length as a real hash but ends in "g", which is not a hex digit,
        // so it is refused.
        write("lastTxHash.log", txHash.substring(1) + "g");
        clickOn("Open bridge");
        closeDialog("Bridge hashes are not available yet");
        // A missing file gives the same dialog as a malformed one.
        Files.delete(workDir.resolve("lastTxHash.log"));
        clickOn("Open bridge");
        closeDialog("Bridge hashes are not available yet");
    }

    @Test
    void walletInfoRefreshesAndHelpDialogsOpen() {
        Node view = view(0);
        // Both values come from the polled files, so the test waits for them before reading the
        // rest.
        waitFor(() -> "Synced".equals(text(view, "#syncStatus")) && "3".equals(text(view, "#totalTx")));
        assertEquals("@alicewallet", text(view, "#walletAddress"));
        // No price server answers here, so the balance has no dollar part.
        assertEquals("2.50 ValsaNor", text(view, "#walletBalance"));
        assertTrue(lookup("#syncCheckIcon").query().isVisible());

        clickOn("Refresh");
        closeDialog("Wallet info refreshed!");

        List<Button> helpButtons = from(view).lookup(".button").<Button>queryAll().stream()
                .filter(button -> "?".equals(button.getText())).toList();
        String[] messages = {"Your wallet address is like your username", "Sync status shows",
            "Send ValsaNor to another player", "Wrap ValsaNor blocks to Solana"};
        // The count is checked first, so a missing or extra help button fails before any click.
        assertEquals(messages.length, helpButtons.size());
        for (int i = 0; i < messages.length; i++) {
            clickOn(helpButtons.get(i));
            closeDialog(messages[i]);
        }
    }
}
