/*
 * Builds per-relying-party monthly subscription reports for the previous calendar month, renders
 * each as a PDF, records each as an invoice and hands the collected mail details to
 * sendMail.invoices. genLatestMonthlyReport groups relying parties by company and loads the
 * matching company documents for their time zones. It then calls genReport for each relying party.
 * genReport decides whether the month is billable, reads monthly user statistics and subscription
 * logs, calls generatePDF and then upserts an invoice marked done. Every MongoDB query's
 * subscriber is awaited before its result is read, so the steps run strictly in sequence.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import demo.webauthn.SubScriberHelpers.OperationSubscriber;
import demo.webauthn.SubScriberHelpers.PrintDocumentSubscriber;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Accumulators.push;
import static com.mongodb.client.model.Aggregates.group;
import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Aggregates.sort;
import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gt;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.nin;
import static com.mongodb.client.model.Sorts.ascending;
import static com.mongodb.client.model.Sorts.descending;

public final class genMonthlyReport {
  private genMonthlyReport() {
  }
  /**
   * Read once at class load: the REPORT_DIR environment variable if set, otherwise the JVM
   * temporary directory. The PDF path is this value, a slash and the file name.
   */
  private static final String reportDir = System.getenv("REPORT_DIR") == null ?
    System.getProperty("java.io.tmpdir") :
    System.getenv("REPORT_DIR");
  private static final Logger logger = LoggerFactory.getLogger(
    genMonthlyReport.class);

  /**
   * Renders one single-row subscription report to a PDF under reportDir and returns the mail
   * details for it. The file name joins both period bounds and the relying party name, as
   * begin-day_end-day_rpName_Subscription_Report. The returned month and year come from the begin
   * date alone.
   */
  public static JSONObject generatePDF(String companyName, Date begin, Date end, TimeZone zone, String rpName,
                               String rpOrigin, double monthlyFee, int monthlyCurrency,
                               int totalUsers, double amount)
    throws IOException, InvalidAppIdException,
    CertificateException {
    // begin and end are named as dates in the company's zone, where the period is counted.
    SimpleDateFormat day = new SimpleDateFormat("YYYY-MM-dd");
    SimpleDateFormat month = new SimpleDateFormat("YYYY-MM");
    // Without these zones the formatters would use the JVM default zone, and a midnight bound in
    // another zone could print as the previous day.
    day.setTimeZone(zone);
    month.setTimeZone(zone);
    String fileName = String.format("%s_%s_%s_Subscription_Report",
      day.format(begin),
      day.format(end),
      rpName);

    String filePath = String.format("%s/%s.pdf", reportDir, fileName);

    // subscriptionPeriod holds only the begin month as year-month; end appears only in the file
    // name.
    String beginDate = month.format(begin);

    JSONArray reportArr = new JSONArray();
    JSONObject report = new JSONObject();

    report.put("companyName", companyName);
    report.put("rpName", rpName);
    report.put("subscriptionPeriod", beginDate);
    report.put("monthlyFee", monthlyFee);
    report.put("monthlyCurrency", monthlyCurrency);
    report.put("totalUsers", totalUsers);
    report.put("amount", amount);

    // The report helper takes an array, but only this one row is added.
    reportArr.put(report);

    // Any exception thrown here propagates out of this method, so no message is built for that
    // relying party.
    tools.getSubscriptionReport(reportArr, filePath);

    logger.error("The pdf file {}.pdf has been saved!", fileName);

    JSONObject msg = new JSONObject();
    msg.put("fileName", fileName);
    msg.put("filePath", filePath);
    // beginDate has the form year-month, so splitting on the hyphen gives the year at index 0 and
    // the month at index 1, both as zero-padded strings such as "03".
    msg.put("month", beginDate.split("-")[1]);
    msg.put("year", beginDate.split("-")[0]);
    msg.put("rpName", rpName);
    msg.put("rpOrigin", rpOrigin);
    msg.put("companyName", companyName);
    return msg;
  }

  /**
   * Entry point for the monthly run: works out the previous month, collects relying parties per
   * company, asks genReport for each, and hands every non-empty result to the mailer in one call.
   */
  public static void genLatestMonthlyReport() throws IOException, InvalidAppIdException, CertificateException {
    WebAuthnServer server = WebAuthnServer.getInstance();
    // report the previous month
    LocalDate today = LocalDate.now();
    int year = today.getYear();
    // In January the month becomes 0, which is rolled back to December of the prior year.
    int month = today.getMonthValue() - 1;
    if (month == 0) {
      month = 12;
      year--;
    }

    // Each grouped relying party keeps only these fields; _id is turned into a string so later
    // code can use it directly as the rpId value in invoices, statistics and subscription logs.
    Document push = new Document();
    push.append("_id", new Document("$toString", "$_id"));
    push.append("name", "$name");
    push.append("origin", "$origin");
    push.append("createTime", "$createTime");
    push.append("updateTime", "$updateTime");
    push.append("state", "$state");
    Bson sortCondition = ascending("_id");

    // lookup relyingparty, grouped by company
    JSONArray allRP = new JSONArray();
    PrintDocumentSubscriber subscriber = new PrintDocumentSubscriber();
    // The pipeline drops the relying party whose rpId equals the fixed value, groups the rest by
    // their company field into an rps array, and sorts the groups by company.
    server.mongoStorage.relyingparty.aggregate(Arrays.asList(
      match(ne("rpId", "Authentrend")),
      group("$company", push("rps", push)),
      sort(sortCondition)))
      .subscribe(subscriber);
    subscriber.await();

    List<Document> allRPs = new ArrayList<>();
    // A null or empty result leaves an empty list, so no companies are looked up and an empty
    // batch reaches the mailer.
    if ((subscriber.get() != null) && (subscriber.get().size() != 0)) {
      allRPs = subscriber.get();
    }

    allRPs.forEach(rp -> allRP.put(new JSONObject(rp.toJson())));

    // lookup company
    ArrayList<String> companyNames = new ArrayList<>();
    allRPs.forEach(rp -> companyNames.add(rp.get("_id").toString()));

    PrintDocumentSubscriber subscriber2 = new PrintDocumentSubscriber();
    // Companies are matched by name against each group's company value.
    server.mongoStorage.company.find(in("name", companyNames))
      .sort(ascending("name")).subscribe(subscriber2);
    subscriber2.await();

    List<Document> allCompanies = new ArrayList<>();
    if ((subscriber2.get() != null) && (subscriber2.get().size() != 0)) {
      allCompanies = subscriber2.get();
    }

    JSONArray companies = new JSONArray();
    // Group names with no document in the company collection are dropped here, so their relying
    // parties get no report.
    allCompanies.forEach(c -> companies.put(new JSONObject(c.toJson())));

    JSONArray messages = new JSONArray();
    for (int cIndex = 0; cIndex < companies.length(); ++cIndex) {
      JSONObject c = companies.getJSONObject(cIndex);
      // Each company is paired with the RP group of its name.
      JSONArray rps = new JSONArray();
      // The loop does not stop at a match; group keys are distinct, so at most one matches. If
      // none does, rps stays empty and the company produces nothing.
      for (int gIndex = 0; gIndex < allRP.length(); ++gIndex) {
        if (allRP.getJSONObject(gIndex).get("_id").equals(c.getString("name"))) {
          rps = allRP.getJSONObject(gIndex).getJSONArray("rps");
        }
      }
      for (int rIndex = 0; rIndex < rps.length(); ++rIndex) {
        JSONObject rp = rps.getJSONObject(rIndex);

        // The company's timezone field is required; getString throws if it is absent.
        JSONObject mail = genReport(c.getString("name"), rp, c.getString("timezone"), year, month);
        // genReport returns an empty object for every skipped case, so only generated reports are
        // mailed.
        if (mail != null && !mail.isEmpty()) {
            messages.put(mail);
        }
      }
    }

    // All messages go out in one call; a failure is logged and swallowed, and since the invoices
    // are already marked done, a rerun for the same month will not regenerate or resend them.
    try {
        sendMail.invoices(messages);
    } catch (Exception e) {
        // Exceptions with a null or empty message are swallowed without any log entry.
        if (!Strings.isNullOrEmpty(e.getMessage())) {
            logger.error("send multiple mail got error: {}", e.getMessage());
        }
    }
  }

  /**
   * Produces the report for one relying party and month, or an empty object when the month is
   * skipped. Skips are checked in order: created after the period, deleted before it, invoice
   * already done, or no completed statistics. Otherwise it picks the effective subscription state
   * and fee, generates the PDF and upserts the invoice as done.
   */
  public static JSONObject genReport(String companyName, JSONObject rp, String timezone, int year, int month) throws IOException, InvalidAppIdException, CertificateException {
      JSONObject rtn = new JSONObject();
      WebAuthnServer server = WebAuthnServer.getInstance();
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z");
      // calculate query start time and end time
      String by = tools.paddingNumber(year, 4);
      String bm = tools.paddingNumber(month, 2);
      // December rolls the end into January of the next year: month 12 of year Y gives the range
      // Y-12-01 to (Y+1)-01-01, both at local midnight.
      String ey = tools.paddingNumber(month == 12 ? year + 1 : year, 4);
      String em = tools.paddingNumber(month == 12 ? 1 : month + 1, 2);
      String _beginTime = String.format("%s-%s-01", by, bm) + " 00:00:00.000";
      String _endTime = String.format("%s-%s-01", ey, em) + " 00:00:00.000";
      // The period is the half-open range from the first of the month to the first of the next, at
      // midnight in the company's zone. The zone text must be one the z pattern can parse,
      // otherwise parse throws.
      String beginTimeWithTz = _beginTime + " " + timezone;
      String endTimeWithTz = _endTime + " " + timezone;
      // beginTime and endTime are epoch milliseconds, the same unit as createTime, updateTime and
      // the subscription log times they are compared with.
      long beginTime = ZonedDateTime.parse(beginTimeWithTz, formatter).toInstant().toEpochMilli();
      long endTime = ZonedDateTime.parse(endTimeWithTz, formatter).toInstant().toEpochMilli() ;
      // A relying party created exactly at endTime still falls through; only a strictly later
      // creation time skips it.
      if(endTime < rp.getLong("createTime") ) {
        logger.error("{} not create yet between {} and {}, do nothing",
          rp.get("_id").toString(),
          String.format("%s-%s-01", by, bm),
          String.format("%s-%s-01", ey, em));
        return rtn;
      }
      // A deleted relying party is still billed for the month of its deletion; only a deleted
      // state whose updateTime is before beginTime skips it.
      if(rp.getInt("state") == AuthFiRestResource.rp_state.RP_STATE_DELETE.getId() && rp.getLong("updateTime") < beginTime) {
          logger.error("rp({}) was deleted before {}, do nothing",
            rp.get("_id").toString(),
            String.format("%s-%s-01", by, bm));
          return rtn;
      }

      // skip if the invoice for this month is already done
      PrintDocumentSubscriber subscriber = new PrintDocumentSubscriber();
      // A done invoice for this rpId, year and month means the month was already processed; the
      // upsert at the end sets done, so reruns do nothing for it.
      server.mongoStorage.invoices.find(
        and(eq("rpId", rp.get("_id").toString()),
          eq("year", year),
          eq("month", month),
          eq("done", true))
      ).subscribe(subscriber);
      subscriber.await();

      // Only a non-empty first document counts as an existing invoice.
      if ((subscriber.get() != null) && (subscriber.get().size() != 0)) {
          Document tryFindInvoiceForMonth = subscriber.get().stream().findFirst().get();
          if (tryFindInvoiceForMonth != null && !tryFindInvoiceForMonth.isEmpty()) {
              return rtn;
          }
      }

      PrintDocumentSubscriber subscriber2 = new PrintDocumentSubscriber();
      // Billing waits until the month's statistics are marked done; with none, nothing is
      // generated and no invoice is written, so a later run can still produce it.
      server.mongoStorage.rp_statistics.find(
        and(eq("rpId", rp.get("_id").toString()),
          eq("year", year),
          eq("month", month),
          eq("done", true))
      ).subscribe(subscriber2);
      subscriber2.await();

      // abnormal case:
      // 1. query rp_statistics return null

      Document rpStatisticsForMonth;
      if ((subscriber2.get() != null) && (subscriber2.get().size()!=0)) {
          rpStatisticsForMonth = subscriber2.get().stream().findFirst().get();
          if(rpStatisticsForMonth == null || rpStatisticsForMonth.isEmpty()) {
              return rtn;
          }
      } else {
          return rtn;
      }

      int usersInPeriod = rpStatisticsForMonth.get("newUserSum", Number.class).intValue();
      // userSum covers all users, so subtracting this month's new users gives those present
      // before. Example: userSum 120 and newUserSum 20 give 20 in period and 100 before; the
      // billed total passed below is their sum, 120.
      int usersBeforePeriod = rpStatisticsForMonth.get("userSum", Number.class).intValue() - usersInPeriod;

      // query subscriptionlog
      JSONObject subscriptionLog = new JSONObject();
      // default values
      subscriptionLog.put("state", AuthFiRestResource.rp_state.RP_STATE_TRIAL.getId());
      // These stand when no log matches: trial state with zero fee and zero unit.
      subscriptionLog.put("fee", 0);
      subscriptionLog.put("unit", 0);
      subscriptionLog.put("beginTime", JSONObject.NULL);
      subscriptionLog.put("endTime", JSONObject.NULL);

      // query for active first
      PrintDocumentSubscriber subscriber31 = new PrintDocumentSubscriber();
      // The newest active log that began and was recorded before endTime decides the fee; sorting
      // by time descending puts the latest entry first.
      server.mongoStorage.subscriptionlog.find(
        and(
          eq("rpId", rp.get("_id").toString()),
          lt("begins", endTime),
          lt("time", endTime),
          eq("state", AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId())
        )
      ).sort(descending("time")).subscribe(subscriber31);
      subscriber31.await();

      List<Document> activeSL = new ArrayList<>();
      if ((subscriber31.get() != null) && (subscriber31.get().size() != 0)) {
          activeSL = subscriber31.get();
      }

      if (activeSL.stream().count() > 0) {
          Document activeSL0 = activeSL.stream().findFirst().get();
          subscriptionLog.put("state", AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId());
          // The fee is charged only if the subscription expires strictly after endTime; one
          // expiring at or before the end of the period yields 0.0, so the amount is zero.
          subscriptionLog.put("fee", activeSL0.get("expires", Number.class).longValue() > endTime ? activeSL0.get("charge_fee", Number.class).doubleValue() : 0.0);
          subscriptionLog.put("unit", activeSL0.get("charge_currency", Number.class).intValue());
          subscriptionLog.put("beginTime", activeSL0.get("begins", Number.class).longValue());
          subscriptionLog.put("endTime", activeSL0.get("expires", Number.class).longValue());

          // double check if before the active subscription and during the interval there are other subscriptions(first subscription?) effective

          PrintDocumentSubscriber subscriber41 = new PrintDocumentSubscriber();
          // Looks for a log that is neither trial nor active, recorded after the active one and
          // before endTime, whose begins lies between the active log's begins and beginTime
          // inclusive. It can only match when the active subscription began at or before
          // beginTime.
          server.mongoStorage.subscriptionlog.find(
            and(
              eq("rpId", rp.get("_id").toString()),
              lte("begins", beginTime),
              gte("begins", activeSL0.get("begins", Number.class).longValue()),
              gt("time", activeSL0.get("time", Number.class).longValue()),
              lt("time", endTime),
              nin("state", Arrays.asList(AuthFiRestResource.rp_state.RP_STATE_TRIAL.getId(),
                  AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId()
                )
              )
            )
          ).sort(descending("time")).subscribe(subscriber41);
          subscriber41.await();

          List<Document> tryFindOtherSubscription = new ArrayList<>();
          if ((subscriber41.get() != null) && (subscriber41.get().size() != 0)) {
              tryFindOtherSubscription =subscriber41.get();
          }

          if (tryFindOtherSubscription.stream().count() > 0) {
              Document tryFindOtherSubscription0 = tryFindOtherSubscription.stream().findFirst().get();
              // A matching later entry overrides the active one: its state, currency and dates are
              // used and the fee drops to zero.
              subscriptionLog.put("state", tryFindOtherSubscription0.get("state", Number.class).intValue());
              subscriptionLog.put("fee", 0);
              subscriptionLog.put("unit", tryFindOtherSubscription0.get("charge_currency", Number.class).intValue());
              subscriptionLog.put("beginTime", tryFindOtherSubscription0.get("begins", Number.class).longValue());
              subscriptionLog.put("endTime", tryFindOtherSubscription0.get("expires", Number.class).longValue());
          }
      } else {
          // continue to find other subscriptionlog before
          PrintDocumentSubscriber subscriber5 = new PrintDocumentSubscriber();
          // Without an active log, the newest log that is neither applying nor active and that
          // began and was recorded before endTime sets the state; the fee stays zero.
          server.mongoStorage.subscriptionlog.find(
          and(
              eq("rpId", rp.get("_id").toString()),
              lt("begins", endTime),
              lt("time", endTime),
              nin("state", Arrays.asList(AuthFiRestResource.rp_state.RP_STATE_APPLYING.getId(),
                AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId()
              ))
            )
          ).sort(descending("time")).subscribe(subscriber5);
          subscriber5.await();

          List<Document> otherSL = new ArrayList<>();
          if ((subscriber5.get() != null) && (subscriber5.get().size() != 0)) {
              otherSL = subscriber5.get();
          }

          if (otherSL.stream().count() > 0) {
              Document otherSL0 = otherSL.stream().findFirst().get();
              subscriptionLog.put("state", otherSL0.get("state", Number.class).intValue());
              subscriptionLog.put("fee", 0);
              subscriptionLog.put("unit", otherSL0.get("charge_currency", Number.class).intValue());
              subscriptionLog.put("beginTime", otherSL0.get("begins", Number.class).longValue());
              subscriptionLog.put("endTime", otherSL0.get("expires", Number.class).longValue());
          }
      }

      // Reparsing the same strings gives values whose instants equal endTime and beginTime and
      // whose zone is passed on to generatePDF.
      ZonedDateTime end = ZonedDateTime.parse(endTimeWithTz, formatter);
      ZonedDateTime begin = ZonedDateTime.parse(beginTimeWithTz, formatter);

      // The amount is fee times the total user count, e.g. fee 2.5 with 120 users gives 300.0.
      JSONObject mailCount = genMonthlyReport.generatePDF(
              companyName,
              Date.from(begin.toInstant()),
              Date.from(end.toInstant()),
              TimeZone.getTimeZone(begin.getZone()),
              rp.getString("name"),
              rp.getString("origin"),
              subscriptionLog.getDouble("fee"),
              subscriptionLog.getInt("unit"),
              (usersInPeriod + usersBeforePeriod),
              (subscriptionLog.getDouble("fee") * (usersInPeriod + usersBeforePeriod)));

      // update invoice
      Document filter = new Document();
      // The filter matches rpId, year and month, so one invoice document exists per relying party
      // and month; the upsert creates it on the first run.
      Document payload = new Document();
      filter.append("rpId", rp.get("_id").toString());
      filter.append("year", year);
      filter.append("month", month);
      payload.append("company", companyName);
      payload.append("timeZone", timezone);
      payload.append("rpId", rp.get("_id").toString());
      payload.append("year", year);
      payload.append("month", month);
      payload.append("state", subscriptionLog.getInt("state"));
      payload.append("beginTime", subscriptionLog.getLong("beginTime"));
      payload.append("endTime", subscriptionLog.getLong("endTime"));
      // pStart and pEnd store the billed period bounds in epoch milliseconds, separate from the
      // subscription's own beginTime and endTime.
      payload.append("pStart", beginTime);
      payload.append("pEnd", endTime);
      payload.append("fee", subscriptionLog.getDouble("fee"));
      payload.append("unit", subscriptionLog.getInt("unit"));
      payload.append("usersInPeriod", usersInPeriod);
      payload.append("usersBeforePeriod", usersBeforePeriod);
      // This flag is what the invoice check near the start of this method looks for.
      payload.append("done", true);
      Document update = new Document("$set", payload);

      UpdateOptions options = new UpdateOptions().upsert(true);

      OperationSubscriber<UpdateResult> subscriber6 = new OperationSubscriber<UpdateResult>();
      server.mongoStorage.invoices.updateOne(filter, update, options).subscribe(subscriber6);
      // The update result is not inspected; the mail details from generatePDF are returned once
      // the awaited write has finished.
      subscriber6.await();
      return mailCount;
  }
}
