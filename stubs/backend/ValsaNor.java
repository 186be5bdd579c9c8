/*
 * Stand-in for the ValsaNor backend node, which reads the game's chat log, keeps the chain's files
 * in the working directory and sends queued transactions to game chat. That node is not rebuilt
 * here: this plain stand-in only reports the player and game mode it was started for, then echoes
 * each new line queued in Program_Files/txPanelPlayer.txt as the chat line it would send. It runs
 * in the working directory until it is stopped.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ValsaNor {
    public static void main(String[] args) throws Exception {
        System.out.println("Player: " + read(Path.of("localplayer.txt")).trim());
        System.out.println("Game mode: " + read(Path.of("Program_Files", "game_mode.log")).trim());

        Path queue = Path.of("Program_Files", "txPanelPlayer.txt");
        int printed = 0;
        while (true) {
            List<String> lines = Files.exists(queue) ? Files.readAllLines(queue) : List.of();
            // The app empties the queue at start; a shorter file starts the count again.
            if (lines.size() < printed) {
                printed = 0;
            }
            for (; printed < lines.size(); printed++) {
                System.out.println("Chat: " + lines.get(printed));
            }
            Thread.sleep(500);
        }
    }

    private static String read(Path file) throws Exception {
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
