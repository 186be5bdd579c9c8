/*
 * Stand-in for the legacy login UI that the app starts when pc_speed.txt holds "Slow". The real
 * program is not rebuilt: this plain stand-in opens a small Swing window that names itself and
 * shows the saved player name, and ends when that window is closed.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ValsaNor2 {
    public static void main(String[] args) throws Exception {
        Path localPlayer = Path.of("localplayer.txt");
        String player = Files.exists(localPlayer) ? Files.readString(localPlayer).trim() : "";
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("ValsaNor legacy login (stand-in)");
            frame.add(new JLabel("Player: " + player, SwingConstants.CENTER));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(360, 120);
            frame.setVisible(true);
        });
    }
}
