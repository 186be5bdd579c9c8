/*
 * Tests the backend process that the app starts after login. The tests follow it through the
 * output that AppTestBase captures from this JVM. The first test watches the backend report the
 * player and game mode, queues a transaction, sees it echoed as chat, then stops the app and
 * checks that the process ends. The second test stops and restarts the backend while it is still
 * compiling, then checks that exactly one backend process runs and that the service still tracks
 * it. backends() is how both tests count those processes.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsanor.player.services.BackendService;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class BackendTest extends AppTestBase {

    /**
     * Only descendants of this test JVM are searched, so processes from other test JVMs never
     * count. A command line that can't be read becomes "" and never matches. A command line ending
     * in "ValsaNor2" doesn't match either.
     */
    private static List<ProcessHandle> backends() {
        return ProcessHandle.current().descendants()
                .filter(process -> process.info().commandLine().orElse("").endsWith("ValsaNor")).toList();
    }

    @Test
    void backendRunsSendsQueuedTransactionAndStopsOnClose() throws Exception {
        login("Dave", "pw", "Minecraft");
        // The 60 seconds leave room for the backend to be compiled before it prints anything.
        // Login chose "Minecraft", but the game mode is expected upper case.
        waitFor(60, () -> output().contains("[Backend] Player: Dave"));
        waitFor(() -> output().contains("[Backend] Game mode: MINECRAFT"));

        // The form needs a first block and a wallet address before Generate can succeed.
        write("first_block_mined.log", "block0");
        write("wallet_address.log", "@davewallet");
        clickOn("#amountField").write("2");
        clickOn("#receiverField").write("Bob");
        clickOn("#gasField").write("1");
        clickOn("Generate");
        TextField sent = lookup("#currentTxHashField").query();
        waitFor(() -> !sent.getText().isEmpty());
        waitFor(() -> output().contains("[Backend] Chat: " + sent.getText()));

        // The list is taken before the app is cleaned up, because afterwards backends() could
        // already be empty and the noneMatch wait would pass without proving anything.
        List<ProcessHandle> backend = backends();
        assertFalse(backend.isEmpty());
        // cleanupApplication runs Application.stop, which should end the backend and remove
        // pc_speed.txt.
        FxToolkit.cleanupApplication(app);
        waitFor(() -> backend.stream().noneMatch(ProcessHandle::isAlive));
        assertFalse(Files.exists(workDir.resolve("pc_speed.txt")));
    }

    @Test
    void stopDuringCompileStartsNoBackendAndRestartKeepsTrackOfTheNewOne() throws Exception {
        // A large source keeps javac busy past the two seconds that stopBackend waits.
        StringBuilder ledger = new StringBuilder("class Ledger {\n");
        for (int i = 0; i < 6000; i++) {
            ledger.append("    static String entry" + i + "(int a) { return String.format(\"%d-%s\", a + " + i
                    + ", java.util.List.of(a, " + i + ")); }\n");
        }
        write("Ledger.java", ledger.append("}\n").toString());
        try {
            // Only text logged after this offset counts, so output from earlier work can't satisfy
            // the waits.
            int logged = output().length();
            login("Frank", "pw", "Minecraft");
            waitFor(() -> output().substring(logged).contains("Compiling backend files..."));
            // The restart comes at once, while the first compile is still running, so both workers
            // overlap.
            BackendService.stopBackend();
            BackendService.startBackend();

            // The stopped worker finishes its compile first; only the new one starts a backend.
            waitFor(120, () -> output().substring(logged).contains("[Backend] Player:"));
            // Exactly one backend process shows that the stopped worker started nothing. isRunning
            // shows that the service tracks the new process.
            assertEquals(1, backends().size());
            assertTrue(BackendService.isRunning());
            BackendService.stopBackend();
            waitFor(() -> backends().isEmpty());
        } finally {
            // Ledger.java is deleted so that other tests in this JVM don't compile it. Any backend
            // still alive is then killed, even if an assertion failed.
            Files.delete(workDir.resolve("Ledger.java"));
            backends().forEach(ProcessHandle::destroyForcibly);
        }
    }
}
