/*
 * Checks that files written after login reach both views through polling alone, within 3 seconds.
 * A missing browser in the help view is only logged, with no dialog. The password check compares
 * publickey.log against hashes of "block0" plus the saved key. A value 2002 hashes deep passes,
 * while one 2001 deep raises a warning in each view.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

class WalletDataTest extends AppTestBase {

    @Test
    void walletFilesReachBothViewsAndWrongPasswordWarns() throws Exception {
        login("Carol", "pw", "Minecraft");
        Node transactions = view(0);
        Node help = view(1);

        // 250000000000000 is shown as 2.50.
        write("player_balance.log", "250000000000000");
        write("wallet_address.log", "@carolwallet");
        // No click: the polling brings them. No price source answers in this test.
        waitFor(3, () -> "@carolwallet".equals(text(transactions, "#walletAddress"))
                && "2.50 ValsaNor".equals(text(help, "#balanceDisplay")));
        assertEquals("2.50 ValsaNor", text(transactions, "#walletBalance"));

        // The help view only logs a missing browser.
        clickOn("Help");
        assertTrue(clickLink("Docs").contains("Failed to open browser"));
        // dialogWith returns null when no showing dialog has the text.
        assertNull(dialogWith("Failed to open browser"));

        String privateKey = read("privatekey.txt");
        write("first_block_mined.log", "block0");
        // A value 2002 hashes deep matches what the app derives from this password, so no warning
        // is due.
        write("publickey.log", sha256Hex("block0" + privateKey, 2002));
        write("player_info.txt", "Carol");
        // The pause gives the polling time to raise a warning if it were going to.
        Thread.sleep(1500);
        assertNull(dialogWith("Wrong password detected!"));

        // A value 2001 hashes deep no longer matches.
        write("publickey.log", sha256Hex("block0" + privateKey, 2001));
        write("player_info.txt", "Carol again");
        // The modification time is moved 2 s ahead, so this rewrite counts as newer than the
        // previous write even if both land within the same file-time tick.
        assertTrue(workDir.resolve("player_info.txt").toFile().setLastModified(System.currentTimeMillis() + 2000));
        closeDialog("Wrong password detected!");
        // Each view warns once.
        closeDialog("Wrong password detected!");
    }
}
