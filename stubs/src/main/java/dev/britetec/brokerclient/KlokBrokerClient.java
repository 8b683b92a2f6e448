package dev.britetec.brokerclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Stand-in for the maker's broker client (the broker can't be had here). A message is written as
 * JSON and POSTed to {@code <serviceUrl>/topics/<topic>} with its key in the {@code Message-Key}
 * header and the client id and secret as HTTP Basic credentials; there is no token exchange.
 * A service URL of any scheme but http(s) fails the send.
 */
public class KlokBrokerClient<T> implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    private final KlokBrokerClientConfig config;
    private final HttpClient http = HttpClient.newHttpClient();

    /** The third argument is not used by the stand-in; callers pass null. */
    public KlokBrokerClient(KlokBrokerClientConfig config, Class<T> type, Object unused) {
        this.config = config;
    }

    public CompletableFuture<Void> sendMessage(Class<T> type, T message, String topic, String key) {
        String serviceUrl = config.serviceUrl == null ? "" : config.serviceUrl;
        if (!serviceUrl.startsWith("http://") && !serviceUrl.startsWith("https://")) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "The broker client stand-in delivers to http(s) service URLs only, not " + serviceUrl));
        }
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(URI.create(serviceUrl.replaceAll("/+$", "") + "/topics/"
                            + URLEncoder.encode(topic, StandardCharsets.UTF_8)))
                    .header("Content-Type", "application/json")
                    .header("Message-Key", key)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(message)));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        if (config.authClientId != null && config.authClientSecret != null) {
            String credentials = config.authClientId + ":" + config.authClientSecret;
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).handle((response, error) -> {
            if (error != null) {
                throw new CompletionException(new IOException("Cannot reach the broker at " + serviceUrl, error));
            }
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("The broker answered HTTP " + response.statusCode()
                        + ": " + response.body());
            }
            return null;
        });
    }

    @Override
    public void close() {
    }
}
