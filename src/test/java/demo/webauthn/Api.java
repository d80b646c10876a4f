package demo.webauthn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calls the started program's HTTP API, as an RP or a browser would. */
final class Api {
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    final int status;
    final String text;

    private Api(int status, String text) {
        this.status = status;
        this.text = text;
    }

    /** header is "NAME: value" or null. */
    static Api call(String method, String path, String header, Object body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getenv("PORT") + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Content-Type", "application/json");
        if (header != null) {
            request.header(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Api(response.statusCode(), response.body());
    }

    JSONObject json() {
        return new JSONObject(text);
    }

    /** The error message of a failed call. */
    String message() {
        return json().getString("message");
    }

    /** Makes a serial known, through the console's serial import. */
    static void knownSerial(String serial) throws Exception {
        AuthFiRestResource.makeSerialsKnown(new JSONArray().put(serial));
    }
}
