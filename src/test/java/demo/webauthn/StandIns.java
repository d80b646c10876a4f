package demo.webauthn;

import com.mongodb.ConnectionString;

import java.nio.file.Path;

import org.glassfish.grizzly.http.server.HttpServer;

import stubs.MongoStandIn;
import stubs.SendGridStandIn;

/** Starts, once for all tests, the stand-ins and the program itself, with the runner's settings. */
final class StandIns {
    private static HttpServer http;

    private StandIns() {
    }

    static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        // Takes the first host of MONGODB_URL as host:port, so the URL must name a port;
        // SENDGRID_HOST below needs the same form.
        String[] mongo = new ConnectionString(System.getenv("MONGODB_URL")).getHosts().get(0).split(":");
        MongoStandIn.start(mongo[0], Integer.parseInt(mongo[1]), System.getenv("MONGODB_NAME"),
                System.getenv("MONGODB_USER"), System.getenv("MONGODB_CRED"));
        String[] sendGrid = System.getenv("SENDGRID_HOST").split(":");
        SendGridStandIn.start(sendGrid[0], Integer.parseInt(sendGrid[1]), System.getenv("SENDGRID_API_KEY"),
                Path.of(System.getenv("MAIL_DIR")));
        http = App.start(Integer.parseInt(System.getenv("PORT")));
    }
}
