package dev.britetec.framework.gradle.documentation;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Posts the documentation payload file to the portal's integration context endpoint.
 */
public class ContextPublisher {

    /** Path of the integration context endpoint below the portal base URL. */
    public static final String ENDPOINT_PATH = "/api/v1/integration-context";

    public record Result(boolean accepted, int status, String body) {
    }

    /** The endpoint for a portal base URL; a trailing slash on the base is dropped. */
    public static String endpoint(String baseUrl) {
        return baseUrl.replaceAll("/+$", "") + ENDPOINT_PATH;
    }

    /** POSTs the payload JSON with the token as bearer credential; any 2xx is accepted. */
    public Result publish(Path payload, String baseUrl, String token) throws IOException, InterruptedException {
        String endpoint = endpoint(baseUrl);
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofFile(payload))
                .build();
        HttpResponse<String> response;
        try {
            response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            // The JDK client leaves the message of a refused connection empty.
            throw new ConnectException("cannot connect to " + endpoint);
        }
        int status = response.statusCode();
        return new Result(status >= 200 && status < 300, status, response.body());
    }
}
