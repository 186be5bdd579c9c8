package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valsanor.player.services.BackendService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the app as a user does, in production mode: user.home points at a fresh temporary folder,
 * so the working directory is its .kmcoinplayer. Each test class runs in its own JVM.
 */
abstract class AppTestBase extends FxRobot {

    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected static Path workDir;
    protected Application app;

    @BeforeAll
    static void useTemporaryHome() throws Exception {
        Path home = Files.createTempDirectory("valsanor-home");
        System.setProperty("user.home", home.toString());
        workDir = home.resolve(".kmcoinplayer");
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void startApp() throws Exception {
        FxToolkit.registerStage(Stage::new);
        app = FxToolkit.setupApplication(ValsaNorPlayerApp.class);
    }

    /** Closes the windows and the backend; Application.stop itself is tested in BackendTest. */
    @AfterEach
    void closeWindows() throws Exception {
        BackendService.stopBackend();
        FxToolkit.cleanupStages();
    }

    protected void login(String name, String password, String gameMode) {
        clickOn("#usernameField").write(name);
        clickOn("#passwordField").write(password);
        interact(() -> lookup("#gameModeComboBox").<String>queryComboBox().setValue(gameMode));
        clickOn("Login");
        // No game is installed under the temporary home: the warning shows and login goes on.
        closeDialog("installation not detected");
        waitFor(() -> lookup(".tab-pane").tryQuery().isPresent());
    }

    /** Waits for a dialog whose message contains the text, then closes it with its OK button. */
    protected void closeDialog(String text) {
        waitFor(() -> dialogWith(text) != null);
        Node message = dialogWith(text);
        Window dialog = message.getScene().getWindow();
        clickOn(from(message.getScene().getRoot()).lookup(".primary-button").queryButton());
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Clicks a link and returns what was logged until the missing browser's stack trace ended.
     * The trace must not pass through JavaFX: on Linux the browser call blocks on its thread.
     */
    protected String clickLink(String link) {
        int logged = output().length();
        clickOn(link);
        waitFor(() -> output().substring(logged).contains("java.lang.Thread.run"));
        String trace = output().substring(logged);
        assertFalse(trace.contains("javafx"), "browser called on the JavaFX thread:\n" + trace);
        return trace;
    }

    protected Label dialogWith(String text) {
        return lookup(".alert-message").<Label>queryAll().stream()
                .filter(label -> label.getText().contains(text) && label.getScene().getWindow().isShowing())
                .findFirst().orElse(null);
    }

    /** The root of the main screen's tab with this index: 0 transactions, 1 help. */
    protected Node view(int tab) {
        return lookup(".tab-pane").<TabPane>query().getTabs().get(tab).getContent();
    }

    protected String text(Node view, String id) {
        return from(view).lookup(id).queryText().getText();
    }

    protected static String output() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    protected static String read(String name) throws Exception {
        return Files.readString(workDir.resolve(name));
    }

    protected static void write(String name, String content) throws Exception {
        Files.writeString(workDir.resolve(name), content);
    }

    protected static String sha256Hex(String input, int times) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < times; i++) {
            input = HexFormat.of().formatHex(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
        }
        return input;
    }

    protected static void waitFor(BooleanSupplier condition) {
        waitFor(20, condition);
    }

    protected static void waitFor(int seconds, BooleanSupplier condition) {
        try {
            WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, condition::getAsBoolean);
        } catch (Exception e) {
            throw new AssertionError("condition not met in time", e);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }
}
