/*
 * Implements the server side of WebAuthn registration and sign-in for relying parties kept in a
 * document database. Each ceremony is two calls in order. First an options method builds the
 * client options around a short-lived HMAC-signed JWT challenge and stores a copy keyed by that
 * challenge. Then a result method finds the copy through the challenge echoed in clientData,
 * checks expiry, relying party, origin and token through validateClientData, verifies
 * authenticator data and signatures, writes the credential and deletes the copy so each challenge
 * works once. Database calls use the reactive driver but block on each subscriber's await, and
 * failed checks throw with an error-code message.
 */
package demo.webauthn;

import com.authentrend.util.JacksonCodecs;
import com.authentrend.webauthn.AndroidSafetynetAttestationStatementVerifier;
import com.authentrend.webauthn.AppleAttestationStatementVerifier;
import com.authentrend.webauthn.AttestationStatementVerifier;
import com.authentrend.webauthn.Crypto;
import com.authentrend.webauthn.FidoU2fAttestationStatementVerifier;
import com.authentrend.webauthn.NoneAttestationStatementVerifier;
import com.authentrend.webauthn.PackedAttestationStatementVerifier;
import com.authentrend.webauthn.WebAuthnCodecs;
import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.AttestedCredentialData;
import com.authentrend.webauthn.data.AuthenticatorAssertionResponse;
import com.authentrend.webauthn.data.AuthenticatorData;
import com.authentrend.webauthn.data.ByteArray;
import com.authentrend.webauthn.data.COSEAlgorithmIdentifier;
import com.authentrend.webauthn.data.ClientAssertionExtensionOutputs;
import com.authentrend.webauthn.data.PublicKeyCredential;
import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.lang.Nullable;
import com.upokecenter.cbor.CBORException;
import com.upokecenter.cbor.CBORObject;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the four public methods are the ceremony entry points and the private
 * ones are helpers they share.
 */
public final class fido {
	
	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private fido() {}
   
	private static final Logger logger = LoggerFactory.getLogger(fido.class);
	/**
	 * Default number of random bytes in a challenge seed; 20 bytes become 40 hex characters.
	 */
	private final static int CHALLENGE_RANDOM_SIZE = 20;
	/**
	 * Base64 text of the HMAC key that signs challenge tokens in createChallenge and verifies them
	 * in validateClientData. hmacShaKeyFor rejects keys shorter than 256 bits, so it must decode
	 * to at least 32 bytes.
	 */
	private static final String FIDO_CHALLENGE_SECRET = System.getenv("FIDO_CHALLENGE_SECRET");
	
	/**
	 * One lifetime in milliseconds, used three ways: as the JWT expiry of the challenge, as the
	 * expires stamp of the stored options, and as the timeout handed to the client.
	 */
	private static final long OPTIONS_TIMEOUT = 90000; // 90s
	
	/**
	 * Origin prefix an Android app reports in clientData; the text after it is compared in
	 * validateClientData against the converted certificate fingerprints of allowed packages.
	 */
	private static final String ANDROID_KEY_ORIGIN_PREFIX = "android:apk-key-hash:";
	/**
	 * Relying-party allowedKey value under which handleAttestationResult skips the AAGUID
	 * allowlist for an active relying party.
	 */
	private static final int DEFAULT_ALLOWED_KEY_TYPE = AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED.getId();
	
	/**
	 * Returns randomSize bytes from SecureRandom as uppercase hex, so the default of 20 gives a
	 * 40-character string; null selects the default.
	 */
	private static String createChallengeSeed(@Nullable Integer randomSize) {
		randomSize = Optional.ofNullable(randomSize).orElse(CHALLENGE_RANDOM_SIZE);
    	
    	SecureRandom random = new SecureRandom();
    	byte[] bytes = new byte[randomSize.intValue()];
    	random.nextBytes(bytes);    	
    	return HexFormat.of().formatHex(bytes).toUpperCase();
	}

	
	/**
	 * Puts info as the subject of a compact HMAC-signed JWT that expires OPTIONS_TIMEOUT after
	 * now, rebuilding the key from FIDO_CHALLENGE_SECRET on each call. validateClientData later
	 * parses the same token, where a bad signature or a passed expiry fails the check.
	 */
	private static String createChallenge(String info) {
		
		SecretKey key = Keys.hmacShaKeyFor(Base64.getDecoder().decode(FIDO_CHALLENGE_SECRET));
		return Jwts.builder().setSubject(info).setExpiration(new Date(Instant.now().toEpochMilli() + OPTIONS_TIMEOUT)).signWith(key).compact();
	}
	
	/**
	 * Turns stored key records into WebAuthn credential descriptors of type public-key, taking id
	 * from credential_id first and from id otherwise. A record with neither yields a descriptor
	 * with only type, and an empty input gives an empty array. Because the output itself carries
	 * id, feeding it back in returns the same descriptors, which createAssertionOptions relies on.
	 */
	private static JSONArray checkCredentials(JSONArray keyList) {
		JSONArray _array =  new JSONArray();
	
		if(keyList.length() != 0) {
			for(int i = 0; i < keyList.length(); i++) {
				JSONObject cred = keyList.getJSONObject(i);
				JSONObject para = new JSONObject();
				para.put("type", "public-key");
				
				if(cred.has("credential_id"))
					para.put("id", cred.getString("credential_id"));
				else if(cred.has("id")) {
					para.put("id", cred.getString("id"));
				}
				_array.put(para);
			}
		}
		
		return _array;
	}
	
	/**
	 * Parses the clientData origin as a URL and returns its host after two checks: the host must
	 * appear exactly in rpOrigins, and the scheme must be https. Ports and paths are ignored, so
	 * an https origin on any port passes when its host is listed. Malformed input and failed
	 * checks both throw.
	 */
	private static String checkClientDataOrigin(String inputOrigin, ArrayList<String> rpOrigins) {
	    URL origin = null;
	    try {
	      origin = new URL(inputOrigin);
	    } catch (Exception e) {
	      throw new RuntimeException("error_clientData_invalid_origin");
	    }

	    
	    if (rpOrigins.indexOf(origin.getHost()) < 0) {
	    	throw new RuntimeException("error_clientData_invalid_origin");
	    }
	    
	    // Only the host localhost is allowed a scheme other than https.
	    if (!origin.getHost().equals("localhost") && !origin.getProtocol().equals("https")) {
	    	throw new RuntimeException("error_clientData_invalid_origin_protocol");
	    }
	    
	    return origin.getHost();
	}

	
  /**
   * Deserializes assertion JSON into the library's typed credential with Jackson; the
   * TypeReference keeps the generic response and extension types. Malformed input surfaces as
   * IOException.
   */
  private static PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> parseAssertionResponseJson(
     String json) throws IOException {
  	
  	return JacksonCodecs.json().<PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs>>readValue(
         json, new TypeReference<PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs>>() {});
  }
  

	/**
	 * Checks clientData for one ceremony and returns where it came from: the origin host for web
	 * callers and Android browsers, or the label Android for an allowed app. The order is type
	 * first, then origin by one of three paths, then the signature and expiry of the challenge
	 * token. Every challenge failure, whatever its cause, is reported as invalid_challenge.
	 */
	private static String validateClientData(JSONObject clientData, String challengeInfo, String type, ArrayList<String> rpOrigins,  JSONObject rpAllowPackages) {
	    
		String serviceOrigin = "Unknown";
		
	    // type must equal the value the caller passes: webauthn.create for registration and
	    // webauthn.get for sign-in.
	    if (!clientData.getString("type").equals(type)) {
	    	throw new RuntimeException("error_clientData_invalid_type");
	    }
	    
	    // The presence of androidPackageName splits the origin check. Absent means a web origin;
	    // present means an Android caller, which is either a listed browser app or a package
	    // registered for this relying party.
	    if(clientData.has("androidPackageName")) {
	    	
	    	// A JSON null is held as JSONObject.NULL, not a String, so this test already rejects
	    	// it.
	    	boolean isTypeString = clientData.get("androidPackageName") instanceof String;
	    	
	    	if(!isTypeString) {
	    		throw new RuntimeException("error_clientData_invalid_androidPackageName");
	    	}
	    	
	    	if(clientData.get("androidPackageName") == null) {
	    		throw new RuntimeException("error_clientData_invalid_androidPackageName");
	    	}
	    	
	    	// The app names accepted for this relying party are the keys of rpAllowPackages; each
	    	// key maps to an array of certificate fingerprints.
	    	List<String> list = new ArrayList<>();
	    	rpAllowPackages.keys().forEachRemaining(list::add);
	    	
	    	// These browser package names report an ordinary web origin, so they go through the
	    	// same host and scheme check as the web path.
	    	if(clientData.getString("androidPackageName").equals("com.android.chrome") || 
	    			clientData.getString("androidPackageName").equals("com.microsoft.emmx") || 
	    			clientData.getString("androidPackageName").equals("org.mozilla.firefox") || 
	    			clientData.getString("androidPackageName").equals("com.opera.browser") || 
	    			clientData.getString("androidPackageName").equals("com.sec.android.app.sbrowser") || 
	    			clientData.getString("androidPackageName").equals("com.UCMobile.intl") ||
	    			clientData.getString("androidPackageName").equals("com.brave.browser")) {
	    		serviceOrigin = checkClientDataOrigin(clientData.getString("origin"), rpOrigins);
	    		
	    	} else if(list.indexOf(clientData.getString("androidPackageName")) > -1) {
	    		
	    		// An allowed app has no web host, so the fixed label Android is what gets
	    		// returned.
	    		serviceOrigin = "Android";
	    		
	    		if(!clientData.getString("origin").startsWith(ANDROID_KEY_ORIGIN_PREFIX)) {
	    			throw new RuntimeException("error_clientData_not_allowed_APK");
	    		}
	    		
	    		// Fingerprints are stored as colon-separated hex and rewritten to the base64url
	    		// form found in the origin. For example, AB:CD:EF becomes ABCDEF, then the bytes
	    		// 0xAB 0xCD 0xEF, then q83v. The URL encoder keeps padding, so a 32-byte
	    		// fingerprint yields 44 characters ending in one '='.
	    		List<String> apkFingerprints = rpAllowPackages.getJSONArray(clientData.getString("androidPackageName")).toList().stream().map(Object::toString).collect(Collectors.toList());
	    		List<String> hashKeys = new ArrayList<>();
	    		
	    		for(int idx=0; idx< apkFingerprints.size(); idx++) {
	    			String fingerprints = apkFingerprints.get(idx);
	    			String encodedFP = Base64.getUrlEncoder().encodeToString(HexFormat.of().parseHex(String.join("", fingerprints.split(":"))));
	    			hashKeys.add(tools.escape(encodedFP));
	    		}
	    		
	    		// The text after the prefix must equal one converted fingerprint exactly; any
	    		// other app signature is refused.
	    		String assetHashKey = clientData.getString("origin").substring(ANDROID_KEY_ORIGIN_PREFIX.length());
	    		if(hashKeys.indexOf(assetHashKey) < 0) {
	    			throw new RuntimeException("error_clientData_not_allowed_APK");
	    		}	    				
	    	} else {
	    		// A package that is neither a listed browser nor registered for this relying party
	    		// is refused outright.
	    		throw new RuntimeException("error_clientData_not_allowed_APK");
	    	}
	    	
	    }else {
	    	 serviceOrigin = checkClientDataOrigin(clientData.getString("origin"), rpOrigins);
	    }
	    
	    // clientData.challenge is the base64url text sent in the options, so decoding it once
	    // gives back the compact JWT built by createChallenge. parseClaimsJws checks its HMAC
	    // signature and expiry with the same secret. Decode errors, a wrong key, an altered token
	    // or one older than OPTIONS_TIMEOUT all land in the catch below.
	    try {
	    	SecretKey key = Keys.hmacShaKeyFor(Base64.getDecoder().decode(FIDO_CHALLENGE_SECRET));
	    	
	    	String data = null;
	    	String token = null;

	    	data = clientData.getString("challenge");
	    	token = new String(Base64.getUrlDecoder().decode(data));
	    	
	    	Claims claims = Jwts.parserBuilder()
	    			.setSigningKey(key)
	    			.build()
	    			.parseClaimsJws(token).getBody();
	    	
	    	
			if(claims != null) {
				String info = "";
				if(claims.containsKey("subject")) {
					info = claims.get("subject",String.class);
				}
				
				claims.getSubject();
			}
	    } catch(Exception e) {
	    	throw new RuntimeException("error_clientData_invalid_challenge");
	    }
	    
	    	
	    return serviceOrigin;
	  }
	
  /**
   * Builds WebAuthn creation options for _user on relying party _rp, stores a copy as the pending
   * registration keyed by the challenge, and returns the options for the client. The authenticator
   * selection starts from fixed defaults and is then overridden from clientParams unless the
   * relying party accepts only its own keys. handleAttestationResult later finds the stored copy
   * through the challenge in clientData and enforces its userVerification and attachment.
   */
  public static JSONObject createAttestationOptions(JSONObject _rp, Document _user, JSONObject clientParams, JSONArray registerKeys, String apiVersion) throws NoSuchAlgorithmException, InvalidAppIdException, CertificateException {
  	
  	WebAuthnServer server = WebAuthnServer.getInstance();
  	
  	// The hash input is the user id, an underscore, the rp origin, then 40 random hex characters.
  	// For user u1 at origin o it is SHA-256 of u1_o followed by the hex, so the value differs on
  	// every call even for the same user.
  	String data = _user.getString("id") + "_" + _rp.getString("origin");
    byte[] _data = data.getBytes(StandardCharsets.UTF_8);

    byte[] _randomR = createChallengeSeed(null).getBytes(StandardCharsets.UTF_8);

    byte[] concat = Bytes.concat(_data, _randomR);

    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(concat);

    // challengeInfo is the standard base64 of the 32-byte digest, passed through tools.escape. It
    // becomes the JWT subject and the stored info field.
    String challengeInfo = tools.escape(Base64.getEncoder().encodeToString(md.digest()));
    
    // convert to Base64Url and remove '=' at last.
    String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(createChallenge(challengeInfo).getBytes(StandardCharsets.UTF_8));

    // displayName comes from the client when given; otherwise it is the part of the user name
    // before the first '@', so a name a@b shows as a.
    String displayName = "";
    if(clientParams.getJSONObject("user").has("displayName")) {
    	displayName = clientParams.getJSONObject("user").getString("displayName");
    } else {
    	String[] names = _user.getString("name").split("@");
    	displayName = names[0];
    }
    
    String serial = "";
    String pin = "";
    
    // serial and pin are kept only when sent as strings; anything else leaves them empty. Both
    // travel in the stored options to handleAttestationResult, which uses serial to find an
    // existing key record.
    if(clientParams.has("serial") && clientParams.get("serial") instanceof String) {
    	serial = clientParams.getString("serial");
    }
    
    if(clientParams.has("pin") && clientParams.get("pin") instanceof String) {
    	pin = clientParams.getString("pin");
    }
    
    JSONObject attestationCreationOptions = new JSONObject();

    JSONObject rp = new JSONObject();
    rp.put("id", _rp.getString("origin"));
    rp.put("name", _rp.getString("name"));

    JSONObject user = new JSONObject();
    user.put("id", _user.getString("id"));
    user.put("displayName", displayName);
    user.put("name", _user.getString("name"));
  
    // Offered algorithms by COSE id are RS1, RS256 and ES256; handleAssertionResult also accepts
    // EdDSA keys when it verifies signatures.
    JSONArray pubKeyCredParams = new JSONArray();
    pubKeyCredParams.put(new JSONObject().put("type", "public-key").put("alg", COSEAlgorithmIdentifier.RS1.getId()));
    pubKeyCredParams.put(new JSONObject().put("type", "public-key").put("alg", COSEAlgorithmIdentifier.RS256.getId()));
    pubKeyCredParams.put(new JSONObject().put("type", "public-key").put("alg", COSEAlgorithmIdentifier.ES256.getId()));
    
    attestationCreationOptions.put("rp", rp);
    attestationCreationOptions.put("user", user);

    attestationCreationOptions.put("challenge", challenge);
    attestationCreationOptions.put("pubKeyCredParams", pubKeyCredParams);
    
    attestationCreationOptions.put("timeout", OPTIONS_TIMEOUT);
    // Keys already registered become excludeCredentials, so an authenticator that holds one of
    // them declines to register again.
    attestationCreationOptions.put("excludeCredentials", checkCredentials(registerKeys));
    attestationCreationOptions.put("extensions", new JSONObject());
    
    // the fixed selection of the other versions, with the residentKey of v2_1
    attestationCreationOptions.put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "cross-platform")
    		.put("requireResidentKey", true).put("userVerification", "required").put("residentKey", "required"));
    
    // attestation starts as none, matching the v2_1 defaults; other API versions switch it to
    // direct below.
    attestationCreationOptions.put("attestation", "none");
    
    // Versions other than v2_1 replace the selection with one that has no residentKey member and
    // ask for direct attestation. The residentKey handling further down runs only for v2_1, so the
    // two stay consistent.
    if(!apiVersion.equals("v2_1")) {
	      JSONObject authenticatorSelection = new JSONObject();
	  	  authenticatorSelection.put("authenticatorAttachment", "cross-platform");
	  	  authenticatorSelection.put("requireResidentKey", true);
	  	  authenticatorSelection.put("userVerification", "required");  
	  	  
	  	if(attestationCreationOptions.has("authenticatorSelection")) {
	  	  	attestationCreationOptions.remove("authenticatorSelection");
	  	  	attestationCreationOptions.put("authenticatorSelection", authenticatorSelection);
	  	 }
	  
	  	attestationCreationOptions.put("attestation", "direct");
    }
    
    // Unless the relying party accepts only its own keys, clientParams may override attachment,
    // the resident-key requirement, user verification and attestation. This path needs
    // clientParams.authenticatorSelection and each field read through a getter, since org.json
    // getters throw JSONException when a key is missing.
    if(_rp.getInt("allowedKey") != AuthFiRestResource.metadataService.FIDO2_ONLY_ATKEY_ALLOWED.getId()) {
	    
	    // Only the two known attachment values are copied; anything else keeps cross-platform.
	    switch ( clientParams.getJSONObject("authenticatorSelection").getString("authenticatorAttachment")) {
	    	case "cross-platform":
	    	case "platform":
		    	{
		    		// selection is the nested object held by the options, so editing it changes
		    		// the options directly; the remove and put that follow leave the same object
		    		// in place.
		    		JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
		    		selection.remove("authenticatorAttachment");
		    		selection.put("authenticatorAttachment", clientParams.getJSONObject("authenticatorSelection").getString("authenticatorAttachment"));
	    		
			    	attestationCreationOptions.remove("authenticatorSelection");
			    	attestationCreationOptions.put("authenticatorSelection", selection);
		    	}
		    	break;
		  default:
		    break;
		}
	    
	   // Only a real boolean overrides requireResidentKey; a string such as "true" is ignored and
	   // the default stays.
	   if(clientParams.getJSONObject("authenticatorSelection").get("requireResidentKey") instanceof Boolean) {
	    	JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
	    	selection.remove("requireResidentKey");
	    	selection.put("requireResidentKey", clientParams.getJSONObject("authenticatorSelection").getBoolean("requireResidentKey"));
	    	
	    	attestationCreationOptions.remove("authenticatorSelection");
	    	attestationCreationOptions.put("authenticatorSelection", selection);
	    }
	    
	     // A known userVerification value is copied as given.
	     switch (clientParams.getJSONObject("authenticatorSelection").getString("userVerification")) {
	    	case "required":
	    	case "preferred":
	    	case "discouraged":
		    	{
		    		JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
		    		selection.remove("userVerification");
		    		selection.put("userVerification", clientParams.getJSONObject("authenticatorSelection").getString("userVerification"));
		    		
			    	attestationCreationOptions.remove("authenticatorSelection");
			    	attestationCreationOptions.put("authenticatorSelection", selection);
		    	}
		    	break;
		  default:
		  {
			  	// An unknown userVerification value lowers the requirement to preferred only for
			  	// the listed allowedKey settings; for any other setting the default of required
			  	// stays.
			  	var changeRange = new ArrayList<Integer>();
			  	changeRange.add(AuthFiRestResource.metadataService.FIDO2_ATKEY_AND_MOBILE_ALLOWED.getId());
			    changeRange.add(AuthFiRestResource.metadataService.FIDO2_CERTIFICATED_KEYS_ALLOWED.getId());
			    changeRange.add(AuthFiRestResource.metadataService.FIDO2_CERTIFICATED_KEYS_AND_MOBILE_ALLOWED.getId());
			    changeRange.add(AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_ALLOWED.getId());
			    changeRange.add(AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED.getId());
			  
		  	  if(changeRange.contains(_rp.getInt("allowedKey"))) {
			  		JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
					selection.remove("userVerification");
			  		selection.put("userVerification", "preferred");
			  		
			  	    attestationCreationOptions.remove("authenticatorSelection");
			  	    attestationCreationOptions.put("authenticatorSelection", selection);
			  	 }
		  	 
		  }
		    break;
		}
	    
	    // Only none, indirect and direct are copied; any other value keeps the version default.
	    switch (clientParams.getString("attestation")) {
    	case "none":
    	case "indirect":
    	case "direct":
	    	{
	    		attestationCreationOptions.remove("attestation");
	    		attestationCreationOptions.put("attestation", clientParams.getString("attestation"));
	    		
	    	}
	    	break;
	  default:
	    break;
	}
    
		    // residentKey handling runs only for v2_1, because only that version's selection holds
		    // a residentKey member.
		    if(apiVersion.equals("v2_1")) {
		    	 switch (clientParams.getJSONObject("authenticatorSelection").getString("residentKey")) {
		    	   case "required":
		    	   case "preferred":
			    	{
			    		JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
			    		selection.remove("residentKey");
			    		selection.put("residentKey", clientParams.getJSONObject("authenticatorSelection").getString("residentKey"));
			    		
				    	attestationCreationOptions.remove("authenticatorSelection");
				    	attestationCreationOptions.put("authenticatorSelection", selection);
			    	}
				    	break;
				   case "discouraged":
				   {
					  // discouraged also forces requireResidentKey to false, so the two members do
					  // not contradict each other.
					  if(attestationCreationOptions.getJSONObject("authenticatorSelection").getBoolean("requireResidentKey")) {
					   attestationCreationOptions.getJSONObject("authenticatorSelection").remove("requireResidentKey");
					   attestationCreationOptions.getJSONObject("authenticatorSelection").put("requireResidentKey", false);
				   }
				    
			    	  JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
			    	  selection.remove("residentKey");
			    	  selection.put("residentKey", clientParams.getJSONObject("authenticatorSelection").getString("residentKey"));
		    		
			    	  attestationCreationOptions.remove("authenticatorSelection");
			    	  attestationCreationOptions.put("authenticatorSelection", selection);
				   }
					break;
				  default:
				  {
					  	// An unknown residentKey value falls back to preferred for the listed
					  	// allowedKey settings; otherwise the default of required stays.
					  	var changeRange = new ArrayList<Integer>();
					  	changeRange.add(AuthFiRestResource.metadataService.FIDO2_ATKEY_AND_MOBILE_ALLOWED.getId());
					    changeRange.add(AuthFiRestResource.metadataService.FIDO2_CERTIFICATED_KEYS_ALLOWED.getId());
					    changeRange.add(AuthFiRestResource.metadataService.FIDO2_CERTIFICATED_KEYS_AND_MOBILE_ALLOWED.getId());
					    changeRange.add(AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_ALLOWED.getId());
					    changeRange.add(AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED.getId());
					  
				  	  if(changeRange.contains(_rp.getInt("allowedKey"))) {
					  		JSONObject selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
							selection.remove("residentKey");
					  		selection.put("residentKey", "preferred");
					  		
					  	    attestationCreationOptions.remove("authenticatorSelection");
					  	    attestationCreationOptions.put("authenticatorSelection", selection);
					  	 }
				  	 
				  }
				      break;
				}
		    }
    }
        
    //Create options
    
    JSONObject newRegisterOptions = new JSONObject();
    // The stored copy holds the challenge as token, the user, the rp, the final selection, the
    // attestation, challengeInfo, the expiry in epoch milliseconds, the creation date, serial and
    // pin. handleAttestationResult reads these fields by name.
    user = new JSONObject();
    rp = new JSONObject();
    JSONObject authenticatorSelection = new JSONObject();
    
    newRegisterOptions.put("token", challenge);
    user.put("id", _user.getString("id"));
    user.put("name", _user.getString("name"));
    newRegisterOptions.put("user", user);
    rp.put("id", _rp.getString("origin"));
    rp.put("name", _rp.getString("name"));
    newRegisterOptions.put("rp", rp);
    
    JSONObject _selection = attestationCreationOptions.getJSONObject("authenticatorSelection");
    // The selection is read back from the final options, so the stored copy carries every override
    // applied above.
    authenticatorSelection.put("authenticatorAttachment", _selection.getString("authenticatorAttachment"));
    
    if(apiVersion.equals("v2_1")) {
      // Only v2_1 selections contain residentKey; reading it for another version would throw.
      authenticatorSelection.put("residentKey", _selection.getString("residentKey"));
    }
    
    authenticatorSelection.put("requireResidentKey", _selection.getBoolean("requireResidentKey"));
    authenticatorSelection.put("userVerification", _selection.getString("userVerification"));      
    newRegisterOptions.put("authenticatorSelection", authenticatorSelection);
    newRegisterOptions.put("attestation", attestationCreationOptions.getString("attestation"));
    newRegisterOptions.put("info", challengeInfo);
    // expires is an absolute epoch-millisecond time, compared against the clock when the result
    // arrives.
    newRegisterOptions.put("expires", Instant.now().toEpochMilli() + OPTIONS_TIMEOUT);
    newRegisterOptions.put("createAt", new Date());
    newRegisterOptions.put("serial", serial);
    newRegisterOptions.put("pin", pin);
    
    // The JSON text is parsed into a BSON Document for the reactive driver, and await blocks this
    // thread until the insert finishes.
    Document toCreate = Document.parse(newRegisterOptions.toString());

    SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber1 = new SubScriberHelpers.OperationSubscriber<>();
    server.mongoStorage.registeroptions.insertOne(toCreate).subscribe(subscriber1);
    subscriber1.await();
    
    // The client receives the options without serial, pin, info or expiry; those stay on the
    // server side.
    return attestationCreationOptions;
  }
  
  /**
   * Verifies a registration response against the pending options found through its challenge, then
   * stores or updates the credential and deletes those options so the challenge works once. The
   * steps run in order: shape checks, duplicate credential id, clientData decode, challenge lookup
   * and expiry, rp match, origin and token through validateClientData, rpId hash,
   * user-verification flags, attestation signature, serial ownership rules, AAGUID allowlist, then
   * the write. It returns serviceUrl and a fidoResult holding uid and key_info.
   */
  public static JSONObject handleAttestationResult(JSONObject rp, JSONObject attestationParams) throws IOException, InvalidAppIdException, CertificateException {
	  
	  WebAuthnServer server = WebAuthnServer.getInstance();
	  
    
    if (!attestationParams.has("id")){
    	throw new RuntimeException("error_attestation_id_missing");
    }
	    
    if (!attestationParams.has("rawId")){
    	throw new RuntimeException("error_attestation_rawId_missing");
    }
    
    // rawId must be a base64url string; it becomes the credential id that is stored and later
    // matched during sign-in.
    if (!(attestationParams.get("rawId") instanceof String)) {
    	throw new RuntimeException("error_attestation_invalid_rawId_type");
    }
    
    try {
  	  String rawId = attestationParams.getString("rawId");
  	  Base64.getUrlDecoder().decode(rawId);
    } catch (Exception e) {
    	throw new RuntimeException("error_attestation_invalid_rawId_type");
    }
    
    // Check for id is already registered
    
    Document filter = new Document();
    // Any stored credential with the same rawId stops registration, whichever relying party it
    // belongs to.
    filter.append("id", attestationParams.getString("rawId"));
    
    SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
    server.mongoStorage.credentials.find(filter).subscribe(subscriber);
    subscriber.await();
    
    if (subscriber.get() != null && subscriber.get().size() != 0) {
  	  Document getCredential = subscriber.get().stream().findFirst().get();
  	  if(getCredential != null && !getCredential.isEmpty()) {
  		  throw new RuntimeException("error_credential_id_already_exist");
  	  }
    }
    
    if(!attestationParams.toMap().containsKey("type")) {
  	  throw new RuntimeException("type is missing");
    }
    
    if(attestationParams.optString("type", "-1").equals("-1")) {
  	  throw new RuntimeException("type is not string");
    }
    
    // type must be exactly public-key.
    if(!(attestationParams.getString("type").equals("public-key"))) {
  	  throw new RuntimeException("type content is not \"public-key\"");
    }

    // response must carry both clientDataJSON and attestationObject before any decoding starts.
    if(!attestationParams.toMap().containsKey("response")) {
  	  throw new RuntimeException("error_attestation_response_missing");
    }

    if(!attestationParams.getJSONObject("response").toMap().containsKey("clientDataJSON")) {
  	  throw new RuntimeException("error_attestation_clientDataJSON_missing");
    }

    if(!attestationParams.getJSONObject("response").toMap().containsKey("attestationObject")) {
  	  throw new RuntimeException("error_attestation_attestationObject_missing");
    }
    
    
    // C holds the decoded clientData JSON and is replaced once decoding succeeds.
    JSONObject C = new JSONObject();
    JSONObject result = new JSONObject();
    
	  // clientDataJSON arrives base64url-encoded; bad base64 and bad JSON both map to
	  // invalid_clientDataJSON.
	  try {
	     	String data = attestationParams.getJSONObject("response").getString("clientDataJSON");
	     	String _decode = new String(Base64.getUrlDecoder().decode(data));
	     	C = new JSONObject(_decode);
    } catch (Exception e) {
   	   throw new RuntimeException("error_attestation_invalid_clientDataJSON");
    }
    
    // Check for valid challenge
    
    Bson filter_challenge = Filters.eq("token", tools.escape(C.getString("challenge")));
    
    // The pending registration options are looked up by the clientData challenge passed through
    // tools.escape. No match ends in challenge_expired, the same as a match past its expiry.
    SubScriberHelpers.PrintDocumentSubscriber subscriber11 = new SubScriberHelpers.PrintDocumentSubscriber();
    server.mongoStorage.registeroptions.find(filter_challenge).subscribe(subscriber11);
    subscriber11.await();
   
    if (subscriber11.get() != null && subscriber11.get().size() != 0) {
  	  Document sessionOptions = subscriber11.get().stream().findFirst().get();
  	  
  	  // expires is read as a Number, so either int or long storage works; a time past it counts
  	  // the same as no match.
  	  if(sessionOptions != null &&  Instant.now().toEpochMilli() <= (((Number)sessionOptions.get("expires", Number.class)).longValue())) {
    	  Document options = (Document)sessionOptions.get("rp");
    	  // The stored rp must match the current one by both origin and name, so a challenge
    	  // issued for one relying party cannot complete registration on another.
    	  if(options.getString("id").equals(rp.getString("origin")) && options.getString("name").equals(rp.getString("name"))) {  
    	  } else {
    		  throw new  RuntimeException("error_attestation_invalid_challenge");
    	  }  
    	  
    	  String serial = "";
    	  String pin = "";
    	  // serial and pin come from the stored options, not from this request.
    	  if(sessionOptions.containsKey("serial")) {
    		  serial = sessionOptions.getString("serial");
         }
         
         if(sessionOptions.containsKey("pin")) {
        	 pin = sessionOptions.getString("pin");
         }
         
         SubScriberHelpers.PrintDocumentSubscriber subscriber21 = new SubScriberHelpers.PrintDocumentSubscriber();
         // Allowed origins are the rp's subdomainName entries plus its own origin;
         // validateClientData compares the clientData host against this list.
         server.mongoStorage.rpalloworigins.find(new Document("rpId", rp.get("_id").toString())).subscribe(subscriber21);
         subscriber21.await();
         
         List<Document> rpOriginList = new ArrayList<>();
         if (subscriber21.get() != null && subscriber21.get().size() != 0) {
         	rpOriginList = subscriber21.get();
         }
         
         List<String> _validateAllowOrigins = rpOriginList.stream().map(originData -> originData.getString("subdomainName")).toList(); 
         ArrayList<String> validateAllowOrigins = new ArrayList<String>(_validateAllowOrigins);
         validateAllowOrigins.add(rp.getString("origin"));
         
         // Type webauthn.create is required here; serviceUrl is the origin label returned to the
         // caller.
         String serviceUrl = validateClientData(C, sessionOptions.getString("info"), "webauthn.create", validateAllowOrigins, rp.getJSONObject("allowedPackageNames"));
         
         
               
    	  try {
    		  MessageDigest md = MessageDigest.getInstance("SHA-256");
    		  
    		  // The attestation signature covers a SHA-256 hash of the raw clientDataJSON bytes,
    		  // so the hash is taken over the decoded bytes exactly as sent.
    		  md.update(Base64.getUrlDecoder().decode(attestationParams.getJSONObject("response").getString("clientDataJSON")));
    		  byte[] clientDataHash = md.digest();
    		  
    		  // attestationObject is unescaped and then decoded as standard base64, unlike
    		  // clientDataJSON, which uses the URL alphabet.
    		  String _rawData = tools.unescape(attestationParams.getJSONObject("response").getString("attestationObject"));
    		  
    		  byte[] attestationObjectRawData = Base64.getDecoder().decode(_rawData); 
    		  // The CBOR is decoded and re-encoded before the typed parse; a decoding failure is
    		  // reported by the CBORException catch at the end.
    		  CBORObject attestationCBOR = CBORObject.DecodeFromBytes(attestationObjectRawData);
    		  byte[] attestationByteArray = attestationCBOR.EncodeToBytes();
    		  JSONObject _attestatonObject = new JSONObject(attestationCBOR.toString());
    		  
    		  AttestationObject attestationObject = new AttestationObject(new ByteArray(attestationByteArray));
    		  AuthenticatorData authenticatorData = attestationObject.getAuthenticatorData();
    		  
    		  if (authenticatorData == null) {
    	    	throw new RuntimeException("error_attestation_credentialData_missing");
    	      }  

    	      Optional<AttestedCredentialData> attestedCredentialData = authenticatorData.getAttestedCredentialData();
    	      
    	      
    	      // Check for RP ID

    	      String expectedRpId = rp.getString("origin"); 
    	      // The rpIdHash in the authenticator data must equal SHA-256 of the rp origin string,
    	      // the same value sent as rp.id in the options. reset clears the digest left over
    	      // from hashing clientData.
    	      md.reset();
    	      md.update(expectedRpId.getBytes(StandardCharsets.UTF_8));
    	      ByteArray expectedRpIdHash = new ByteArray(md.digest());
    	      if (!authenticatorData.getRpIdHash().equals(expectedRpIdHash)) {
    	    	  throw new RuntimeException("error_attestation_authenticatorData_RPID_hash_not_match");
    	      }
    	      
    	      
    	      // The stored selection decides which flags are required and which attachment is
    	      // recorded on the credential.
    	      Document authenticatorSelection = (Document)sessionOptions.get("authenticatorSelection");
    	      Document user1 = (Document)sessionOptions.get("user");
    	      
    	      
    	      // Check User presence and/or verified
    	      
    	      switch(authenticatorSelection.getString("userVerification")) {
    	        // undefined, discouraged and preferred need at least one of user presence or user
    	        // verification; required needs user verification; any other stored value is
    	        // rejected.
    	        case "undefined":
    	        case "discouraged":
    	        case "preferred":
    	          if (!authenticatorData.getFlags().UP && !authenticatorData.getFlags().UV) {
    	            throw new RuntimeException("error_attestation_UP_and_UV_not_set");
    	          }
    	          break;
    	        case "required":
    	       	  if (!authenticatorData.getFlags().UV) {
    	            throw new RuntimeException("error_attestation_UV_not_set");
    	          }
    	          break;
    	        default:
    	          throw new RuntimeException("error_attestation_invalid_userVerification");
    	      }
    	      
    	      
    	      // Verify attestation statement
    	      
    		  boolean toCheckAAGUID = true;
    	      // The verifier is chosen by attestation format, and the fido-u2f and none formats
    	      // also turn off the AAGUID allowlist check below.
    	      AttestationStatementVerifier v = null;
    	      
    	      switch(attestationObject.getFormat()) {
    	     	case "fido-u2f":
    	  		toCheckAAGUID = false;
    	  		v = new FidoU2fAttestationStatementVerifier();
    	  		break;
    	  	case "none":
    	  		toCheckAAGUID = false;
    	  		v = new NoneAttestationStatementVerifier();
    	  		break;
    	  	case "packed":
    	  		v = new PackedAttestationStatementVerifier();
    	  		break;
    	  	case "android-safetynet":
    	  		v = new AndroidSafetynetAttestationStatementVerifier();
    	  		break;
    	  	case "apple":
    	  		v = new AppleAttestationStatementVerifier();
    	  		break;
    	      }
    	      
    	      if(v!=null) {
    	    	  // verifyAttestationSignature checks the statement against the attestation object
    	    	  // and the clientData hash; how each format verifies is up to its verifier.
    	    	  v.verifyAttestationSignature(attestationObject, new ByteArray(clientDataHash));
    	      }
    	      
    	      long currentTime = Instant.now().toEpochMilli();

    	      // bCreateNew chooses between inserting a new credential and overwriting the record
    	      // already bound to this serial for this rp. With no record, an unknown serial throws
    	      // and a known one inserts. An active record with a pin is updated. An active record
    	      // without a pin throws when the existing owner and the registering user share an
    	      // authority, inserts when the authorities differ, and is updated when the uid or
    	      // either authority is missing. An Inactive or status-less record is updated.
    	      boolean bCreateNew = false;
    	      // Check If credential is already exist.
    	      
    	      Document credential_by_sn_and_rpId = securityKey.getRpUserKeyBySn(rp.get("_id").toString(), serial);
    	      
    	      if(credential_by_sn_and_rpId == null || credential_by_sn_and_rpId.isEmpty()) {
    	    	  
    	  		// The serial is matched upper-cased against the list of known key serials, so
    	  		// serial abc12 must appear there as ABC12.
    	  		List<String> AllSn = securityKey.getAllKeySn();
    	  		if(!AllSn.contains(serial.toUpperCase())) {
    	  		  throw new RuntimeException("error_not_find_key");
    	  		}
    	  		else {
    	  			bCreateNew = true;
    	  		}
    	      } else {
    	    	  
    	    	  if(credential_by_sn_and_rpId.containsKey("status") && !credential_by_sn_and_rpId.get("status").equals("Inactive")) {
    	        	  if(!Strings.isNullOrEmpty(pin)) {
    	        		  bCreateNew = false;
    	        	   } else {
    	        		    
    	        		   if(credential_by_sn_and_rpId.containsKey("uid")) {
    	        			   Document user_with_rpId = user.getRpUserInfoById(rp.get("_id").toString(), credential_by_sn_and_rpId.getString("uid"), null);
    	        			   if(user_with_rpId.containsKey("authority")) {
    	        				   int authority_user_with_rpId = user_with_rpId.get("authority", Number.class).intValue();
    	        				   
    	        				   String  user_id = user1.getString("id");

    	        				   Document user_register = user.getRpUserInfoById(rp.get("_id").toString(), user_id, null); 
    	        				   
    	        				   if(user_register.containsKey("authority")) {
    	        					   int authority_register = user_register.get("authority", Number.class).intValue();
    	        					   
    	        					   // The same authority for the existing owner and the new
    	        					   // user counts as a duplicate serial; a different authority
    	        					   // lets a second record exist for that serial.
    	        					   if(authority_user_with_rpId == authority_register) {
    	        						   throw new  RuntimeException("error_key_sn_duplicate");
    	        					   } else {
    	        						   bCreateNew = true;
    	        					   }
    	        				   }
    	        			   }
    	        		   }
    	        	   }
    	          }
    	          else {
    	        	  bCreateNew = false;
    	          }
    	      }
    	      
    		  // credential is the full record written by insert or by $set on update;
    		  // handleAssertionResult reads back id, uid, rpId, publicKey, signCount, status and
    		  // the time fields, among others.
    		  Document credential = new Document();
    	      // Optional.get throws NoSuchElementException when the authenticator data holds no
    	      // attested credential data.
    	      ByteArray publicKeyCose = attestedCredentialData.get().getCredentialPublicKey();
    	      CBORObject publicKeyCbor = CBORObject.DecodeFromBytes(publicKeyCose.getBytes());
    		  JSONObject publickeyJson = new JSONObject(publicKeyCbor.toString());
    		  
    		  credential.append("id", attestationParams.getString("rawId"));
    		  credential.append("uid", user1.getString("id"));
    		  credential.append("rpId", rp.get("_id").toString());
    		  credential.append("type", authenticatorSelection.getString("authenticatorAttachment"));
    		  credential.append("name", serial);
    		  credential.append("pin", pin);
    		  // residentKey records the boolean requireResidentKey from the stored selection, not
    		  // the v2_1 residentKey string.
    		  credential.append("residentKey", authenticatorSelection.getBoolean("requireResidentKey"));
    		  // publicKey keeps the COSE key bytes in standard base64; handleAssertionResult
    		  // decodes them back to COSE to rebuild the key.
    		  credential.append("publicKey", Base64.getEncoder().encodeToString(publicKeyCose.getBytes()));
    		  credential.append("email", user1.getString("name"));
    		  
    		  String aaguid_plain = attestedCredentialData.get().getAaguid().getHex();
    		  // The AAGUID hex is grouped 8-4-4-4-12 by the regex, normalized through UUID and
    		  // upper-cased, so 0123456789abcdef0123456789abcdef becomes
    		  // 01234567-89AB-CDEF-0123-456789ABCDEF.
    		  String aaguid = UUID.fromString(aaguid_plain.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5")).toString().toUpperCase();
    		  
    		  // Check if AAGUID is valid one
    		  
    		  Bson filter_id = Filters.eq("_id", new ObjectId(rp.get("_id").toString()));
    		  
    		  // The rp record is reloaded by _id with the newest updateTime first; a missing
    		  // record stops registration.
    		  SubScriberHelpers.PrintDocumentSubscriber subscriber31 = new SubScriberHelpers.PrintDocumentSubscriber();
    		  server.mongoStorage.relyingparty.find(filter_id).sort(Sorts.descending("updateTime")).subscribe(subscriber31);
    		  subscriber31.await();
    		  
    		  if(subscriber31.get() == null || subscriber31.get().size() == 0) {
    			  throw new RuntimeException("error_not_find_rp");
    		  }
        
    		  Document find_rp = subscriber31.get().stream().findFirst().get();
    		  
    		  // An active rp whose allowedKey is the default setting accepts any AAGUID.
    		  // Otherwise, formats other than fido-u2f and none must have an AAGUID on the
    		  // accepted list.
    		  if(find_rp != null) {
    			  int state =  find_rp.get("state", Number.class).intValue();
    			  if(state == AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId()) {
    				  int allowedKey =  find_rp.get("allowedKey", Number.class).intValue();
    				  if(allowedKey == DEFAULT_ALLOWED_KEY_TYPE) {
    					  toCheckAAGUID = false;
    				  }
    			  }
    		  }
    		  
    		  if(toCheckAAGUID) {
    			  // The Config lists are compared in lower case, so the upper-cased aaguid is
    			  // lowered first.
    			  if(!Config.getAcceptedAAGUID().contains(aaguid.toLowerCase())) {
	    			  throw new RuntimeException("not accept aaguid");
	    		  } 
    		  }

    		  
    		  // A matching AAGUID adds a key-type label; if both lists match, the second label
    		  // replaces the first, since Document keys are unique.
    		  if(Config.getATKeyProAAGUID().contains(aaguid.toLowerCase())) {
    			  credential.append("ATKeyType", "ATKey.Pro");
    		  }

    		  if(Config.getATKeyNFCAAGUID().contains(aaguid.toLowerCase())) {
    			  credential.append("ATKeyType", "ATKey.Card NFC");
    		  }
    
    		  credential.append("status", "Active");
    		  credential.append("aaguid", aaguid);
    		  credential.append("attestationStatementSummary", attestationObject.getFormat());
    		  // signCount starts at the counter reported during registration; every sign-in with a
    		  // nonzero counter must raise it.
    		  credential.append("signCount", attestationObject.getAuthenticatorData().getSignatureCounter());
    		  credential.append("createTime", currentTime);
    		  credential.append("updateTime", currentTime);

    		  // A false bCreateNew arises only when a record for the serial exists, so
    		  // credential_by_sn_and_rpId is always set on the update path.
    		  if(bCreateNew) {
    	      	  SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber_insert = new SubScriberHelpers.OperationSubscriber<>();
    	          server.mongoStorage.credentials.insertOne(credential).subscribe(subscriber_insert);
    	          subscriber_insert.await();
    		  } else {
    			  // the serial's one record takes the new credential, whether or not it held one before
    			  Bson filter_cid = Filters.eq("_id", credential_by_sn_and_rpId.getObjectId("_id"));
    			  // $set overwrites every field present in credential, including id and publicKey,
    			  // and leaves other fields of the record untouched.
    			  Document update = new Document("$set", credential);
    			  UpdateOptions options1 = new UpdateOptions();
    			  SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_update = new SubScriberHelpers.OperationSubscriber<>();
    			  server.mongoStorage.credentials.updateOne(filter_cid, update, options1).subscribe(subscriber_update);
    			  subscriber_update.await();
    		  }
    		  
    		  // Deleting the pending options by token makes the challenge single-use; a replayed
    		  // response then finds no options and fails as expired.
    		  SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber6 = new SubScriberHelpers.OperationSubscriber<>();
              server.mongoStorage.registeroptions.deleteOne(new Document("token", sessionOptions.getString("token"))).subscribe(subscriber6);
              subscriber6.await();
    	      result.put("uid", credential.getString("uid"));
    	     
    	      JSONObject key_info = new JSONObject();
    	      
    	      key_info.put("credential_id", credential.getString("id"));
    	      key_info.put("email", user1.getString("name"));
	    	  key_info.put("name", credential.getString("name"));
	    	  key_info.put("create_time", credential.get("createTime", Number.class).longValue());
	    	  key_info.put("update_time", credential.get("updateTime", Number.class).longValue());
	    	  key_info.put("type", credential.getString("type"));
	    	  key_info.put("status", credential.getString("status"));
	    	  key_info.put("defaultPin", credential.getString("pin"));
	    	  // getString returns null when no label was set, and org.json put with a null value
	    	  // stores nothing, so ATKeyType is then absent from key_info.
	    	  key_info.put("ATKeyType", credential.getString("ATKeyType"));
	    	  
	    	  result.put("key_info", key_info);
	    	  
	    	  JSONObject rtn = new JSONObject();

	    	  rtn.put("serviceUrl", serviceUrl);
	    	  rtn.put("fidoResult", result);
	    	  
	          return rtn;
	    	  
	      } catch(NoSuchAlgorithmException e) {
    	  } catch(CBORException e) {
    		  // A CBOR decoding failure anywhere in the block, including the stored COSE key, is
    		  // reported as an undecodable attestationObject.
    		  throw new  RuntimeException("attestationObject could not be decoded");
    	  }
      } else {
    	  // Options past their expires time are reported as challenge_expired, the same code as no
    	  // matching options.
    	  throw new RuntimeException("error_attestation_challenge_expired");
      }
    } else {
    	throw new RuntimeException("error_attestation_challenge_expired");
    }
	  
	  return new JSONObject();
  }
  
  /**
   * Builds WebAuthn request options for sign-in, stores a copy in verifyoptions keyed by the
   * challenge, and returns the options. user may be null or lack an id, which makes a usernameless
   * request. In that case the hash input starts with an empty id and the stored copy has no user
   * field, so handleAssertionResult skips the owner check.
   */
  public static JSONObject createAssertionOptions(JSONObject rp, Document user, JSONObject clientParams, JSONArray registerKeys) throws NoSuchAlgorithmException, InvalidAppIdException, CertificateException {

	  WebAuthnServer server = WebAuthnServer.getInstance();
	  
	  String userId = "";
	  
	  if(user != null && user.containsKey("id")) {
		  userId = user.getString("id");
	  }
	  
	  String data = userId + "_" + rp.getString("origin");
	  byte[] _data = data.getBytes(StandardCharsets.UTF_8);

	  // Same challenge recipe as registration, with the seed size passed explicitly.
	  byte[] _randomR = createChallengeSeed(CHALLENGE_RANDOM_SIZE).getBytes(StandardCharsets.UTF_8);

	  byte[] concat = Bytes.concat(_data, _randomR);
	 

	  MessageDigest md = MessageDigest.getInstance("SHA-256");
	  md.update(concat);
	 
	  String challengeInfo = tools.escape(Base64.getEncoder().encodeToString(md.digest()));
    
      // convert to Base64Url and remove '=' at last.
	  
      String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(createChallenge(challengeInfo).getBytes(StandardCharsets.UTF_8));
      JSONArray keyList = checkCredentials(registerKeys);
      
      JSONObject publicKeyCredentialGetOptions = new JSONObject();

      publicKeyCredentialGetOptions.put("challenge", challenge);

      publicKeyCredentialGetOptions.put("timeout", OPTIONS_TIMEOUT);			
      publicKeyCredentialGetOptions.put("rpId", rp.getString("origin"));
      publicKeyCredentialGetOptions.put("allowCredentials", keyList);		
      // Sign-in requires user verification by default; a client value overrides this only when the
      // rp has an allowedKey setting.
      publicKeyCredentialGetOptions.put("userVerification", "required");	
      publicKeyCredentialGetOptions.put("extensions", new JSONObject());
      
      if(rp.has("allowedKey") && clientParams.has("userVerification")) {
	     switch(clientParams.getString("userVerification")) {
	     	case "preferred":
	    	case "discouraged":
	    	case "required":
	    		{
	    			publicKeyCredentialGetOptions.put("userVerification", clientParams.getString("userVerification"));
	    		}
	    		break;
	    	default:
	    	{
	    			// Any other client value lowers the requirement to preferred for the listed
	    			// allowedKey settings and leaves required in place otherwise.
	    			var changeRange = Arrays.asList(AuthFiRestResource.metadataService.FIDO2_ATKEY_AND_MOBILE_ALLOWED.getId(),
								AuthFiRestResource.metadataService.FIDO2_CERTIFICATED_KEYS_ALLOWED.getId(),
								AuthFiRestResource.metadataService.FIDO2_CERTIFICATED_KEYS_AND_MOBILE_ALLOWED.getId(),
								AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_ALLOWED.getId(),
								AuthFiRestResource.metadataService.FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED.getId());
									if(changeRange.contains(rp.getInt("allowedKey"))) {
										publicKeyCredentialGetOptions.put("userVerification", "preferred");
									}
	    	}
	    		break;
	    }	
      } 
        
      //Create options
      
      JSONObject newAssertionOptions = new JSONObject();	  
	  // handleAssertionResult reads back token, rp, the optional user, userVerification, info and
	  // expires from this stored copy.
	  newAssertionOptions.put("token", challenge);
	  
	  JSONObject rpObj = new JSONObject();
	  rpObj.put("id", rp.getString("origin"));
	  rpObj.put("name", rp.getString("name"));
	  newAssertionOptions.put("rp", rpObj);
	  
	  if(!Strings.isNullOrEmpty(userId)) {
		  newAssertionOptions.put("user", userId);
	  }
	  
	  List<JSONObject> _credentials = new ArrayList<>();
	  
	  // checkCredentials runs again over descriptors that already carry id, so the stored list
	  // holds the same type and id entries as allowCredentials.
	  JSONArray _list = checkCredentials(keyList);
	  
	  if(!_list.isEmpty()) {
		  for(Object el: _list) {
			  _credentials.add((JSONObject)el);
		  }
	  }
	  
	  newAssertionOptions.put("registeredKeys", _credentials);
	  newAssertionOptions.put("userVerification", publicKeyCredentialGetOptions.getString("userVerification"));
	  newAssertionOptions.put("info", challengeInfo);
	  newAssertionOptions.put("expires", Instant.now().toEpochMilli() + OPTIONS_TIMEOUT);
	  newAssertionOptions.put("createAt", new Date());
	  
	  Document toVerifyOption = Document.parse(newAssertionOptions.toString());
	  SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
	  server.mongoStorage.verifyoptions.insertOne(toVerifyOption).subscribe(subscriber);
      subscriber.await();
     
      return publicKeyCredentialGetOptions;
  }
	  
  /**
   * Verifies a sign-in response. It finds the credential by id within this rp and the pending
   * options by the clientData challenge, checks expiry, owner, origin and challenge token, then
   * rebuilds the stored COSE key and checks the signature and counter. On success the credential's
   * signCount and updateTime are written back and the pending options deleted, so each challenge
   * verifies once.
   */
  public static JSONObject handleAssertionResult(JSONObject rp, JSONObject assertionParams, String assertion) throws InvalidAppIdException, CertificateException {

	  WebAuthnServer server = WebAuthnServer.getInstance();
	  
	  if (!assertionParams.has("id")){
      	throw new RuntimeException("error_assertion_id_missing");
      }
	  
      if (!assertionParams.has("response")){
      	throw new RuntimeException("error_assertion_response_missing");
      }

      if (!assertionParams.getJSONObject("response").has("clientDataJSON")){
      	throw new RuntimeException("error_assertion_clientDataJSON_missing");
      }

      if (!assertionParams.getJSONObject("response").has("authenticatorData")){
      	throw new RuntimeException("error_assertion_authenticatorData_missing");
      }

      if (!assertionParams.getJSONObject("response").has("signature")){
      	throw new RuntimeException("error_assertion_signature_missing");
      }
      
      // Fetch credential from DB
      
      if(assertionParams.has("toJSON")) {
    	  // toJSON is dropped before the typed parse, along with the other members removed below.
    	  assertionParams.remove("toJSON");
      }
      
      // The lookup is scoped by both credential id and rpId, so a credential registered under
      // another rp is not found; the same filter is reused for the status update and the final
      // replace.
      Bson filter = Filters.and(Filters.eq("id", assertionParams.getString("id")), Filters.eq("rpId", rp.get("_id").toString()));
      SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
  	  server.mongoStorage.credentials.find(filter).subscribe(subscriber);
  	  subscriber.await();
  
  	  if (subscriber.get() != null && subscriber.get().size() != 0) {
  		  	  Document credential = subscriber.get().stream().findFirst().get();

  		  	  if(credential != null && !credential.isEmpty()) {
  	
	  			  // Only status Active may sign in; a record without status is treated as active
	  			  // and gets Active written to it.
	  			  if(credential.containsKey("status")) {
	  				  if(!credential.getString("status").equals("Active")) {
	  				      throw new RuntimeException("error_assertion_invalid_keyStatus");
	  				  	  }
	  			  } else {
	  				  credential.append("status", "Active");
	  				SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber6 = new SubScriberHelpers.OperationSubscriber<>();
	              	  server.mongoStorage.credentials.updateOne(filter, new Document("$set", new Document("status", "Active"))).subscribe(subscriber6);
	              	  subscriber6.await();
	              	  
	  			  }
	  			  
	  			  JSONObject response_obj = assertionParams.getJSONObject("response");
	  			  String cData = response_obj.getString("clientDataJSON");
	  			  
	  			  String authData = response_obj.getString("authenticatorData");
	  			  String signature = response_obj.getString("signature");
	  			  
	  			JSONObject C = new JSONObject();
	  			  
	  			  // clientDataJSON is base64url; bad base64 or bad JSON maps to
	  			  // invalid_clientDataJSON.
	  			  try {
	  			     	String c = new String(Base64.getUrlDecoder().decode(cData));
	  			     	C = new JSONObject(c);
	  			  } catch (Exception e) {
	  				throw new RuntimeException("error_assertion_invalid_clientDataJSON");
	  			  }
	  			  
	  			  SubScriberHelpers.PrintDocumentSubscriber subscriber2 = new SubScriberHelpers.PrintDocumentSubscriber();
	  			  // Pending options are found by the raw clientData challenge; a challenge that
	  			  // was never issued or was already used finds nothing and is reported as expired.
	  			  server.mongoStorage.verifyoptions.find(Filters.eq("token", C.getString("challenge"))).subscribe(subscriber2);
	  			  subscriber2.await();
	  			  
	  			  if (subscriber2.get() != null && subscriber2.get().size() != 0) { 
	  				  
	  				Document assertionOptions = subscriber2.get().stream().findFirst().get();   
	  				  
	  				  if(assertionOptions != null && assertionOptions.containsKey("expires")) {
	  				  
	  					  // A time past expires rejects the challenge.
	  					  if(Instant.now().toEpochMilli() <= (((Number)assertionOptions.get("expires", Number.class)).longValue())) {
	  					  } else {
	  						  throw new RuntimeException("error_assertion_challenge_expired");
	  					  }
	  				  } else if(assertionOptions != null && assertionOptions.containsKey("rp")) {
	  					  
	  					  Document _rp = (Document)assertionOptions.get("rp");
	  					  JSONObject rpDB = new JSONObject(_rp.toJson());
	  					  
	  					  if(rpDB.getString("id").equals(rp.getString("origin")) && rpDB.getString("name").equals(rp.getString("name"))) {

	  					  } else {
	  						throw new RuntimeException("error_assertion_invalid_challenge");
	  					  }
	  				  }
	  				
	  				 // When the options were bound to a user, the credential must belong to that
	  				 // user; usernameless options skip this check.
	  				 if(assertionOptions != null && assertionOptions.containsKey("user")) {
	  					 if(!credential.getString("uid").equals(assertionOptions.getString("user"))) {
	  						throw new RuntimeException("error_assertion_credential_not_found");
	  					 }
	  				 }
	  				   
	  				 
    				  SubScriberHelpers.PrintDocumentSubscriber subscriber31 = new SubScriberHelpers.PrintDocumentSubscriber();
    				  // Allowed origins are built the same way as in registration: subdomainName
    				  // entries plus the rp origin.
    				  server.mongoStorage.rpalloworigins.find(Filters.eq("rpId", rp.get("_id").toString())).subscribe(subscriber31);
    		          subscriber31.await();
    		          
    		          List<Document> rpOriginList = new ArrayList<>();
    		          if (subscriber31.get() != null && subscriber31.get().size() != 0) {
    		          	rpOriginList = subscriber31.get();
    		          }
   
    		          List<String> _validateAllowOrigins = rpOriginList.stream().map(i -> i.getString("subdomainName")).toList();
    		          ArrayList<String> validateAllowOrigins = new ArrayList<String>(_validateAllowOrigins);
    		          validateAllowOrigins.add(rp.getString("origin"));
    		          
	  				  // webauthn.get is required; the returned origin label becomes serviceUrl.
	  				  String serviceUrl = validateClientData(C, assertionOptions.getString("info"), "webauthn.get", validateAllowOrigins, rp.getJSONObject("allowedPackageNames"));
	  				  
					  // sign counter set to 0 at first then increase
					  JSONObject result = new JSONObject(); 
	  				try {
	  					  
		  					// The request JSON is reshaped before the typed parse. Extension
		  					// results move from getClientExtensionResults to
		  					// clientExtensionResults, with appid false when the former was sent.
		  					// authenticatorAttachment, ssid and metadata at either level are
		  					// removed, and type defaults to public-key.
		  					boolean userExtensions = false;
		  					
		  					if(assertionParams.toMap().containsKey("getClientExtensionResults")) {
		  			        	assertionParams.remove("getClientExtensionResults");

	  					        JSONObject clientExtensionResults = new JSONObject();
	  					        
	  					        clientExtensionResults.put("appid", userExtensions);
	  					        
	  					        assertionParams.put("clientExtensionResults", clientExtensionResults);
	  			      	  } else {
	  					        assertionParams.put("clientExtensionResults", new JSONObject());
	  			      	  }
		  					
	  		              
		  					if(assertionParams.toMap().containsKey("authenticatorAttachment")) {
		  				      assertionParams.remove("authenticatorAttachment");
	  				      } 
	  				      
	  				      if(assertionParams.toMap().containsKey("ssid")) {
	  				    	  assertionParams.remove("ssid");
	  				      } 
	  				   
	  			        JSONObject response = assertionParams.getJSONObject("response");
	  				 
	  			        if(response.toMap().containsKey("metadata")) {
	  				    	response.remove("metadata");
	  				      } 
	  				    
	  				      if(assertionParams.toMap().containsKey("metadata")) {
	  				    	assertionParams.remove("metadata");
	  				      } 
	  				      
	  					  if(!assertionParams.toMap().containsKey("type")) {
	  						  assertionParams.put("type", "public-key");
	  					  }
	  					  
	  					 if(!assertionParams.has("clientExtensionResults")) {
							  assertionParams.put("clientExtensionResults", new JSONObject());
						}
	  				   
	  				      // userHandle is kept only as valid base64url text; a missing, non-string
	  				      // or undecodable value becomes an empty string.
	  				      String userHandle = "";
	  				      try {
	  				    	  userHandle = assertionParams.getJSONObject("response").getString("userHandle");
	  	    				  Base64.getUrlDecoder().decode(userHandle);
	  	    			  } catch (Exception e) {
	  	    				  userHandle = "";
	  	    			  }
	  				      
	  				     if(Strings.isNullOrEmpty(userHandle)) {
					    	  assertionParams.getJSONObject("response").remove("userHandle");
					    	  assertionParams.getJSONObject("response").put("userHandle", "");
					      }
		  					
		  					// the token field is taken out while parsing and put back afterwards
		  					String token = "";
		  					
		  					// token is held aside during parsing and restored afterwards, so the
		  					// parse input lacks it.
		  					if(assertionParams.has("token")) {
		  						token = assertionParams.getString("token");
		  						assertionParams.remove("token");
		  					}
	  				        
	  				        // The reshaped JSON passes through tools.escape before Jackson parses
	  				        // it; the authenticator data is then taken from the typed response.
	  				        PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> responseData = parseAssertionResponseJson(tools.escape(assertionParams.toString()));
	  				          
	  				        AuthenticatorData authenticatorData = responseData.getResponse().getParsedAuthenticatorData();
	  				        
	  				        if(!Strings.isNullOrEmpty(token)) {
	  				        	assertionParams.put("token", token);
	  				        }
	  					
			    	  // Check For RP ID
					  
	  				    String expectedRpId = rp.getString("origin");
	  				    // Same rpId rule as registration: SHA-256 of the rp origin must match the
	  				    // hash in the authenticator data.
	  				    MessageDigest md = MessageDigest.getInstance("SHA-256");
			    	    md.update(expectedRpId.getBytes("UTF-8"));
			    	    ByteArray expectedRpIdHash = new ByteArray(md.digest());
			    	    
			    	    if (!authenticatorData.getRpIdHash().equals(expectedRpIdHash)) {
			    	    	throw new RuntimeException("error_assertion_invalid_RPID");
			    	    }        
			    	    
	  				    // Only required inspects the flags, demanding user verification; the other
	  				    // known values pass, and an unknown value is rejected.
	  				    switch(assertionOptions.getString("userVerification")) {
	  					  case "undefined":
	  					  case "discouraged":
	  					  case "preferred":
	  						  break;
	  					  case "required":  
	  						  if(!authenticatorData.getFlags().UV) {
	  							  throw new RuntimeException("error_assertion_UV_not_set");
	  						  }
	  						  break;
	  					  default:
	  						  throw new RuntimeException("error_assertion_invalid_userVerification");
	  					  }
	  					  
	  					  // The stored publicKey is standard base64 of COSE bytes. COSE label 1 is
	  					  // the key type (1 OKP, 2 EC2, 3 RSA) and label 3 is the algorithm; each
	  					  // picks, independently, the import routine and the verify algorithm.
	  					  byte[] publickeycose = Base64.getDecoder().decode(credential.getString("publicKey"));
	  					  CBORObject cose = CBORObject.DecodeFromBytes(publickeycose);
	  					  PublicKey key = null;
	  					  
	  					  int kty = cose.get(CBORObject.FromObject(1)).AsInt32();
	  					  // The signed data is the raw authenticator data followed by SHA-256 of
	  					  // clientDataJSON.
	  					  ByteArray clientDataHash = Crypto.sha256(responseData.getResponse().getClientDataJSON());
	  					  ByteArray signedBytes = responseData.getResponse().getAuthenticatorData().concat(clientDataHash);	

	  					  int _alg = cose.get(CBORObject.FromObject(3)).AsInt32();
	  					  COSEAlgorithmIdentifier alg = COSEAlgorithmIdentifier.ES256;
	  					  
	  					  switch (kty) {
	  				        case 1:
	  				          key = WebAuthnCodecs.importCoseEdDsaPublicKey(cose);	
	  				          break;
	  				        case 2:
	  				          key = WebAuthnCodecs.importCoseP256PublicKey(cose);	
	  				          break;
	  				        case 3:
	  				          key = WebAuthnCodecs.importCoseRsaPublicKey(cose);
	  				          break;
	  				        default:
	  				          throw new Error("error_assertion_not_suport_cipher");
	  					  }
	  					  
	  					// The algorithm ids map as -7 ES256, -8 EdDSA, -257 RS256 and -65535 RS1;
	  					// any other id stops verification.
	  					switch(_alg) {
	  						  
	  						case -65535:
	  							alg = COSEAlgorithmIdentifier.RS1;
	  							break;
	  						case -257:
	  							alg = COSEAlgorithmIdentifier.RS256;
	  							break;
	  						
	  						case -8:
	  							alg = COSEAlgorithmIdentifier.EdDSA;
	  							break;
	  						case -7:
	  							alg = COSEAlgorithmIdentifier.ES256;
	  							break;
	  					    default:
	  					    	throw new  RuntimeException("error_assertion_not_support_cipher");
	  					}
	  					
	  					if(!Crypto.verifySignature(key, signedBytes, responseData.getResponse().getSignature(), alg)) {
	  						throw new RuntimeException("error_assertion_invalid_signature");
	  				      }
	  					
	  					// A nonzero new counter must exceed the stored one. With a stored 5, a new
	  					// 5 fails since 5 < 6, while 6 passes; a counter of 0 skips the check.
	  					if(authenticatorData.getSignatureCounter() > 0 
	  				              && authenticatorData.getSignatureCounter() < credential.get("signCount", Number.class).longValue() + 1
	  				      ) {
	  				        throw new RuntimeException("error_assertion_invalid_counter");
	  				      }

	  				      // The whole credential, with its new signCount and updateTime, replaces
	  				      // the stored record matched by the same id and rpId filter.
	  				      credential.replace("signCount", authenticatorData.getSignatureCounter());
	  				      long updateTime = System.currentTimeMillis();
	  				      credential.replace("updateTime", updateTime);
	  				      
	  				      SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber41 = new SubScriberHelpers.OperationSubscriber<>();
	  					  server.mongoStorage.credentials.replaceOne(filter, credential).subscribe(subscriber41);
	  					  subscriber41.await();
	  					  
	  					  // Deleting the options by token makes the challenge single-use.
	  					  if(assertionOptions.containsKey("token")) {
	  						  Bson delRegOptions = Filters.eq("token", assertionOptions.getString("token"));
	  						  SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber51 = new SubScriberHelpers.OperationSubscriber<>();
		  					  server.mongoStorage.verifyoptions.deleteOne(delRegOptions).subscribe(subscriber51);
		  					  subscriber51.await();
	  					  }
	  					  
			    	      //return success to client
			    	      JSONObject key_info = new JSONObject();
			    	      result.put("uid", credential.getString("uid"));
			    	      
			    	      // The user's name, when found, becomes email in key_info.
			    	      Document user1 = securityKey.getKeyUserInfo(credential.getString("uid"));
			    	      
			    	      if(user1 != null && user1.containsKey("name")) {
			    	    	  key_info.put("email", user1.getString("name"));
			    	      }

			    	      key_info.put("credential_id", credential.getString("id"));
			    	      key_info.put("counter", credential.get("signCount", Number.class).longValue());
			    	      key_info.put("name", credential.getString("name"));
			    	      key_info.put("create_time", credential.get("createTime", Number.class).longValue());
			    	      key_info.put("update_time", credential.get("updateTime", Number.class).longValue());
			    	      
			    	      // ATKeyType, status and pin are copied only when the record has them.
			    	      if(credential.containsKey("ATKeyType")) {
			    	    	  key_info.put("ATKeyType", credential.getString("ATKeyType"));
			    	      }

			    	      if(credential.containsKey("status")) {
			    	    	  key_info.put("status", credential.getString("status"));
			    	      }
			    	      
			    	      if(credential.containsKey("pin")) {
			    	    	  key_info.put("defaultPin", credential.getString("pin"));
			    	      }
			    	      
			    	      result.put("key_info", key_info);
	  		        } catch(Exception e) {
			    	      // Failures inside verification are logged. A RuntimeException keeps its
			    	      // error code, and a checked exception, such as IOException from parsing,
			    	      // is wrapped with its message.
			    	      logger.error("handleAssertionResult error {}",e.getMessage());
			    	      if(e instanceof RuntimeException) {
			    	    	  throw (RuntimeException)e;
			    	      }
			    	      throw new RuntimeException(e.getMessage(), e);
			    	  } 
	  				JSONObject rtn = new JSONObject();
	  				
	  				rtn.put("serviceUrl", serviceUrl);
	  				rtn.put("fidoResult", result);
	  			
	  				return rtn;
	  			  } else {
	  				  // No options for this challenge is reported as challenge_expired.
	  				  throw new  RuntimeException("error_assertion_challenge_expired");
	  			  } 
  		  	  } else {
  		  		// An empty record and no match both report not_find_credential.
  		  		throw new  RuntimeException("error_assertion_not_find_credential");
  		  	  }
  		    } else {
  		    	throw new  RuntimeException("error_assertion_not_find_credential");
  		    }	
	}
}
