/*
 * Runs as a Quartz job that checks stored license description records and then sets the license
 * time through WebAuthnServer. execute loads every document from the licDescriptions collection
 * and recomputes an HMAC-SHA256 over each record's createTime and _id, keyed by HMAC_KEY, for
 * comparison with the stored description. If every record matches and none has a createTime later
 * than the current epoch second, it passes the current time to setLicDescriptions. On the first
 * mismatch or future createTime it passes Long.MAX_VALUE instead, unless that record's createTime
 * is already Long.MAX_VALUE or 0.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bson.Document;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class setDescriptionCronJob  implements Job {
  private static final Logger logger = org.slf4j.LoggerFactory.getLogger(setDescriptionCronJob.class);

  /**
   * The key text goes through tools.unescape and then Base64 decoding; the MAC output is
   * Base64-encoded and then passed through tools.escape. A missing algorithm or a rejected key
   * returns "" instead of throwing.
   */
  static String getHMACSHA256(String _data, String _key)
      throws NoSuchAlgorithmException, InvalidKeyException {

    String _desc = "";
    try {
      byte[] text = _data.getBytes(StandardCharsets.UTF_8);

      byte[] key = Base64.getDecoder().decode(tools.unescape(_key));

      SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA256");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(secretKeySpec);

      byte[] _out = mac.doFinal(text);

      _desc = tools.escape(Base64.getEncoder().encodeToString(_out));
      return _desc;
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      return "";
    }
  }

  private ArrayList<Document> readAllSubscriptions()
      throws
      InvalidAppIdException,
      CertificateException
      , NoSuchAlgorithmException,
      InvalidKeyException {
    WebAuthnServer server = WebAuthnServer.getInstance();
    SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();

    server.mongoStorage.licDescriptions.find().subscribe(subscriber);
    subscriber.await();

    List<Document> desc = new ArrayList<>();
    if (subscriber.get() != null && subscriber.get().size() != 0) {
      desc = subscriber.get();
    }
    return new ArrayList<>(desc);
  }

  public void execute(JobExecutionContext context) throws JobExecutionException {

    try {
      logger.error("setDescription cron job begin time: {}", new Date().toString());

      ArrayList<org.bson.Document> lic =
          readAllSubscriptions();
      if (lic.isEmpty()) {
        return;
      }

      //check the data is match with system time from create to now
      boolean bFailed = false;
      long now = Instant.now().getEpochSecond();
      long old = 0;

      Iterator<org.bson.Document> iterator = lic.iterator();
      while (iterator.hasNext()) {
        org.bson.Document doc = iterator.next();
        old = doc.getLong("createTime");
        String _id = doc.get("_id").toString();
        String desc  = doc.getString("description");
        // The signed text is createTime in decimal followed directly by the _id string; for
        // example, createTime 1700 and _id abc give "1700abc".
        String _desc = getHMACSHA256(String.valueOf(old) + _id, System.getenv("HMAC_KEY"));

        if (desc.equals(_desc) != true) {
          bFailed = true;
          break;
        }
        if (old > now) {
          bFailed = true;
          break;
        }
      }

      if (bFailed) {
        //on failure, set the license time to Long.MAX_VALUE unless it is already that or unset
        if ((old == Long.MAX_VALUE) || (old == 0)) {
          return;
        }

        now = Long.MAX_VALUE;
        WebAuthnServer.getInstance().setLicDescriptions(now);
        return;
      }

      if (now == 0) {
        return;
      }
      WebAuthnServer.getInstance().setLicDescriptions(now);

    } catch (Exception e) {
      logger.error("setDescription cron task got error: {}", e.getMessage());
    }
  }
}
