package com.valsanor.player.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Service that manages the ValsaNor backend process
 * Automatically compiles and runs the backend
 */
public class BackendService {

    /**
     * All state is static and shared by every caller. The lock guards startBackend, stopBackend
     * and the worker's launch, interrupt cleanup and final reset.
     */
    private static Thread backendThread;
    private static Process backendProcess;
    /**
     * Set by the worker thread itself and cleared in its finally block or by stopBackend. It is
     * volatile so isRunning sees changes from other threads.
     */
    private static volatile boolean running = false;
    /**
     * True only while stopBackend is tearing down. startBackend refuses to start during that
     * window.
     */
    private static volatile boolean stopping = false;
    private static final Object lock = new Object();
    private static File backendWorkingDir = null;

    /**
     * Get or create the working directory for the backend
     * Dev mode: current directory (contains ValsaNor.java)
     * Production mode: ~/.kmcoinplayer/
     */
    private static File getBackendWorkingDirectory() {
        // Resolved on the first call and cached, so the dev/production choice and resource
        // extraction happen then. Later calls reuse the cached directory.
        if (backendWorkingDir != null) {
            return backendWorkingDir;
        }

        String userDir = System.getProperty("user.dir");
        File devDir = new File(userDir);
        File devValsaNorJava = new File(devDir, "ValsaNor.java");

        // Dev mode is chosen solely by ValsaNor.java being present in the process's current
        // directory.
        if (devValsaNorJava.exists()) {
            // Dev mode
            backendWorkingDir = devDir;
            System.out.println("Backend mode: Development (using project directory)");
        } else {
            // Production mode
            String userHome = System.getProperty("user.home");
            backendWorkingDir = new File(userHome, ".kmcoinplayer");
            backendWorkingDir.mkdirs();
            System.out.println("Backend mode: Production (using " + backendWorkingDir.getAbsolutePath() + ")");

            // Extract ValsaNor backend files from JAR resources to working directory
            try {
                // Extraction failure is logged, not thrown, so the directory is still cached and
                // returned. The compile step later reports any missing sources.
                extractBackendFiles(backendWorkingDir);
            } catch (IOException e) {
                System.err.println("Failed to extract backend files: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return backendWorkingDir;
    }

    /**
     * Extract backend .java files from JAR resources
     */
    private static void extractBackendFiles(File targetDir) throws IOException {
        // Only names in this list are copied from the /backend/ resources. A backend source left
        // out here is absent in production mode.
        String[] backendFiles = {
            "GamePaths.java",
            "ValsaNor.java",
            "ValsaNor2.java",
            "blockLedger.java",
            "blockLedgerGTA.java",
            "copyLatest.java",
            "copyLatestGTA.java",
            "getBlocks.java",
            "getBlocksGTA.java",
            "getPlayerInfo3Player.java",
            "getPlayers.java",
            "getPlayersGTA.java",
            "helpMe.java",
            "playerGetSyncGTA.java",
            "playerGetSyncMC.java",
            "playerLedger.java",
            "playerLedgerGTA.java",
            "printHash.java",
            "txPanelPlayer.java",
            "whoIs.java"
        };

        for (String filename : backendFiles) {
            File targetFile = new File(targetDir, filename);
            try (InputStream is = BackendService.class.getResourceAsStream("/backend/" + filename)) {
                if (is != null) {
                    // Overwrites existing copies, so edits to extracted sources in the home
                    // directory do not survive the next launch.
                    Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Extracted: " + filename);
                } else {
                    // A missing resource only warns; the remaining files are still extracted.
                    System.err.println("Warning: Backend file not found in resources: " + filename);
                }
            }
        }
    }

    /**
     * Initialize backend files if needed
     */
    public static void initializeFiles() throws IOException {
        File workDir = getBackendWorkingDirectory();
        System.out.println("Working directory: " + workDir.getAbsolutePath());

        File programFilesDir = new File(workDir, "Program_Files");

        // mkdirs returns false when the directory already exists, so "created: false, exists:
        // true" is the normal case after the first run.
        boolean dirCreated = programFilesDir.mkdirs();
        System.out.println("Program_Files directory: " + programFilesDir.getAbsolutePath() +
                         " (created: " + dirCreated + ", exists: " + programFilesDir.exists() + ")");

        // List of required files
        String[] requiredFiles = {
            "privatekey.txt", "latestcopy.log", "localplayer.txt",
            "hashInput.txt", "Program_Files/latestblocks.log", "Program_Files/latestplayers.log",
            "Program_Files/lastblock.log", "Program_Files/lastblockledger.log", "Program_Files/ledger_final.log",
            "Program_Files/lastplayer.log", "Program_Files/lastplayerledger.log", "Program_Files/otherplayerhash3.log",
            "nextBlockLines.log", "Program_Files/startloop.log", "Program_Files/validator_count.log",
            "Program_Files/game_mode.log", "player_info.txt", "Program_Files/txPanelPlayer.txt",
            "Program_Files/game_directory.log", "first_block_mined.log", "publickey.log",
            "wallet_address.log", "player_balance.log", "player_txs.log", "player_blocks_mined.log",
            "latestcopyA.log", "Help.txt"
        };

        // Only missing files are created and existing content is kept. Program_Files/ entries rely
        // on the directory made above.
        for (String filename : requiredFiles) {
            File file = new File(workDir, filename);
            if (!file.exists()) {
                try {
                    boolean created = file.createNewFile();
                    if (!created) {
                        System.err.println("⚠ Failed to create: " + file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    System.err.println("⚠ Error creating " + filename + ": " + e.getMessage());
                    // Rethrowing aborts the loop, so files later in the list are not created.
                    throw e;
                }
            }
        }

        System.out.println("✓ All files initialized");

        // Clear essential files
        new PrintWriter(new File(workDir, "Program_Files/startloop.log")).close();
        new PrintWriter(new File(workDir, "Program_Files/latestblocks.log")).close();
        new PrintWriter(new File(workDir, "Program_Files/txPanelPlayer.txt")).close();
    }

    /**
     * Start the backend process
     */
    public static void startBackend() {
        // Synchronize on lock to prevent multiple simultaneous starts
        synchronized (lock) {
            // Don't start if already running or in process of stopping
            if (running || stopping) {
                System.out.println("Backend already running or stopping; start skipped");
                return;
            }

            // Check if thread is still alive
            if (backendThread != null && backendThread.isAlive()) {
                System.out.println("Backend already running or stopping; start skipped");
                return;
            }

            // Start the backend thread
            backendThread = new Thread(() -> {
            running = true;
            System.out.println("Starting ValsaNor backend...");

            try {
                // Get working directory (dev or production)
                File workingDir = getBackendWorkingDirectory();
                File startloopFile = new File(workingDir, "Program_Files/startloop.log");

                // Wait for trigger file
                // Check Thread.interrupted() to quickly exit when shutting down
                while (true) {
                    // Returning here still runs the finally block, which resets thread and process
                    // state.
                    if (Thread.interrupted()) {
                        return;
                    }
                    // A non-empty startloop.log is the trigger, checked every 500 ms.
                    if (startloopFile.exists() && startloopFile.length() != 0) {
                        System.out.println("✓ Backend loop triggered");
                        break;
                    }
                    Thread.sleep(500);
                }

                // Compile backend files
                System.out.println("Compiling backend files...");
                // Every .java file in the directory is compiled, not just the extracted list. The
                // result is null if the directory cannot be listed.
                File[] javaFiles = workingDir.listFiles((dir, name) -> name.endsWith(".java"));

                if (javaFiles == null || javaFiles.length == 0) {
                    System.err.println("No .java files found in " + workingDir);
                    return;
                }

                // Build javac command
                List<String> javacCmd = new ArrayList<>();
                javacCmd.add("javac");
                javacCmd.add("-d");
                // Classes go into the working directory, where "java ValsaNor" finds them on the
                // default class path.
                javacCmd.add(".");
                for (File f : javaFiles) {
                    javacCmd.add(f.getName());
                }

                ProcessBuilder compilePb = new ProcessBuilder(javacCmd);
                compilePb.directory(workingDir);
                // stderr is merged into stdout so one stream is drained to EOF before waitFor.
                // That keeps javac from blocking on a full pipe.
                compilePb.redirectErrorStream(true);

                Process compileProcess = compilePb.start();

                // Read compilation output
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(compileProcess.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println("[Compile] " + line);
                    }
                }

                int compileExitCode = compileProcess.waitFor();
                if (compileExitCode != 0) {
                    System.err.println("Backend compilation failed with exit code: " + compileExitCode);
                    return;
                }

                System.out.println("✓ Backend compiled successfully");

                // Run the backend using java command
                ProcessBuilder runPb = new ProcessBuilder("java", "ValsaNor");
                runPb.directory(workingDir);
                runPb.redirectErrorStream(true);

                // Started under the lock, where stopBackend takes the process, and not at all once
                // a stop has begun, so a stop never leaves a backend running
                synchronized (lock) {
                    if (stopping || Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    backendProcess = runPb.start();
                }

                // Read and display backend output
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(backendProcess.getInputStream()))) {
                    String line;
                    // readLine blocks, so the interrupt check runs only when a line arrives.
                    // stopBackend destroys the process first, which ends the stream.
                    while ((line = reader.readLine()) != null) {
                        // Check if we've been interrupted (shutting down)
                        if (Thread.interrupted()) {
                            break;
                        }
                        System.out.println("[Backend] " + line);
                    }
                }

                int exitCode = backendProcess.waitFor();
                System.out.println("Backend process exited with code: " + exitCode);

            } catch (InterruptedException e) {
                System.out.println("Backend thread interrupted");
                // Interrupted during sleep or wait - destroy this worker's process and exit
                synchronized (lock) {
                    if (backendThread == Thread.currentThread() && backendProcess != null && backendProcess.isAlive()) {
                        backendProcess.destroy();
                    }
                }
            } catch (Exception e) {
                System.err.println("Backend error: " + e.getMessage());
                e.printStackTrace();
            } finally {
                synchronized (lock) {
                    // Only the current worker resets the state: one that stopBackend stopped
                    // waiting for leaves a newer worker's process, thread and flag alone
                    if (backendThread == Thread.currentThread()) {
                        // Always clean up process if it's still running
                        if (backendProcess != null) {
                            try {
                                if (backendProcess.isAlive()) {
                                    backendProcess.destroy();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        running = false;
                        // Reset state so backend can be started again later
                        backendProcess = null;
                        backendThread = null;
                    }
                }
            }
        });

            backendThread.setDaemon(true); // Daemon thread so it dies when app closes
            backendThread.setName("ValsaNor-Backend");
            backendThread.start();
        }
    }

    /**
     * Stop the backend process
     */
    public static void stopBackend() {
        Thread thread;
        Process process;

        // Synchronize to get references and prevent race conditions
        synchronized (lock) {
            // Returns early only when the flag, the thread and the process all show no activity.
            if (!running && (backendThread == null || !backendThread.isAlive())
                    && (backendProcess == null || !backendProcess.isAlive())) {
                return; // Already stopped
            }

            // Blocks startBackend until the final reset below.
            stopping = true;
            running = false;

            // References are copied under the lock because the worker's finally may null the
            // fields during teardown.
            thread = backendThread;
            process = backendProcess;
        }

        // Try graceful shutdown first
        if (process != null) {
            try {
                if (process.isAlive()) {
                    process.destroy(); // Graceful termination (SIGTERM)
                    // Waits up to 3 s for a normal exit before force-killing.
                    process.waitFor(3, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Continue to force kill
            }

            // Force kill process and all children
            try {
                // Destroying the parent does not end processes it spawned, so descendants are
                // killed individually.
                process.toHandle().descendants().forEach(p -> {
                    try {
                        p.destroyForcibly();
                    } catch (Exception ignored) {}
                });

                if (process.isAlive()) {
                    process.destroyForcibly(); // SIGKILL
                    process.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {}
        }

        // Wait for thread to finish
        try {
            if (thread != null && thread.isAlive()) {
                // Wakes the trigger-loop sleep or a blocked waitFor.
                thread.interrupt(); // Interrupt any blocking operations
                thread.join(2000); // Wait up to 2 seconds
            }
        } catch (InterruptedException ignored) {}

        // Clear state for next startup
        synchronized (lock) {
            backendThread = null;
            backendProcess = null;
            stopping = false;
        }
    }

    /**
     * Check if backend is running
     */
    public static boolean isRunning() {
        // True from the moment the worker starts, including while it waits for the trigger file.
        return running;
    }

    /**
     * Get the working directory for the backend
     */
    public static File getWorkingDirectory() {
        return getBackendWorkingDirectory();
    }
}
