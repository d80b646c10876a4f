/*
 * Builds one-time QR codes that send a phone app to a download page, and records each code in the
 * appqrcodeinfo collection. createQRCode runs the flow. It loads every stored token and passes
 * them to computeInfo, which returns the encoded host, a new token, the encoded path and an
 * expiry. It then renders the resulting URL as a PNG and inserts a record whose result starts as
 * "init". findQRCodeByToken and updateQRCode later read and patch those records, and every
 * database call blocks on its subscriber's await.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.http.client.utils.URIBuilder;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class appQRCodeInfo {
	private appQRCodeInfo() {}

	private static final Logger					logger = LoggerFactory.getLogger(appQRCodeInfo.class);

	private static final long					TOKEN_PREFIX_VALID = 15*60*1000L; //token prefix real valid period
	private static final long					DEFAULT_QRCODE_EXPIRE_TIME = 5*60*1000; //defalut token expire time
	private static AtomicInteger	atomicCount = new AtomicInteger();
	/**
	 * Read once when the class loads and used as the host of the download URL, so a later change
	 * to SERVER_URL is not seen by a running process.
	 */
	private static final String				AUTHFI_DOMAIN = (System.getenv("SERVER_URL") == null) ? "localhost" : System.getenv("SERVER_URL");
	private static final String				PNG_IMAGE_SRC_PREFIX = "data:image/png;base64,";
	/**
	 * Added to a code's expiry to form its createAt date, so the record's createAt lies 86400000
	 * ms past the code's expiry.
	 */
	private static final long					QRCODE_DELETE_BUFFER = 60*60*24*1000l; //24 hours

	public static String genToken()
	{
		Random rand = new SecureRandom();
		// nextInt(23) yields 0 to 22, so adding 10 gives token lengths of 10 to 32 characters,
		// each drawn from the 64-character URL-safe alphabet below.
		int randomSize = rand.nextInt(23) + 10; //10 - 32;

		if(randomSize < 10) randomSize = 10;
		if(randomSize >= 33) randomSize = 32;

		String token = "";
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		String[] li = chars.split("");

		for(int i=0; i < randomSize; i++)
		{
			int tokenIndex = rand.nextInt(li.length);
			token += li[tokenIndex];
		}

		return token;
	}

	/**
	 * Returns a new array with the bytes in reverse order, e.g. {1,2,3} becomes {3,2,1}; null
	 * stays null and an empty input gives a new empty array.
	 */
	private static byte[] reverse(byte[] data)
	{
		if(data==null) return null;

		int length = data.length;
		byte[] result = new byte[length];
		
		if (length == 0) return result;
		
		for (int i=0; i < length; i++)
		{
			result[i] = data[length-i-1];
		}

		return result;

	}

	/**
	 * Produces the r, t, e and p fields used in the QR URL and the stored record. Any exception,
	 * such as a null rpHost, urlPath or currentTokens, is logged and a partly filled or empty
	 * object is returned.
	 */
	public static JSONObject computeInfo(String rpHost, String urlPath, Long expireBuffer, List<String> currentTokens)
	{
		JSONObject rtn = new JSONObject();

		try
		{
			long qrcodeExpire = (expireBuffer == null) ? DEFAULT_QRCODE_EXPIRE_TIME : expireBuffer;

			// Expiry never drops below the default: an expireBuffer of 60000 still gives 300000
			// ms, while 600000 is kept as given.
			if(expireBuffer==null || expireBuffer < DEFAULT_QRCODE_EXPIRE_TIME) qrcodeExpire = DEFAULT_QRCODE_EXPIRE_TIME;

			//get current timestamp
			long ct = Instant.now().toEpochMilli();
			// The host's UTF-8 bytes are reversed before padded URL-safe Base64, so "ab" is
			// encoded as the bytes of "ba".
			String r = new String( Base64.getUrlEncoder().encode(appQRCodeInfo.reverse(rpHost.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
			String t = "";
			
			//make new token
			for(int idx = 0; idx > -1; idx = currentTokens.indexOf(t))
			{
				t = ct + "_" + appQRCodeInfo.genToken();
			}

			String p = Base64.getUrlEncoder().encodeToString(urlPath.getBytes(StandardCharsets.UTF_8));
			long e = Instant.now().toEpochMilli() + qrcodeExpire;

			rtn.put("r", r);
			rtn.put("t", t);
			rtn.put("e", e);
			rtn.put("p", p);

			return rtn;
		}
		catch(Exception e)
		{
			logger.error("computeInfo err {}", e.getMessage());
			return rtn;
		}

	}

	/**
	 * Returns the first record matching both token and action (make or get), or null when none
	 * matches.
	 */
	public static Document findQRCodeByToken(String token, String action) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();

		Bson filter_token = Filters.eq("token", token);
		Bson filter_action = Filters.eq("action", action);

		Bson filter = Filters.and(filter_action, filter_token);

		SubScriberHelpers.PrintDocumentSubscriber subscriber_appqrcode = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.appqrcodeinfo.find(filter).subscribe(subscriber_appqrcode);
		subscriber_appqrcode.await();

		if(subscriber_appqrcode.get()==null || subscriber_appqrcode.get().size()==0) return null;

		return subscriber_appqrcode.get().stream().findFirst().get();
	}

	/**
	 * Expects "filter" and "payload" objects and applies the payload fields with $set to the first
	 * matching record. A missing key or a database error is only logged, so the caller gets no
	 * failure signal.
	 */
	public static void updateQRCode(JSONObject token) throws InvalidAppIdException, CertificateException
	{
		try
		{
			WebAuthnServer server = WebAuthnServer.getInstance();
			JSONObject filter = token.getJSONObject("filter");
			JSONObject payload = token.getJSONObject("payload");

			Document bson_filter = Document.parse(filter.toString());
			Document bson_payload = Document.parse(payload.toString());

			Document update = new Document("$set", bson_payload);
			SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();

			server.mongoStorage.appqrcodeinfo.updateOne(bson_filter, update).subscribe(subscriber);
			subscriber.await();
		}
		catch(Exception e)
		{
			logger.error("updateQRCode failed: {}", e.getMessage());
		}
	}

	/**
	 * On success returns expireTime, t and image, a Base64 PNG without a data-URL prefix. If any
	 * step throws, including an unknown action or a failed computeInfo, it returns an empty
	 * object.
	 */
	public static JSONObject createQRCode(JSONObject rp, String uid, String webAuthnAction, String urlPath, Long expireBuffer, String subdomainName) throws InvalidAppIdException, CertificateException
	{
		JSONObject rtn = new JSONObject();

		try
		{
			WebAuthnServer server = WebAuthnServer.getInstance();

			SubScriberHelpers.PrintStringSubscriber subscriber_appqrcode = new SubScriberHelpers.PrintStringSubscriber();
			server.mongoStorage.appqrcodeinfo.distinct("token", String.class).subscribe(subscriber_appqrcode); 
			subscriber_appqrcode.await();

			List<String> currentTokens = subscriber_appqrcode.get();

			String origin = rp.getString("origin");

			// A non-empty subdomainName replaces the relying party's origin as the host encoded
			// into r.
			if(!Strings.isNullOrEmpty(subdomainName))
			{
				origin = subdomainName;
			}

			JSONObject info = computeInfo(origin, urlPath, expireBuffer, currentTokens);

			String url = String.format("https://%s/app/download.html", AUTHFI_DOMAIN);
			URIBuilder urlParse = new URIBuilder(url);
			urlParse.addParameter("r", info.getString("r"));
			urlParse.addParameter("t", info.getString("t"));
			urlParse.addParameter("p", info.getString("p"));
			// m carries the caller's action string unchanged; the stored record holds the mapped
			// make or get instead.
			urlParse.addParameter("m", webAuthnAction);

			//Create QRCode
			QRCodeWriter qrCodeWriter = new QRCodeWriter();

			// Reinterprets the UTF-8 bytes as ISO-8859-1 so that each byte becomes one character;
			// with the ISO-8859-1 hint, the QR payload then holds the original UTF-8 bytes.
			String contents = new String(urlParse.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
			hints.put(EncodeHintType.MARGIN, 2);

			BitMatrix bitMatrix = qrCodeWriter.encode(contents, BarcodeFormat.QR_CODE, 244, 244, hints);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedImage qrImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
			ImageIO.write(qrImage, "png", baos);
			String qrcodeBinary = Base64.getEncoder().encodeToString(baos.toByteArray());

			String action = "";

			// This mapping runs after the image is built, so an unknown action still produces an
			// encode but throws before anything is inserted.
			switch(webAuthnAction)
			{
				case "registration":
				action = "make";
				break;

				case "verification":
				action = "get";
				break;

				default:
				throw new RuntimeException("error_wrong_action_for_qrcode");
			}

			Document toCreate = new Document();
			toCreate.append("rpId", rp.get("_id").toString());
			toCreate.append("uid", uid);
			toCreate.append("action", action);
			toCreate.append("token", info.getString("t"));
			toCreate.append("image", qrcodeBinary);
			toCreate.append("expires", info.getLong("e"));
			toCreate.append("result", "init");
			toCreate.append("message", "");
			toCreate.append("access", "");
			toCreate.append("credential_id", "");
			toCreate.append("createAt", new Date(info.getLong("e") + QRCODE_DELETE_BUFFER));

			SubScriberHelpers.OperationSubscriber<InsertOneResult> insertSubscriber = new SubScriberHelpers.OperationSubscriber<InsertOneResult>();
			server.mongoStorage.appqrcodeinfo.insertOne(toCreate).subscribe(insertSubscriber);
			insertSubscriber.await();

			rtn.put("expireTime", info.getLong("e"));
			rtn.put("t", info.getString("t"));
			rtn.put("image", qrcodeBinary);

			return rtn;
		}
		catch(Exception e)
		{
			logger.error("createQRCode failed: {}", e.getMessage());
			return rtn;
		}

	}
}
