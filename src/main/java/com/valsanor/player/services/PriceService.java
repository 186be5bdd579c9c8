/*
 * Fetches a token's USD price every 30 seconds as a JavaFX ScheduledService and keeps the last
 * positive value in a volatile field. Each task sends a blocking GET on a background thread and
 * takes the first quoted priceUsd out of the JSON with a regex. On any failure the task falls back
 * to the last known price, so readers on any thread see either 0.0 or the latest good value.
 */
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

public class PriceService extends ScheduledService<Double> {

  private static final String KMC_MINT = "41fZewbrb8x24yE9KeMJExoVXCDggebPMEwRVvX8pump";
  /**
   * The environment variable DEXSCREENER_API_URL, when set, replaces the whole token URL.
   */
  private static final String DEXSCREENER_API_URL = System.getenv().getOrDefault("DEXSCREENER_API_URL",
      "https://api.dexscreener.com/latest/dex/tokens/" + KMC_MINT);
  /**
   * In convertToUSD, 2 blocks at a price of 0.01 give 2 × 64 × 0.01 = 1.28 USD.
   */
  private static final double KMC_PER_BLOCK = 64.0;

  private static PriceService instance;
  private final HttpClient httpClient;
  private volatile double lastKnownPrice = 0.0;

  private PriceService() {
    System.out.println("PriceService initializing...");

    this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();

    setPeriod(Duration.seconds(30));
    setRestartOnFailure(true);

    // ScheduledService.start must run on the JavaFX application thread, so the first getInstance
    // call has to happen there.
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
          HttpRequest request = HttpRequest.newBuilder()
              .uri(URI.create(DEXSCREENER_API_URL))
              .GET()
              .build();

          HttpResponse<String> response = httpClient.send(request,
              HttpResponse.BodyHandlers.ofString());

          if (response.statusCode() == 200) {
            double price = parseDexScreenerPrice(response.body());
            if (price > 0) {
              lastKnownPrice = price;
              System.out.println("KMC price updated: $" + price);
              return price;
            }
          }

          // A non-200 status or a parsed price of 0 leaves lastKnownPrice unchanged. Both exits
          // return normally, so the task never fails.
          return lastKnownPrice;
        } catch (Exception e) {
          System.err.println("Failed to fetch KMC price: " + e.getMessage());
          return lastKnownPrice;
        }
      }
    };
  }

  private double parseDexScreenerPrice(String responseBody) {
    try {
      // Only the first match counts, and the value must be quoted digits and dots. "priceUsd":
      // "0.0123" gives 0.0123, while 1.2.3 fails parseDouble and yields 0.0.
      Pattern pattern = Pattern.compile("\"priceUsd\"\\s*:\\s*\"([0-9.]+)\"");
      Matcher matcher = pattern.matcher(responseBody);

      if (matcher.find()) {
        return Double.parseDouble(matcher.group(1));
      }

      return 0.0;
    } catch (Exception e) {
      System.err.println("Failed to parse price from DexScreener response: " + e.getMessage());
      return 0.0;
    }
  }

  public double getKMCPrice() {
    return lastKnownPrice;
  }

  public double convertToUSD(double blocks) {
    return blocks * KMC_PER_BLOCK * lastKnownPrice;
  }

  public boolean isPriceAvailable() {
    return lastKnownPrice > 0;
  }

  /**
   * restart cancels any fetch in progress and starts a new cycle; like start, it must be called on
   * the JavaFX thread.
   */
  public void fetchPriceNow() {
    restart();
  }
}
