/*
 * Boots the service in a fixed order and returns the running HTTP server. It first creates the
 * WebAuthnServer singleton and initialises the mail client. It then makes sure the console relying
 * party exists, with its ROOT user and key serial when those are configured, and only then opens
 * the Jersey/Grizzly server on the given port and starts four Quartz cron jobs. Because
 * createConsoleRp runs before the server opens, console routes, which look the same RP up by
 * SERVER_URL, can find it from the first request. main only chooses the port.
 */
package demo.webauthn;

import com.google.common.base.Strings;

import java.net.URI;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server: storage and indexes, the mail client, the console RP, the HTTP API on PORT
 * and the scheduled jobs.
 */
public final class App {
    private static final Logger logger = LoggerFactory.getLogger(App.class);

    /** The operator's company, which statistics and custManagement leave out of customer figures. */
    static final String OPERATOR_COMPANY = "AuthenTrend";

    private App() {
    }

    public static void main(String[] args) throws Exception {
        // An unset or empty PORT gives 8080; a PORT that is not a number makes parseInt throw, so
        // the server never starts.
        start(Integer.parseInt(Strings.isNullOrEmpty(System.getenv("PORT")) ? "8080" : System.getenv("PORT")));
    }

    /** Starts everything and answers the HTTP server, listening on port. */
    public static HttpServer start(int port) throws Exception {
        // Called only for its effect and the instance is dropped; the first call builds the
        // singleton whose storage the console RP lookups and every route use afterwards.
        WebAuthnServer.getInstance();
        sendMail.init();
        createConsoleRp();
        HttpServer http = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:" + port + "/"),
                new ResourceConfig(AuthFiRestResource.class));
        logger.info("HTTP API listening on port {}", port);
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week. So
        // statistics run each hour at :00 and descriptions each hour at :30, subscription state
        // runs daily at 01:00 and the monthly report at 02:00 on the 1st.
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        schedule(scheduler, StatisticsCronJob.class, "0 0 * * * ?");
        schedule(scheduler, setDescriptionCronJob.class, "0 30 * * * ?");
        schedule(scheduler, SubscriptionStateCronJob.class, "0 0 1 * * ?");
        schedule(scheduler, MonthlyReportCronJob.class, "0 0 2 1 * ?");
        scheduler.start();
        return http;
    }

    /**
     * The job key is the class's simple name, so each job class can be scheduled once; Quartz
     * refuses a second job with the same key. The trigger gets no identity, so Quartz generates
     * one.
     */
    private static void schedule(Scheduler scheduler, Class<? extends Job> job, String cron) throws Exception {
        scheduler.scheduleJob(JobBuilder.newJob(job).withIdentity(job.getSimpleName()).build(),
                TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
        logger.info("Scheduled {} at \"{}\"", job.getSimpleName(), cron);
    }

    /**
     * The console RP (origin SERVER_URL) and, when ROOT_EMAIL is set, its ROOT user and the serial
     * ROOT_KEY_SERIAL of that user's first key.
     */
    private static void createConsoleRp() throws Exception {
        // Lookup-or-create: only a RuntimeException with the message error_not_find_rp means no RP
        // has this origin. In that case one is created and read back to get its _id; any other
        // failure is rethrown and aborts startup.
        String origin = System.getenv("SERVER_URL");
        JSONObject consoleRp;
        try {
            consoleRp = relyingParty.getRpInfoByOrigin(origin);
        } catch (RuntimeException notFound) {
            if (!"error_not_find_rp".equals(notFound.getMessage())) {
                throw notFound;
            }
            // No console user exists yet, so the creator id and description are empty and the
            // package names are null.
            relyingParty.createNewRp("", origin, "AuthFi", "", OPERATOR_COMPANY, null);
            consoleRp = relyingParty.getRpInfoByOrigin(origin);
            logger.info("Console RP created for {}", origin);
        }
        String rootEmail = System.getenv("ROOT_EMAIL");
        if (!Strings.isNullOrEmpty(rootEmail)) {
            try {
                // Same lookup-or-create pattern, keyed on error_not_find_user and filtered by the
                // ROOT authority name.
                user.getRpUserInfoByName(consoleRp.getString("_id"), rootEmail,
                        AuthFiRestResource.user_authority.USER_AUTHORITY_ROOT.name());
            } catch (RuntimeException notFound) {
                if (!"error_not_find_user".equals(notFound.getMessage())) {
                    throw notFound;
                }
                user.createNewRpUser(consoleRp, rootEmail, AuthFiRestResource.user_authority.USER_AUTHORITY_ROOT);
                logger.info("ROOT user {} created", rootEmail);
            }
            String rootKeySerial = System.getenv("ROOT_KEY_SERIAL");
            // ROOT_KEY_SERIAL is read only when ROOT_EMAIL is set. makeSerialsKnown answers only
            // the serials it inserted, so an empty array means the serial was already known and
            // nothing is logged.
            if (!Strings.isNullOrEmpty(rootKeySerial)
                    && !AuthFiRestResource.makeSerialsKnown(new JSONArray().put(rootKeySerial)).isEmpty()) {
                logger.info("ROOT key serial {} made known", rootKeySerial);
            }
        }
    }
}
