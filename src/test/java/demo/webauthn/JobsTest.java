/*
 * Runs each cron job synchronously through execute(null) against the started program and checks
 * its effects in the database, the mail directory and the report directory. Fixtures are built
 * mostly by calling the program's data classes and the reactive MongoDB collections directly, not
 * the console API: companyRp creates an owner, a company and one RP, and the find and insert
 * helpers block until the driver finishes. Mail is counted as files in MAIL_DIR, so a run that
 * sends nothing leaves the count unchanged.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobsTest {
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * Milliseconds in one day, used for epoch-millisecond offsets such as 70 * DAY.
     */
    private static final long DAY = 86400000L;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
    }

    private static WebAuthnServer server() throws Exception {
        return WebAuthnServer.getInstance();
    }

    /**
     * Blocks in await until the reactive find completes, then returns every matched document.
     * Tests take index 0, so they fail when nothing matched.
     */
    private static List<Document> find(com.mongodb.reactivestreams.client.MongoCollection<Document> collection, Bson filter) {
        SubScriberHelpers.PrintDocumentSubscriber found = new SubScriberHelpers.PrintDocumentSubscriber();
        collection.find(filter).subscribe(found);
        return found.await().get();
    }

    /**
     * Blocks until the insert completes, so a job run right after sees the document.
     */
    private static void insert(com.mongodb.reactivestreams.client.MongoCollection<Document> collection, Document document) {
        SubScriberHelpers.OperationSubscriber<InsertOneResult> inserted = new SubScriberHelpers.OperationSubscriber<>();
        collection.insertOne(document).subscribe(inserted);
        inserted.await();
    }

    /** A customer company with its owner on the console RP, and one RP of that company. */
    private static RpApiTest.Rp companyRp(String company, String timezone) throws Exception {
        // The owner is created as a customer user on the console RP, found by SERVER_URL.
        Document owner = user.createNewRpUser(relyingParty.getRpInfoByOrigin(System.getenv("SERVER_URL")),
                "owner" + counter.incrementAndGet() + "@example.com", AuthFiRestResource.user_authority.USER_AUTHORITY_CUSTOMER);
        long now = Instant.now().toEpochMilli();
        // The company lists its owner as its only manager, with state 0.
        companies.createNewCompany(new JSONObject().put("name", company).put("timezone", timezone).put("url", "https://example.com")
                .put("owner", owner.getString("id")).put("manager", new JSONArray().put(owner.getString("id")))
                .put("createTime", now).put("updateTime", now).put("state", 0));
        // The host comes from the company name, so Stats3 gives stats3.example.com. The counter
        // keeps it unique.
        String host = company.toLowerCase() + ".example.com";
        JSONObject created = relyingParty.createNewRp(owner.getString("id"), host, company + " Shop", "", company, null);
        // The returned Rp uses the API key that createNewRp hands back.
        return new RpApiTest.Rp(created.getString("rpId"), host, created.getString("apiKey"));
    }

    /**
     * Counts every file in the directory, not the mails sent to one address.
     */
    private static long mails() throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getenv("MAIL_DIR")))) {
            return files.count();
        }
    }

    @Test
    void statisticsJobCountsUsersKeysAndAuthentications() throws Exception {
        String company = "Stats" + counter.incrementAndGet();
        RpApiTest.Rp rp = companyRp(company, "Asia/Tokyo");
        SoftAuthenticator authenticator = new SoftAuthenticator();
        rp.register("u@example.com", authenticator, "none");
        // Registration and this single login come before the job, which then reports 2
        // authentications.
        assertEquals(200, rp.call("POST", "/authentication/result",
                authenticator.assertion(rp.assertionOptions("u@example.com"), "https://" + rp.host, 0x05)).status);
        LocalDate today = LocalDate.now();
        // An RP created in December of last year: that month is finished in this year's runs.
        SubScriberHelpers.OperationSubscriber<UpdateResult> older = new SubScriberHelpers.OperationSubscriber<>();
        // The RP is matched by its _id, built as an ObjectId from rp.id().
        server().mongoStorage.relyingparty.updateOne(Filters.eq("_id", new org.bson.types.ObjectId(rp.id())), Updates.set("createTime",
                LocalDate.of(today.getYear() - 1, 12, 15).atStartOfDay(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli())).subscribe(older);
        older.await();

        new StatisticsCronJob().execute(null);

        Document allTime = find(server().mongoStorage.statistics, Filters.eq("rpId", rp.id())).get(0);
        assertEquals(1, allTime.get("users", Number.class).intValue());
        assertEquals(1, allTime.get("keys", Number.class).intValue());
        assertEquals(2, allTime.get("authentications", Number.class).intValue());
        // The all-time record's expires must lie in the future.
        assertTrue(allTime.get("expires", Number.class).longValue() > Instant.now().toEpochMilli(), allTime.toJson());
        Document month = find(server().mongoStorage.rp_statistics, Filters.and(Filters.eq("rpId", rp.id()),
                Filters.eq("year", today.getYear()), Filters.eq("month", today.getMonthValue()))).get(0);
        assertEquals(1, month.get("userSum", Number.class).intValue());
        assertEquals(2, month.get("authLogSum", Number.class).intValue());
        // December of last year is marked done.
        assertEquals(true, find(server().mongoStorage.rp_statistics, Filters.and(Filters.eq("rpId", rp.id()),
                Filters.eq("year", today.getYear() - 1), Filters.eq("month", 12))).get(0).getBoolean("done"));
        assertEquals(2, find(server().mongoStorage.rp_subdomainauthcounts, Filters.eq("rpId", rp.id())).get(0)
                .get("count", Number.class).intValue());
        // The customer management record is found by company name.
        Document customer = find(server().mongoStorage.customermanagements, Filters.eq("name", company)).get(0);
        assertEquals(1, customer.get("userTotal", Number.class).intValue());
    }

    @Test
    void monthlyReportJobWritesThePdfAndMailsItOnce() throws Exception {
        String company = "Report" + counter.incrementAndGet();
        // East of every server's zone: the company's month begins on the day before in any other zone.
        RpApiTest.Rp rp = companyRp(company, "Pacific/Kiritimati");
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        SubScriberHelpers.OperationSubscriber<UpdateResult> older = new SubScriberHelpers.OperationSubscriber<>();
        // Created 70 days ago, so the RP existed throughout last month, which starts at most 62
        // days back.
        server().mongoStorage.relyingparty.updateOne(Filters.eq("_id", new org.bson.types.ObjectId(rp.id())),
                Updates.set("createTime", Instant.now().toEpochMilli() - 70 * DAY)).subscribe(older);
        older.await();
        // The subscription began 70 days ago, runs 300 more days, and carries a charge_fee of 2.5.
        insert(server().mongoStorage.subscriptionlog, new Document("rpId", rp.id()).append("uid", "operator")
                .append("begins", Instant.now().toEpochMilli() - 70 * DAY).append("expires", Instant.now().toEpochMilli() + 300 * DAY)
                .append("time", Instant.now().toEpochMilli() - 70 * DAY).append("state", 1).append("trialLimit", 0)
                .append("charge_fee", 2.5d).append("charge_currency", 1));
        // Last month's statistics are marked done, with userSum 4.
        insert(server().mongoStorage.rp_statistics, new Document("rpId", rp.id()).append("year", lastMonth.getYear())
                .append("month", lastMonth.getMonthValue()).append("newUserSum", 2).append("userSum", 4).append("done", true));

        long before = mails();
        new MonthlyReportCronJob().execute(null);

        Document invoice = find(server().mongoStorage.invoices, Filters.eq("rpId", rp.id())).get(0);
        assertEquals(true, invoice.getBoolean("done"));
        // File names start with last month's first day in ISO form followed by '_', and end with
        // the RP name and the report suffix.
        File[] reports = new File(System.getenv("REPORT_DIR")).listFiles((dir, name) ->
                name.startsWith(lastMonth.withDayOfMonth(1) + "_") && name.endsWith(company + " Shop_Subscription_Report.pdf"));
        assertEquals(1, reports.length);
        try (PDDocument pdf = Loader.loadPDF(reports[0])) {
            String text = new PDFTextStripper().getText(pdf);
            // The expected 10.0 equals userSum 4 times charge_fee 2.5 from the rows inserted
            // above.
            assertTrue(text.contains(company) && text.contains("10.0") && text.contains(YearMonth.from(lastMonth).toString()), text);
        }
        JSONObject mail = ConsoleApiTest.mailTo(System.getenv("SYSTEM_EMAIL_RECEIVER"));
        assertTrue(mail.getString("subject").contains("Invoice for " + company + " Shop"), mail.getString("subject"));
        // English month name and four-digit year, as the mail text writes them.
        String monthReported = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH).format(lastMonth);
        assertTrue(ConsoleApiTest.text(mail).contains("has generated " + monthReported + " invoices"), ConsoleApiTest.text(mail));
        // The mail's attachment is named after the report file.
        assertEquals(reports[0].getName(), mail.getJSONArray("attachments").getJSONObject(0).getString("filename"));
        long after = mails();
        assertTrue(after > before);

        // A second run sends no further mail, as the unchanged file count shows.
        new MonthlyReportCronJob().execute(null);
        assertEquals(after, mails());
    }

    @Test
    void subscriptionStateJobRemindsOnceAWindow() throws Exception {
        String company = "Notify" + counter.incrementAndGet();
        RpApiTest.Rp rp = companyRp(company, "Asia/Tokyo");
        long now = Instant.now().toEpochMilli();
        // The subscription is active for 20 days, inside the 30-day reminder window.
        relyingParty.updateRpSubscription("operator", rp.id(), AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId(), now, now + 20 * DAY,
                null, null, null);
        // A reminder whose RP is gone is skipped, and the others still go out.
        insert(server().mongoStorage.subsNotify, new Document("rpId", new org.bson.types.ObjectId().toString())
                .append("form", subscriptionNotify.RANGE_30_DAYS).append("time", now + 20 * DAY));

        long before = mails();
        new SubscriptionStateCronJob().execute(null);
        JSONObject mail = ConsoleApiTest.mailTo(System.getenv("SYSTEM_EMAIL_RECEIVER"));
        assertTrue(mail.getString("subject").contains(rp.host), mail.getString("subject"));
        String text = ConsoleApiTest.text(mail);
        assertTrue(text.contains(company) && text.contains("expire in 30 days"), text);
        // After the 30-day mail, the RP's reminder form moves to 7days.
        assertEquals("7days", find(server().mongoStorage.subsNotify, Filters.eq("rpId", rp.id())).get(0).getString("form"));

        long after = mails();
        // Exactly one mail went out: the reminder for the missing RP sent nothing.
        assertEquals(before + 1, after);
        // A second run in the same window sends no mail and leaves the form at 7days.
        new SubscriptionStateCronJob().execute(null);
        assertEquals(after, mails());
        assertEquals("7days", find(server().mongoStorage.subsNotify, Filters.eq("rpId", rp.id())).get(0).getString("form"));
    }

    @Test
    void setDescriptionJobMarksATamperedRecordAsExpiredForGood() throws Exception {
        // Epoch seconds here, unlike the milliseconds used elsewhere.
        long now = Instant.now().getEpochSecond();
        server().setLicDescriptions(now - 60);
        new setDescriptionCronJob().execute(null);
        // The job writes a record whose createTime is at least now.
        assertTrue(server().getLastLiDescriptionValue().getLong("createTime") >= now);

        // A newer record with an unreadable description becomes the latest one.
        insert(server().mongoStorage.licDescriptions, new Document("createTime", now - 30).append("description", "tampered"));
        new setDescriptionCronJob().execute(null);
        Document last = server().getLastLiDescriptionValue();
        assertNotNull(last);
        // After the tampered record is read, the latest record's createTime is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, last.getLong("createTime"));
        // From then on, requireLic(1) returns a negative value.
        assertTrue(relyingParty.requireLic(1) < 0, "no licence is ever made");
    }
}
