/*
 * Extracts backend Java sources into a working directory, creates the empty files they exchange
 * data through, and runs the backend as a child process on a daemon worker thread.
 * getBackendWorkingDirectory picks and caches the directory. initializeFiles creates the data
 * files and empties startloop.log. The worker started by startBackend waits until that file
 * becomes non-empty, compiles every .java file with javac, then runs ValsaNor and echoes its
 * output. stopBackend kills the process tree, then interrupts and joins the worker. All state is
 * static and guarded by lock; running and stopping are volatile so isRunning reads them without
 * the lock.
 */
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

public class BackendService {
    /**
     * Worker of the latest start; the worker compares it with Thread.currentThread() so that a
     * superseded worker never resets shared state.
     */
    private static Thread backendThread;
    /**
     * Set under lock just before output streaming begins, so stopBackend sees either no process or
     * the one it must kill.
     */
    private static Process backendProcess;
    /**
     * Set true by the worker when it starts, cleared by the worker's finally block or by
     * stopBackend.
     */
    private static volatile boolean running = false;
    /**
     * True from stopBackend's first locked block until its last one; while set, startBackend
     * refuses to start and the worker refuses to launch the process.
     */
    private static volatile boolean stopping = false; // Guard against overlapping start/stop operations
    private static final Object lock = new Object(); // Lock for synchronization
    /**
     * Resolved once and never reset, so the development/production choice and the resource
     * extraction happen only on the first call.
     */
    private static File backendWorkingDir = null;

    /**
     * Development mode when ValsaNor.java sits in user.dir, otherwise a folder under the home
     * directory with the sources extracted into it.
     */
    private static File getBackendWorkingDirectory() {
        if (backendWorkingDir != null) {
            return backendWorkingDir;
        }

        // Check if we're in development mode (ValsaNor.java exists in current directory)
        File devDir = new File(System.getProperty("user.dir"));
        if (new File(devDir, "ValsaNor.java").exists()) {
            // Development mode - use current directory
            backendWorkingDir = devDir;
            System.out.println("Backend mode: Development (using project directory)");
        } else {
            // Production mode - use user's home directory
            String home = System.getProperty("user.home");
            backendWorkingDir = new File(home, ".kmcoinplayer");
            backendWorkingDir.mkdirs();
            System.out.println("Backend mode: Production (using " + backendWorkingDir.getAbsolutePath() + ")");
            
            // Extract backend files from resources to the working directory
            try {
                // An extraction failure is only logged and the directory is still returned, so a
                // later compile may find no .java files.
                extractBackendFiles(backendWorkingDir);
            } catch (IOException e) {
                System.err.println("Failed to extract backend files: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return backendWorkingDir;
    }

    /**
     * Copies each listed resource from /backend/ on the class path, replacing existing copies so
     * production runs use the packaged sources. A missing resource only warns, while an
     * IOException from a copy stops the remaining files and propagates.
     */
    private static void extractBackendFiles(File targetDir) throws IOException {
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
            // getResourceAsStream yields null for an absent resource, which is what the null check
            // catches.
            try (InputStream is = BackendService.class.getResourceAsStream("/backend/" + filename)) {
                if (is != null) {
                    Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Extracted: " + filename);
                } else {
                    System.err.println("Warning: Backend file not found in resources: " + filename);
                }
            }
        }
    }

    /**
     * Creates each data file only if absent, so existing contents survive, except startloop.log,
     * latestblocks.log and txPanelPlayer.txt, which are truncated at the end. The worker therefore
     * waits for a fresh write to startloop.log even if it held data before.
     */
    public static void initializeFiles() throws IOException {
        File workDir = getBackendWorkingDirectory();
        System.out.println("Working directory: " + workDir.getAbsolutePath());

        // Create Program_Files directory first
        File programFilesDir = new File(workDir, "Program_Files");
        // mkdirs returns false when the directory already exists, so "created: false, exists:
        // true" is normal on later runs; the Program_Files entries below need it to exist.
        boolean programFilesCreated = programFilesDir.mkdirs();
        System.out.println("Program_Files directory: " + programFilesDir.getAbsolutePath() + 
                         " (created: " + programFilesCreated + ", exists: " + programFilesDir.exists() + ")");

        // Initialize all necessary files
        String[] fileList = {
            "privatekey.txt",
            "latestcopy.log",
            "localplayer.txt",
            "hashInput.txt",
            "Program_Files/latestblocks.log",
            "Program_Files/latestplayers.log",
            "Program_Files/lastblock.log",
            "Program_Files/lastblockledger.log",
            "Program_Files/ledger_final.log",
            "Program_Files/lastplayer.log",
            "Program_Files/lastplayerledger.log",
            "Program_Files/otherplayerhash3.log",
            "nextBlockLines.log",
            "Program_Files/startloop.log",
            "Program_Files/validator_count.log",
            "Program_Files/game_mode.log",
            "player_info.txt",
            "Program_Files/txPanelPlayer.txt",
            "Program_Files/game_directory.log",
            "first_block_mined.log",
            "publickey.log",
            "wallet_address.log",
            "player_balance.log",
            "player_txs.log",
            "player_blocks_mined.log",
            "latestcopyA.log",
            "Help.txt"
        };

        for (String filename : fileList) {
            File file = new File(workDir, filename);
            if (!file.exists()) {
                try {
                    boolean created = file.createNewFile();
                    // createNewFile returns false if the file appeared meanwhile; this is only
                    // logged, unlike the exception below.
                    if (!created) {
                        System.err.println("⚠ Failed to create: " + file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    System.err.println("⚠ Error creating " + filename + ": " + e.getMessage());
                    throw e; // Fail initialization when we cannot create required files
                }
            }
        }
        System.out.println("All files initialized");

        // Ensure pc_speed.txt is initialized (Fast default)
        try {
            // Handled apart from the list because it needs default content; any failure here is
            // logged and does not stop initialization.
            File speedFile = new File(workDir, "pc_speed.txt");
            if (!speedFile.exists()) {
                Files.writeString(speedFile.toPath(), "Fast");
                System.out.println("Initialized pc_speed.txt with default Fast");
            }
        } catch (Exception e) {
            System.err.println("Failed to initialize pc_speed.txt: " + e.getMessage());
        }

        // Clear startloop
        new PrintWriter(new File(workDir, "Program_Files/startloop.log")).close();

        // Clear blocks log
        new PrintWriter(new File(workDir, "Program_Files/latestblocks.log")).close();

        // Clear txPanelPlayer log
        new PrintWriter(new File(workDir, "Program_Files/txPanelPlayer.txt")).close();
    }

    /**
     * Starts at most one worker: returns without effect while running, while stopping, or while a
     * previous worker thread is still alive.
     */
    public static void startBackend() {
        synchronized (lock) {
            if (running || stopping || (backendThread != null && backendThread.isAlive())) {
                System.out.println("Backend already running or stopping; start skipped");
                return; // already running or in transition
            }
            
            backendThread = new Thread(() -> {
                // Set inside the thread, so isRunning can still report false briefly after
                // startBackend returns.
                running = true;
                System.out.println("Starting ValsaNor backend...");

                try {
                    File workDir = getBackendWorkingDirectory();
                    File startloop = new File(workDir, "Program_Files/startloop.log");

                    // Wait for startloop signal (or interruption)
                    boolean triggered = false;
                    // Polls every 500 ms; an interrupt during sleep throws InterruptedException
                    // into the catch below, while one between checks ends the loop with triggered
                    // false.
                    while (!Thread.interrupted()) {
                        if (startloop.exists() && startloop.length() != 0) {
                            System.out.println("✓ Backend loop triggered");
                            triggered = true;
                            break;
                        }
                        Thread.sleep(500);
                    }

                    // Interrupted before the signal arrived: nothing to compile
                    if (!triggered) {
                        return;
                    }

                    System.out.println("Compiling backend files...");
                    // Compile all java files in workDir
                    File[] javaFiles = workDir.listFiles((dir, name) -> name.endsWith(".java"));
                    if (javaFiles != null && javaFiles.length > 0) {
                        List<String> compileCmd = new ArrayList<>();
                        compileCmd.add("javac");
                        compileCmd.add("-d");
                        // Classes go into the working directory, where the run command below,
                        // started in the same directory, looks for ValsaNor.
                        compileCmd.add(".");
                        for (File f : javaFiles) {
                            compileCmd.add(f.getName());
                        }

                        ProcessBuilder pb = new ProcessBuilder(compileCmd);
                        pb.directory(workDir);
                        // Merging stderr into stdout lets one reader drain all output; reading to
                        // end before waitFor keeps the compiler from blocking on a full pipe.
                        pb.redirectErrorStream(true);
                        Process compileProcess = pb.start();

                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(compileProcess.getInputStream()))) {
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

                        // Run the backend program
                        ProcessBuilder runPb = new ProcessBuilder("java", "ValsaNor");
                        runPb.directory(workDir);
                        runPb.redirectErrorStream(true);
                        // Started under the lock, where stopBackend takes the process, and not at
                        // all once a stop has begun, so a stop never leaves a backend running
                        synchronized (lock) {
                            // Rechecked here because a stop may have begun during compilation;
                            // returning skips the launch and runs the finally block.
                            if (stopping || Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            backendProcess = runPb.start();
                        }

                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(backendProcess.getInputStream()))) {
                            String line;
                            // readLine blocks, so the loop normally ends when the process output
                            // closes, for example after stopBackend destroys it; the interrupt
                            // test is only reached between lines.
                            while ((line = reader.readLine()) != null && !Thread.interrupted()) {
                                System.out.println("[Backend] " + line);
                            }
                        }
                        int exitCode = backendProcess.waitFor();
                        System.out.println("Backend process exited with code: " + exitCode);
                    } else {
                        System.err.println("No .java files found in " + workDir);
                    }
                } catch (InterruptedException e) {
                    System.out.println("Backend thread interrupted");
                    synchronized (lock) {
                        // The identity check keeps a superseded worker from destroying a newer
                        // worker's process.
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
                            // Ensure process is always destroyed
                            if (backendProcess != null) {
                                try {
                                    if (backendProcess.isAlive()) {
                                        backendProcess.destroy();
                                    }
                                } catch (Exception ignored) {}
                            }
                            running = false;
                            backendProcess = null;
                            backendThread = null;
                        }
                    }
                }
            });
            // Daemon, so the worker does not keep the JVM alive; the child process is a separate
            // OS process and is only ended by this class's destroy calls.
            backendThread.setDaemon(true);
            backendThread.setName("ValsaNor-Backend");
            backendThread.start();
        }
    }

    /**
     * Marks the stop and snapshots references under the lock, kills the process tree and joins the
     * worker outside it, then clears the state. The whole call can wait roughly 3 + 2 + 2 seconds.
     */
    public static void stopBackend() {
        Thread threadToStop = null;
        Process procToStop = null;
        
        synchronized (lock) {
            // Nothing to do only when no flag, thread or process shows activity.
            if (!running && (backendThread == null || !backendThread.isAlive())
                    && (backendProcess == null || !backendProcess.isAlive())) {
                return; // already stopped
            }
            
            stopping = true;
            running = false;
            
            // Copy references to avoid data race
            threadToStop = backendThread;
            procToStop = backendProcess;
        }
        
        // Stop process outside synchronized block to avoid holding lock during I/O
        if (procToStop != null) {
            try {
                if (procToStop.isAlive()) {
                    // Gentle termination first, with up to 3 seconds to exit.
                    procToStop.destroy();
                    // Give it 3 seconds to shut down gracefully
                    procToStop.waitFor(3, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {}
            
            try {
                // Force destroy child processes if needed
                procToStop.toHandle().descendants().forEach(handle -> {
                    try {
                        handle.destroyForcibly();
                    } catch (Exception ignored) {}
                });
                
                // Force kill if still alive, then wait briefly
                if (procToStop.isAlive()) {
                    procToStop.destroyForcibly();
                    procToStop.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {}
        }
        
        // Wait for thread to finish (outside locks)
        try {
            if (threadToStop != null && threadToStop.isAlive()) {
                // The interrupt wakes the worker from sleep in the polling loop or from waitFor.
                threadToStop.interrupt();
                // If the worker outlives the timeout, the references are cleared anyway; that
                // worker's finally block then finds backendThread changed and leaves the state
                // alone.
                threadToStop.join(2000); // Join with 2 second timeout
            }
        } catch (InterruptedException ignored) {}
        
        // Clean up references inside lock
        synchronized (lock) {
            // Clearing stopping last lets a new startBackend proceed only after the old process
            // and worker were handled.
            backendThread = null;
            backendProcess = null;
            stopping = false;
        }
    }

    public static boolean isRunning() {
        // Volatile read without the lock, so it may lag a concurrent start or stop by a moment.
        return running;
    }

    public static File getWorkingDirectory() {
        // Public path to the same lazy resolution, so the first caller in production mode also
        // triggers the extraction.
        return getBackendWorkingDirectory();
    }
}
