/*
 * Finds subscription notification records whose expiry is near, mails the owners of the affected
 * companies, and moves each mailed record to its next reminder stage. CheckSubscriptionState
 * chains awaited MongoDB queries. The records give rpIds, the relying parties give company names,
 * and the companies give owner IDs. Owners are then found among the users of the relying party
 * whose origin is SERVER_URL. The final loop joins these JSON maps for each record, and every
 * queued reminder goes out in one sendMail call after the loop.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.result.UpdateResult;

import demo.webauthn.SubScriberHelpers.OperationSubscriber;
import demo.webauthn.SubScriberHelpers.PrintDocumentSubscriber;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class subscriptionNotify {
  private subscriptionNotify() {}
  private static final Logger logger = LoggerFactory.getLogger(subscriptionNotify.class);
  /**
   * Values of a record's form field. 30days moves to 7days when its reminder is queued, 7days
   * moves to none, and none or any other value is never notified.
   */
  public static final String RANGE_30_DAYS = "30days";
  public static final String RANGE_7_DAYS = "7days";
  public static final String RANGE_NONE = "none";
 
  /**
   * Each window is one day shorter than its first term: 33 days minus 1 gives 32 days
   * (2,764,800,000 ms), and 8 minus 1 gives 7 days (604,800,000 ms).
   */
  public static final long BUFFER_30_DAY_EARLY_RANGE = (1000l * 60 * 60 * 24 * 33) - (1000l * 60 * 60 * 24 * 1);
  public static final long BUFFER_7_DAY_EARLY_RANGE = (1000l * 60 * 60 * 24 * 8) - (1000l * 60 * 60 * 24 * 1);

  public static void CheckSubscriptionState()
      throws IOException, InvalidAppIdException, CertificateException {
    logger.error("Start checking all subscription expire date with notification needs");
    final WebAuthnServer server = WebAuthnServer.getInstance();

    // check all current subscriber
    PrintDocumentSubscriber subscriber = new PrintDocumentSubscriber();
    server.mongoStorage.subsNotify.find().subscribe(subscriber);
    subscriber.await();
    List<Document> _currentAlives = new ArrayList<Document>();
    // A null or empty result is treated as no records, so the later queries match nothing and no
    // mail is sent.
    if (!(subscriber.get() == null || subscriber.get().size() == 0)) {
      _currentAlives = subscriber.get();
    }
    final ArrayList<Document> currentAlives = new ArrayList<Document>(_currentAlives);
    // combine all rpId
    final ArrayList<String> rpIds =
        new ArrayList<String>(_currentAlives.stream().map(note -> note.getString("rpId")).toList());
    // find the relying party of this deployment
    PrintDocumentSubscriber subscriber2 = new PrintDocumentSubscriber();
    server.mongoStorage.relyingparty.find(Filters.eq("origin", System.getenv("SERVER_URL")))
        .subscribe(subscriber2);
    subscriber2.await();
    // Without the deployment's own relying party the owners cannot be looked up, so the run stops
    // before any record is changed or any mail is sent.
    if (subscriber2.get() == null || subscriber2.get().size() == 0) {
      return;
    }
    Document authfiRp = subscriber2.get().stream().findFirst().get();

    // get all rp detail
    PrintDocumentSubscriber subscriber31 = new PrintDocumentSubscriber();
    // Each rpId string is turned into an ObjectId so it can match _id.
    server.mongoStorage.relyingparty.find(Filters.in("_id", rpIds.stream().map(ObjectId::new).toList())).subscribe(subscriber31);
    subscriber31.await();
    List<Document> aliveRps = new ArrayList<Document>();
    if (!(subscriber31.get() == null || subscriber31.get().size() == 0)) {
      aliveRps = subscriber31.get();
    }

    // fild out the rp detail info needed
    final JSONObject rpInfo = new JSONObject();
    final ArrayList<String> companyNames = new ArrayList<String>();
    aliveRps.forEach(rp -> {
      JSONObject tmp = new JSONObject();
      tmp.put("company", rp.getString("company"));
      tmp.put("name", rp.getString("name"));
      tmp.put("origin", rp.getString("origin"));
      // rpInfo is keyed by the relying party's _id as text, the same form as a record's rpId, so
      // the loop can look records up by it.
      rpInfo.put(rp.get("_id").toString(), tmp);
      // indexOf keeps companyNames free of duplicates, so each company is queried only once.
      if (!(companyNames.indexOf(rp.getString("company")) >= 0)) {
        companyNames.add(rp.getString("company"));
      }
    });

    // get all comapny's owner details
    PrintDocumentSubscriber subscriber41 = new PrintDocumentSubscriber();
    server.mongoStorage.company.find(Filters.in("name", companyNames)).subscribe(subscriber41);
    subscriber41.await();
    List<Document> companies = new ArrayList<Document>();
    if (!(subscriber41.get() == null || subscriber41.get().size() == 0)) {
      companies = subscriber41.get();
    }

    final JSONObject companyInfo = new JSONObject();
    final ArrayList<String> ownerIDs =
        new ArrayList<String>(companies.stream().map(c -> c.getString("owner")).toList());
    companies.forEach(c -> {
      JSONObject tmp = new JSONObject();
      tmp.put("owner", c.getString("owner"));
      companyInfo.put(c.getString("name"), tmp);
    });

    // get all owner info
    PrintDocumentSubscriber subscriber51 = new PrintDocumentSubscriber();
    // Owners are matched by the user id field, only among users of the deployment's relying party;
    // the email stored below comes from the user's name field.
    server.mongoStorage.users.find(
        Filters.and(Filters.eq("rpId", authfiRp.get("_id").toString()), Filters.in("id", ownerIDs)))
        .subscribe(subscriber51);
    subscriber51.await();
    List<Document> owners = new ArrayList<Document>();
    if (!(subscriber51.get() == null || subscriber51.get().size() == 0)) {
      owners = subscriber51.get();
    }

    final JSONObject ownerInfos = new JSONObject();
    owners.forEach(u -> {
      JSONObject tmp = new JSONObject();
      tmp.put("email", u.getString("name"));
      ownerInfos.put(u.getString("id"), tmp);
    });


    // check subscription's form and status then and current date
    long currentTime = Instant.now().toEpochMilli();
    JSONArray needTo = new JSONArray();
    logger.error("current active relying parties: {}", currentAlives.size());
    AtomicInteger idx = new AtomicInteger();
    currentAlives.forEach(c -> {
      logger.error("loop index:{}, check range {}", idx.get(), c.getString("form"));
      long bufferRange = 0;
      String newForm = "";
      // A record with an unknown form keeps bufferRange at 0 and newForm empty, so it is skipped.
      switch (c.getString("form")) {
        case RANGE_30_DAYS:
          bufferRange = BUFFER_30_DAY_EARLY_RANGE;
          newForm = RANGE_7_DAYS;
          break;
        case RANGE_7_DAYS:
          bufferRange = BUFFER_7_DAY_EARLY_RANGE;
          newForm = RANGE_NONE;
          break;
        default:
      }
      // Notifies only while expiry is still ahead and nearer than the window. A 30days record
      // expiring in 10 days is queued, since 10 < 32 days, and becomes 7days. A later run queues
      // it again only once fewer than 7 days remain, and it then becomes none.
      if ((bufferRange != 0) && c.get("time", Number.class).longValue() > currentTime
          && (c.get("time", Number.class).longValue() - currentTime) < bufferRange) {
        // queue a notification mail
        logger.error("need to send notification, push to list");
        // getJSONObject throws if the rpId, company or owner has no entry in the maps built above.
        // That record is then neither mailed nor advanced, and the scan goes on.
        try {
          JSONObject targetRp = rpInfo.getJSONObject(c.getString("rpId"));
          String rpName = targetRp.getString("name");
          String rpOrigin = targetRp.getString("origin");
          String companyName = targetRp.getString("company");
          JSONObject companyOwner =
              ownerInfos.getJSONObject(companyInfo.getJSONObject(companyName).getString("owner"));
          JSONObject tmp = new JSONObject();
          tmp.put("form", c.getString("form"));
          tmp.put("rpName", rpName);
          tmp.put("rpOrigin", rpOrigin);
          tmp.put("companyName", companyName);
          tmp.put("companyReceiver", companyOwner.getString("email"));
          needTo.put(tmp);
        } catch (JSONException e) {
          logger.error("no relying party, company or owner for {}: {}", c.getString("rpId"), e.getMessage());
          // Clearing newForm keeps the record at its current stage, so a later run can try it
          // again.
          newForm = "";
        }
      } else {
        logger.error("no need to notify");
        newForm = "";
      }

      // advance to the next notification form once its reminder is queued
      if (!Strings.isNullOrEmpty(newForm)) {
        // The whole record, with only form changed, replaces the stored one by _id. Each write is
        // awaited before the next record is checked, so all writes finish before the mail is sent.
        final Bson filter = Filters.eq("_id", c.getObjectId("_id"));
        c.replace("form", newForm);
        ReplaceOptions options = new ReplaceOptions().upsert(true);
        OperationSubscriber<UpdateResult> subscriber61 = new OperationSubscriber<UpdateResult>();
        server.mongoStorage.subsNotify.replaceOne(filter, c, options).subscribe(subscriber61);
        subscriber61.await();
      }
      idx.getAndIncrement();
    });

    logger.error("End checking all subscription expire date with notification needs");
    if (!needTo.isEmpty()) {
      logger.error("Sending subscription expire date with notification");
      // needTo holds one entry per queued record, so this single call covers every reminder from
      // the run.
      sendMail.NotifyWhenSubscriptionExpire(needTo);
    }
    return;
  }
}
