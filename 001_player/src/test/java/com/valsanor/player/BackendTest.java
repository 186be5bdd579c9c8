package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class BackendTest extends AppTestBase {

    @Test
    void backendRunsSendsQueuedTransactionAndStopsOnClose() throws Exception {
        login("Dave", "pw", "Minecraft");
        waitFor(60, () -> output().contains("[Backend] Player: Dave"));
        waitFor(() -> output().contains("[Backend] Game mode: MINECRAFT"));

        write("first_block_mined.log", "block0");
        write("wallet_address.log", "@davewallet");
        clickOn("#amountField").write("2");
        clickOn("#receiverField").write("Bob");
        clickOn("#gasField").write("1");
        clickOn("Generate");
        TextField sent = lookup("#currentTxHashField").query();
        waitFor(() -> !sent.getText().isEmpty());
        waitFor(() -> output().contains("[Backend] Chat: " + sent.getText()));

        List<ProcessHandle> backend = ProcessHandle.current().descendants()
                .filter(process -> process.info().commandLine().orElse("").endsWith("ValsaNor")).toList();
        assertFalse(backend.isEmpty());
        FxToolkit.cleanupApplication(app);
        waitFor(() -> backend.stream().noneMatch(ProcessHandle::isAlive));
        assertFalse(Files.exists(workDir.resolve("pc_speed.txt")));
    }
}
