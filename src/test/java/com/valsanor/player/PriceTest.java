/*
 * Runs PriceServer as a child process on a fixed port and checks that the app fetches its price
 * without a click. The dollar value must appear in both views. The server is then restarted with a
 * doubled price, and Refresh balance must bring the new value into both views.
 */
package com.valsanor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class PriceTest extends AppTestBase {

    /** The stand-in price source, on the port that the surefire configuration names. */
    private static Process priceSource(String price) throws Exception {
        // The java launcher runs the single source file directly. Merging stderr into stdout means
        // the readLine below also returns if the server fails and prints an error.
        Process server = new ProcessBuilder("java", "stubs/dexscreener/PriceServer.java", "18473", price)
                .redirectErrorStream(true).start();
        // This blocks until the server prints its first line, which it does after server.start(),
        // so the port is listening before login.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return server;
    }

    @Test
    void priceIsFetchedFromStartAndRefreshReachesBothViews() throws Exception {
        Process server = priceSource("0.0125");
        try {
            login("Erin", "pw", "Minecraft");
            // The raw balance 250000000000000 is shown as 2.50.
            write("player_balance.log", "250000000000000");
            // 2.5 blocks x 64 x $0.0125, with no click
            waitFor(() -> "2.50 ValsaNor ($2.00)".equals(text(view(1), "#balanceDisplay"))
                    && "2.50 ValsaNor ($2.00)".equals(text(view(0), "#walletBalance")));

            server.destroy();
            // Waiting for the old server to exit frees the port before the new one binds it.
            server.waitFor();
            // server is reassigned so the finally block stops the running one.
            server = priceSource("0.025");
            clickOn("Help");
            clickOn("Refresh balance");
            // 2.5 × 64 × 0.025 gives $4.00, double the first value, because the price doubled.
            waitFor(() -> "2.50 ValsaNor ($4.00)".equals(text(view(1), "#balanceDisplay")));
            waitFor(() -> "2.50 ValsaNor ($4.00)".equals(text(view(0), "#walletBalance")));
        } finally {
            server.destroy();
        }
    }
}
