package com.valsanor.player.services;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

/**
 * Service for fetching ValsaNor price from DexScreener API
 * Polls periodically over HTTP and caches the last price for offline use
 */
public class PriceService extends ScheduledService<Double> {

    private static final String KMC_MINT = "41fZewbrb8x24yE9KeMJExoVXCDggebPMEwRVvX8pump";

    private static final String DEXSCREENER_API_URL = "https://api.dexscreener.com/latest/dex/tokens/" + KMC_MINT;
    /**
     * Example: 2 blocks at $0.001 give 2 * 64 * 0.001 = $0.128.
     */
    private static final double KMC_PER_BLOCK = 64.0;

    private static PriceService instance;
    private final HttpClient httpClient;

    // Cached price for offline restore (last known good value)
    private volatile double lastKnownPrice = 0.0;

    private PriceService() {
        System.out.println("PriceService initializing...");
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .build();

        // Set up periodic fetching every 30 seconds
        setPeriod(Duration.seconds(30));
        // call() catches every exception, so this applies only to failures outside that block.
        setRestartOnFailure(true);

        // Start the service immediately
        System.out.println("Starting PriceService background fetcher...");
        // Service.start must run on the JavaFX application thread, so the first getInstance call
        // must come from there.
        start();
    }

    public static synchronized PriceService getInstance() {
        if (instance == null) {
            instance = new PriceService();
        }
        return instance;
    }

    @Override
    protected Task<Double> createTask() {
        return new Task<>() {
            @Override
            protected Double call() throws Exception {
                try {
                    // Fetch from DexScreener API
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(DEXSCREENER_API_URL))
                            .GET()
                            .build();

                    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                    // A non-200 status or an unparsable price returns the previous value. After
                    // one good fetch, the value does not drop back to 0.
                    if (response.statusCode() == 200) {
                        double priceUsd = parseDexScreenerPrice(response.body());
                        if (priceUsd > 0) {
                            lastKnownPrice = priceUsd;
                            System.out.println("KMC price updated: $" + priceUsd);
                            return priceUsd;
                        }
                    }

                    // If API call fails, return last known price
                    return lastKnownPrice;

                } catch (Exception e) {
                    System.err.println("Failed to fetch KMC price: " + e.getMessage());
                    // Return last known price on error
                    return lastKnownPrice;
                }
            }
        };
    }

    /**
     * Parse price from DexScreener response
     * Expected format: priceUsd from tokens data
     */
    private double parseDexScreenerPrice(String json) {
        try {
            // Simple JSON parsing without external libraries
            // Look for "priceUsd":"X.XXXX" in the response
            Pattern pattern = Pattern.compile("\"priceUsd\"\\s*:\\s*\"([0-9.]+)\"");
            Matcher matcher = pattern.matcher(json);

            if (matcher.find()) {
                return Double.parseDouble(matcher.group(1));
            }

            return 0.0;
        } catch (Exception e) {
            System.err.println("Failed to parse price from DexScreener response: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Get current KMC price in USD
     */
    public double getKMCPrice() {
        return lastKnownPrice;
    }

    /**
     * Convert number of blocks to USD value
     */
    public double convertToUSD(double blocks) {
        return blocks * KMC_PER_BLOCK * lastKnownPrice;
    }

    /**
     * Check if price is available
     */
    public boolean isPriceAvailable() {
        return lastKnownPrice > 0;
    }

    /**
     * Manually trigger a price update
     */
    public void fetchPriceNow() {
        // restart cancels any running fetch and starts a new one; it has the same FX-thread rule
        // as start.
        restart();
    }
}
