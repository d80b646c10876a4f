// Stand-in for the SendGrid mail API: POST /v3/mail/send with "Authorization: Bearer
// <SENDGRID_API_KEY>" writes the mail JSON to a file in MAIL_DIR and answers 202.
// Run: java stubs.SendGridStandIn (listens where SENDGRID_HOST points), or start() it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SendGridStandIn {
    private static final AtomicLong counter = new AtomicLong();

    private SendGridStandIn() {
    }

    /** Serves the mail API on host:port, accepting apiKey and writing mails into mailDir. */
    public static HttpServer start(String host, int port, String apiKey, Path mailDir) throws IOException {
        Files.createDirectories(mailDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/v3/mail/send", exchange -> handle(exchange, apiKey, mailDir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String[] hostPort = System.getenv("SENDGRID_HOST").split(":");
        start(hostPort[0], Integer.parseInt(hostPort[1]), System.getenv("SENDGRID_API_KEY"), Path.of(System.getenv("MAIL_DIR")));
        System.out.println("SendGrid stand-in listening on " + System.getenv("SENDGRID_HOST"));
    }

    private static void handle(HttpExchange exchange, String apiKey, Path mailDir) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "method not allowed");
            } else if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "the provided authorization grant is invalid");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String problem = check(body);
                if (problem != null) {
                    answer(exchange, 400, problem);
                } else {
                    Files.writeString(mailDir.resolve(System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".json"), body);
                    exchange.sendResponseHeaders(202, -1);
                }
            }
        }
    }

    /** Why the mail cannot be sent, or null when it has a sender, a subject, content and a receiver. */
    private static String check(String body) {
        try {
            JSONObject mail = new JSONObject(body);
            // Only a non-empty from email is required; SendGrid also rejects an address that is
            // not a valid email.
            if (mail.optJSONObject("from") == null || mail.getJSONObject("from").optString("email").isEmpty()) {
                return "the from email is required";
            }
            JSONArray content = mail.optJSONArray("content");
            // Only a non-empty content array is required; SendGrid also rejects content items that
            // lack a type or a value.
            if (content == null || content.isEmpty()) {
                return "the content is required";
            }
            JSONArray personalizations = mail.optJSONArray("personalizations");
            if (personalizations == null || personalizations.isEmpty()) {
                return "the personalizations field is required";
            }
            for (int i = 0; i < personalizations.length(); i++) {
                JSONObject personalization = personalizations.getJSONObject(i);
                JSONArray to = personalization.optJSONArray("to");
                // The entries of to are not checked here, while SendGrid requires an email in
                // each.
                if (to == null || to.isEmpty()) {
                    return "every personalization needs a to";
                }
                if (mail.optString("subject").isEmpty() && personalization.optString("subject").isEmpty()) {
                    return "the subject is required";
                }
            }
            return null;
        } catch (JSONException e) {
            return "the request body is not JSON";
        }
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message)))
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
