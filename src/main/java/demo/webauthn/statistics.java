/*
 * Builds dashboard, customer and monthly usage statistics from the MongoDB collections reached
 * through WebAuthnServer.getInstance().mongoStorage, and writes them back with upserts into
 * statistics, customermanagements, rp_statistics and rp_subdomainauthcounts. Every query is
 * reactive, so each call subscribes a SubScriberHelpers subscriber, blocks on await() and only
 * then reads get(). filterByInterval splits user or auth log documents into seven time buckets
 * whose order must match INTERVALSTYPES, and both dashboard_system_get variants pair the two by
 * index. management_console_get drives management_console for last year and this year per relying
 * party, and getRpLoginCountsForYear later reads the per-url rows that it stored. All state lives
 * in the database; the class holds only constants and a logger.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.lang.Nullable;

import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; every method reads the server singleton on each call, so no instance state
 * exists between calls.
 */
public final class statistics {
	
	/**
	 * Window lengths in days; filterByInterval passes each one both as a window and as the next,
	 * narrower window so that later passes scan only the previous subset.
	 */
	private final static int last_60_days = 60;
	private final static int last_30_days = 30;
	private final static int last_14_days = 14;
	private final static int last_7_days = 7;
	private final static String this_month = "this_month";
	private final static String last_month = "last_month";
	private final static String all_time = "";
	/**
	 * Period keys written to statistics documents; entry i labels bucket i of the array that
	 * filterByInterval returns, so adding, removing or reordering a key requires the same change
	 * there.
	 */
	private final static String[] INTERVALSTYPES = new String[]{"last_60_days", "last_30_days", "last_14_days", "last_7_days", this_month, last_month, "all_time"};
	
	/**
	 * Private constructor so the class cannot be instantiated; all members are static.
	 */
	private statistics() {}
	private static final Logger logger = LoggerFactory.getLogger(statistics.class);
	
	/**
	 * Returns rp_statistics documents that match filter, ordered by sort on the server side; a
	 * null or empty result, or any exception (logged by message only), yields a new empty list, so
	 * callers never receive null.
	 */
	public static List<Document> getRpStatisticsByFilter(Bson filter, Bson sort){
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.rp_statistics.find(filter).sort(sort).subscribe(subscriber);
			// Without await() the subscriber's list may still be filling, so get() would see
			// partial or no results.
			subscriber.await();
			if(subscriber.get() == null || subscriber.get().isEmpty()) {
				return new ArrayList<Document>();
			}
			else {
				return subscriber.get();
			}
		}
		catch(Exception e) { logger.error("{}", e.getMessage()); }
		return new ArrayList<Document>();
	}
	
	/**
	 * Same contract as getRpStatisticsByFilter, but it reads the statistics collection that the
	 * dashboard_system_get and each_rp_statistics methods upsert into.
	 */
	public static List<Document> getStatisticsByFilter(Bson filter, Bson sort){
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.statistics.find(filter).sort(sort).subscribe(subscriber);
			subscriber.await();
			if(subscriber.get() == null || subscriber.get().isEmpty()) {
				return new ArrayList<Document>();
			}
			else {
				return subscriber.get();
			}
		}
		catch(Exception e) { logger.error("{}", e.getMessage()); }
		return new ArrayList<Document>();
	}
	
	// monthly login counts per subdomain for the given year, unknown subdomains are counted as "others".
	public static List<JSONObject> getRpLoginCountsForYear(String rpId, String domainName, int year) throws InvalidAppIdException, CertificateException {
		final WebAuthnServer server = WebAuthnServer.getInstance();
		List<JSONObject> responseObjects = new ArrayList<JSONObject>();
		
		// First pass: groups this RP's rows for the year by url only to learn the full set of url
		// keys, so that every month object starts with the same keys at zero even in months where
		// a url has no row.
		Document matches = new Document("$match", new Document("rpId", rpId).append("year", year));
		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.rp_subdomainauthcounts.aggregate(Arrays.asList(
				matches,
				new Document("$group", new Document("_id", "$url"))
				)).subscribe(subscriber);
		subscriber.await();
		// No rows for the year means an empty list, not twelve zeroed months; callers must handle
		// a list of size 0 as well as size 12.
		if(subscriber.get() == null || subscriber.get().size() == 0) { return responseObjects; }
		List<Document> urlKeys = subscriber.get();
		if(urlKeys.size() > 0) {
			SubScriberHelpers.PrintDocumentSubscriber subscriber_find = new SubScriberHelpers.PrintDocumentSubscriber();
			// Each rpalloworigins document for this RP contributes its subdomainName; a url keeps
			// its own key only if it equals domainName exactly, or ends with domainName and
			// appears verbatim in this list.
			server.mongoStorage.rpalloworigins.find(Filters.eq("rpId", rpId)).subscribe(subscriber_find);
			subscriber_find.await();
			List<Document> subdomainNames = subscriber_find.get();
			List<String> currentSubdomain = subdomainNames.stream().map(data -> data.getString("subdomainName")).toList();
			JSONObject subdomainCount = new JSONObject();
			// Maps every url to its output key; e.g. with domainName example.com and allowlist
			// [a.example.com], urls example.com, a.example.com, b.example.com and x.test give keys
			// example.com, a.example.com, others and others, and the repeated put of others at 0
			// is harmless.
			urlKeys.parallelStream().forEachOrdered(url -> {
				String urlKeyName = url.getString("_id").equals(domainName) ? url.getString("_id")
						: (url.getString("_id").endsWith(domainName) && currentSubdomain.indexOf(url.getString("_id")) > -1) ? url.getString("_id") : "others";
    			subdomainCount.put(urlKeyName, 0);
			});
			// toMap() builds a fresh object per month, so the twelve entries do not share one
			// mutable JSONObject; index 0 is January and index 11 is December.
			for(int month = 1; month < 13; month++) { responseObjects.add(new JSONObject(subdomainCount.toMap())); }
			Bson filter = Filters.and(Filters.eq("rpId", rpId), Filters.eq("year", year));
			Bson sortCondition = Sorts.ascending("month");
			SubScriberHelpers.PrintDocumentSubscriber subscriber_f = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.rp_subdomainauthcounts.find(filter).sort(sortCondition).subscribe(subscriber_f);
			subscriber_f.await();
			List<Document> subdomainCountPerYear = subscriber_f.get();
			
			// Second pass fills the months: idx is month minus 1, so a March row lands in slot 2;
			// a month outside 1 to 12 throws IndexOutOfBoundsException out of this method, which
			// has no catch.
			subdomainCountPerYear.parallelStream().forEachOrdered(urlCountData -> {
				String urlKeyName = urlCountData.getString("url").equals(domainName) ? urlCountData.getString("url") 
						: (urlCountData.getString("url").endsWith(domainName) && currentSubdomain.indexOf(urlCountData.getString("url")) > -1) ? urlCountData.getString("url") : "others";
	    		final int idx = urlCountData.get("month", Number.class).intValue() - 1;
	    		final int urlCount = urlCountData.get("count", Number.class).intValue();
	    		// Urls mapped to others are summed; e.g. two unlisted urls with counts 4 and 6 in
	    		// one month give others = 10, starting from the zero set above.
	    		if(urlKeyName.equals("others")) {
	    			final JSONObject _object = responseObjects.get(idx);
	    			final int count = _object.getInt(urlKeyName);
			    	_object.put(urlKeyName, count + urlCount);
			    	responseObjects.set(idx, _object);
	    		}
	    		else {
	    			// A named url's count is set in the month's slot, beside the other urls' counts.
	    			final JSONObject _object = responseObjects.get(idx);
			    	_object.put(urlKeyName, urlCount);
			    	responseObjects.set(idx, _object);
	    		}
	    	});
		}
		return responseObjects;
	}

	// statistics should be managed: dashboard_system_get, each_rp_statistics, each_rp_statistics(String rpId)
	private static JSONObject filterWithinDays(JSONArray collections, String keyofTime, int interval, @Nullable Integer next_interval) {
		// Makes one scan: res keeps entries whose keyofTime is within the last interval days, and
		// newC keeps those within next_interval days, so the caller can pass newC into the next
		// pass; e.g. with 60 and 30, an entry 45 days old goes only to res, and one 10 days old
		// goes to both.
		JSONArray newC = new JSONArray();
		JSONArray res = new JSONArray();
		JSONObject result = new JSONObject();
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		try {
			for(int i=0;i<collections.length();i++) {
				JSONObject collection = collections.getJSONObject(i);
				// getLong throws when the key is missing or not numeric; the catch then returns
				// the still-empty result object, and filterByInterval fills in the defaults.
				final long createTime = collection.getLong(keyofTime);
				// The day arithmetic uses a long literal because 60 days is 5,184,000,000 ms,
				// which exceeds the int range; the cutoff is inclusive, so an entry exactly at the
				// boundary counts.
				if(next_interval != null && createTime >= Instant.now().toEpochMilli() - (24*60*60*1000L*next_interval))
					newC.put(collection);
				if(createTime >= Instant.now().toEpochMilli() - (24*60*60*1000L*interval))
					res.put(collection);
			}
			// total counts only the interval entries in res; newC is a carrier for the next pass
			// and is not counted here.
			item.put("total", res.length());
			item.put("newC", newC);
			item.put("filtered", res);
			result = new JSONObject(item);
		}
		catch(Exception e) { logger.error("filterWithinDays exception: {}", e.getMessage()); }
		return result;
	}
	
	/**
	 * Returns seven objects, each holding total and filtered, in the order last 60, 30, 14 and 7
	 * days, this month, last month and all time, matching INTERVALSTYPES index for index.
	 */
	private static JSONArray filterByInterval(List<Document> collections) {
		Date date = new Date();
		List<Document> orgCollections = collections;
		JSONArray result = new JSONArray();
		// Empty input yields seven references to one shared zero object; the callers only read
		// total and filtered, so the sharing does not matter.
		if (orgCollections.isEmpty()) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("total", 0);
			item.put("filtered", new JSONArray());
			JSONObject rtn = new JSONObject(item);
			for(int idx=0;idx<INTERVALSTYPES.length;idx++) { result.put(rtn); }
			return result;
		}
		Document firstOne = orgCollections.get(0);
		// The time field is chosen from the first document alone: users carry createTime, and auth
		// logs carry time, so all documents in one call must share the same field.
		String key_of_time = firstOne.containsKey("time") ? "time" : "createTime";
		JSONArray iterated = new JSONArray();
	    for (Document document : orgCollections) {
	    	// Each document is converted to org.json so that filterWithinDays can read it with
	    	// getLong.
	    	JSONObject jsonObject = new JSONObject(document.toJson());
	    	iterated.put(jsonObject);
	    }
	    // Chained narrowing: the 60-day pass also gathers the 30-day subset, which becomes the
	    // only input of the 30-day pass, and so on; e.g. 100 records with 40 within 60 days and 25
	    // within 30 days means the 30-day pass scans only 25.
	    JSONObject last60Days = filterWithinDays(iterated, key_of_time, last_60_days, last_30_days);
	    // Fills in the defaults when filterWithinDays failed and returned an empty object.
	    if(!last60Days.has("total")) last60Days.put("total", 0);
	    if(!last60Days.has("filtered")) last60Days.put("filtered", new JSONArray());
	    if(last60Days.has("newC")) {
	    	// newC is removed after being taken, so the emitted bucket carries only total and
	    	// filtered.
	    	iterated = last60Days.getJSONArray("newC");
	    	last60Days.remove("newC");
	    }
	    else iterated = new JSONArray();
	    result.put(last60Days);
	    JSONObject last30Days = filterWithinDays(iterated, key_of_time, last_30_days, last_14_days);
	    if(!last30Days.has("total")) last30Days.put("total", 0);
	    if(!last30Days.has("filtered")) last30Days.put("filtered", new JSONArray());
	    if(last30Days.has("newC")) {
	    	iterated = last30Days.getJSONArray("newC");
	    	last30Days.remove("newC");
	    }
	    else iterated = new JSONArray();
	    result.put(last30Days);
	    JSONObject last14Days = filterWithinDays(iterated, key_of_time, last_14_days, last_7_days);
	    if(!last14Days.has("total")) last14Days.put("total", 0);
	    if(!last14Days.has("filtered")) last14Days.put("filtered", new JSONArray());
	    if(last14Days.has("newC")) {
	    	iterated = last14Days.getJSONArray("newC");
	    	last14Days.remove("newC");
	    }
	    else iterated = new JSONArray();
	    result.put(last14Days);
	    // A null next_interval makes the last rolling pass collect no further subset.
	    JSONObject last7Days = filterWithinDays(iterated, key_of_time, last_7_days, null);
	    if(!last7Days.has("total")) last7Days.put("total", 0);
	    if(!last7Days.has("filtered")) last7Days.put("filtered", new JSONArray());
	    if(last7Days.has("newC")) last7Days.remove("newC");
	    result.put(last7Days);
	    
	    // filter this months and last month here.
	    LocalDate today = LocalDate.now();
	    // Last month runs from midnight UTC on the first day of the previous month up to midnight
	    // UTC on the first day of the current month, with today taken in the system default zone;
	    // in January, minusMonths(1) reaches December of the previous year.
	    long beginDateRange = today.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
	    long endDateRange = today.with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
	    
	    collections = orgCollections;
	    final long finalBeginDateRange = beginDateRange;
	    final long finalEndDateRange = endDateRange;
	    List<Document> filtered_lastMonth = collections.stream().filter(d -> {
			// Half-open range, begin inclusive and end exclusive; a document without a numeric
			// time field throws here, and this method does not catch it, so the exception reaches
			// the caller.
			if(d.get(key_of_time, Number.class).longValue() >= finalBeginDateRange && d.get(key_of_time, Number.class).longValue() < finalEndDateRange) return true;
			return false;
		}).toList();
	    
	    JSONObject lastMonth = new JSONObject();
	    JSONArray _filtered = new JSONArray();
	    for (Document document : filtered_lastMonth) {
	    	JSONObject jsonObject = new JSONObject(document.toJson());
	    	_filtered.put(jsonObject);
	    }
	    lastMonth.put("filtered", _filtered);
	    lastMonth.put("total", _filtered.length());
	    
	    // This month reuses last month's end as its start and ends at the instant captured when
	    // the method began, so a record stamped after that instant falls into no calendar bucket.
	    beginDateRange = endDateRange;
	    endDateRange = date.toInstant().toEpochMilli();
	    
	    List<Document> thisMonthCollection = orgCollections;
	    final long finalBeginDateRange1 = beginDateRange;
	    final long finalEndDateRange1 = endDateRange;
	    List<Document> filtered_thisMonth = thisMonthCollection.stream().filter(d -> {
			if(d.get(key_of_time, Number.class).longValue() >= finalBeginDateRange1 && d.get(key_of_time, Number.class).longValue() < finalEndDateRange1) return true;
			return false;
		}).toList();
	    
	    JSONObject thisMonth = new JSONObject();
	    _filtered = new JSONArray();
	    for (Document document : filtered_thisMonth) {
	    	JSONObject jsonObject = new JSONObject(document.toJson());
	    	_filtered.put(jsonObject);
	    }
	    thisMonth.put("filtered", _filtered);
	    thisMonth.put("total", _filtered.length());
	    
	    // All time converts every input document, with no time test.
	    _filtered = new JSONArray();
	    List<Document> allTimeCollection = orgCollections;
	    for (Document document : allTimeCollection) {
	    	JSONObject jsonObject = new JSONObject(document.toJson());
	    	_filtered.put(jsonObject);
	    }
	    
	    JSONObject allTime = new JSONObject();
	    allTime.put("filtered", _filtered);
	    allTime.put("total", _filtered.length());
	    
	    // This month is placed before last month to match the order of this_month and last_month
	    // in INTERVALSTYPES.
	    result.put(thisMonth);
	    result.put(lastMonth);
	    result.put(allTime);
		return result;
	}
		
	/**
	 * Computes the seven period buckets for one RP's active end users and its successful auth logs
	 * with action 3 or 5, then upserts one statistics document per period; this overload has no
	 * catch, so query and parsing failures propagate to the caller.
	 */
	public static void dashboard_system_get(String allTimeValidRpId) throws InvalidAppIdException, CertificateException {
		final WebAuthnServer server = WebAuthnServer.getInstance();
		// The RP whose origin equals SERVER_URL supplies the _id used as the stored rpId, plus
		// origin, state, company and createTime for every period document written below.
		JSONObject authFiRp = relyingParty.getRpInfoByOrigin(System.getenv("SERVER_URL"));
		Bson usersTotalFindQuery = Filters.and(
	            Filters.eq("rpId", allTimeValidRpId),
	            Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()),
	            Filters.eq("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId()));
		Bson keysTotalFindQuery = Filters.and(
	            Filters.eq("rpId", allTimeValidRpId),
	            Filters.in("action", Arrays.asList(3, 5)),
	            Filters.eq("result", Boolean.TRUE)
	    );
		SubScriberHelpers.PrintDocumentSubscriber subscriber_u = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.users.find(usersTotalFindQuery).subscribe(subscriber_u);
		subscriber_u.await();
		List<Document> allTimeLoggedInUsers = new ArrayList<Document>();
		if(subscriber_u.get() != null && subscriber_u.get().size() != 0) allTimeLoggedInUsers = subscriber_u.get();
		JSONArray totalUsersByInterval = filterByInterval(allTimeLoggedInUsers);
		SubScriberHelpers.PrintDocumentSubscriber subscriber_a = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.authlogs.find(keysTotalFindQuery).subscribe(subscriber_a);
		subscriber_a.await();
		List<Document> allTimeLoggedIn = new ArrayList<Document>();
		if(subscriber_a.get() != null && subscriber_a.get().size() != 0) allTimeLoggedIn = subscriber_a.get();
		JSONArray logginObjByInterval = filterByInterval(allTimeLoggedIn);
		ArrayList<Integer> logginKeyCountByInterval = new ArrayList<Integer>();
		// Keys per bucket are distinct non-empty cids among that bucket's logs; e.g. cids a, a, b
		// and an empty string give 2, and a log with no cid field makes getString throw.
		for(int idx=0;idx<logginObjByInterval.length();idx++) {
			HashSet<String> cidSet = new HashSet<String>();
			JSONObject obj = logginObjByInterval.getJSONObject(idx);
			JSONArray tmp = obj.getJSONArray("filtered");
			for(Iterator it = tmp.iterator(); it.hasNext(); ) {
				JSONObject filter = (JSONObject)it.next();
				if (!Strings.isNullOrEmpty(filter.getString("cid")) && !cidSet.contains(filter.getString("cid"))) {
					cidSet.add(filter.getString("cid"));
				}
			}
			logginKeyCountByInterval.add(cidSet.toArray().length);
		}
		// Index i pairs INTERVALSTYPES[i] with bucket i of both the users and the logs arrays; the
		// filter on rpId and period makes each period a single document that is overwritten on
		// every run.
		for(int i=0;i<INTERVALSTYPES.length;i++) {
			String period = INTERVALSTYPES[i];
			Document filter = new Document();
			Document payload = new Document();
			filter.append("rpId", authFiRp.get("_id").toString());
			filter.append("period", period);
			payload.append("origin", authFiRp.getString("origin"));
			payload.append("state", authFiRp.getInt("state"));
			payload.append("company", authFiRp.getString("company"));
			JSONObject o = totalUsersByInterval.getJSONObject(i);
			// users and authentications come from the bucket totals; keys comes from the
			// distinct-cid count computed above.
			long users = o.getInt("total");
			payload.append("users", users);
			payload.append("keys", logginKeyCountByInterval.get(i));
			o = logginObjByInterval.getJSONObject(i);
			long authents = o.getInt("total");
			payload.append("authentications", authents);
			payload.append("time", Instant.now().toEpochMilli());
			payload.append("expires", 0L);
			payload.append("createdAt", authFiRp.getLong("createTime"));
			// Now save the statistics to db
			final Document update = new Document("$set", payload);
			// Upsert creates the period document on the first run; $set replaces only the listed
			// fields and leaves any other fields in place.
			UpdateOptions options = new UpdateOptions().upsert(true);
			SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_s = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
			server.mongoStorage.statistics.updateOne(filter, update, options).subscribe(subscriber_s);
			// Each write is awaited before the next period is built, so the seven upserts run one
			// after another.
			subscriber_s.await();
		}
	}
	
	public static void dashboard_system_get() throws InvalidAppIdException, CertificateException {
		try {
			// Save the result to statistics db
			final WebAuthnServer server = WebAuthnServer.getInstance();
			// The RP matching SERVER_URL is both excluded from the counted RPs and used as the key
			// under which the combined totals are stored.
			JSONObject authFiRp = relyingParty.getRpInfoByOrigin(System.getenv("SERVER_URL"));
			// The RP query keeps RPs whose origin differs from SERVER_URL and whose state is not
			// the delete state.
			Bson filter_origin = Filters.ne("origin", System.getenv("SERVER_URL"));
			Bson filter_state = Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
			Bson queryRPsFindQuery = Filters.and(filter_origin, filter_state);
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.relyingparty.find(queryRPsFindQuery).subscribe(subscriber);
			subscriber.await();
			List<Document> queryRPs = new ArrayList<Document>();
			if(subscriber.get() == null || subscriber.get().size() == 0) { queryRPs = new ArrayList<Document>(); }
			else queryRPs = subscriber.get();
			
			// RP ids are converted to strings because users and authlogs store rpId as a string;
			// an empty list makes both $in filters match nothing, so every bucket reports zero.
			List<String> allTimeValidRpIds = queryRPs.stream().map(qr -> qr.get("_id").toString()).toList();
			
			Bson usersTotalFindQuery = Filters.and(
		            Filters.in("rpId", allTimeValidRpIds),
		            Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()),
		            Filters.eq("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId()));
			
			Bson keysTotalFindQuery = Filters.and(
		            Filters.in("rpId", allTimeValidRpIds),
		            Filters.in("action", Arrays.asList(3, 5)),
		            Filters.eq("result", Boolean.TRUE)
		    );
			
			SubScriberHelpers.PrintDocumentSubscriber subscriber_u = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.users.find(usersTotalFindQuery).subscribe(subscriber_u);
			subscriber_u.await();
			List<Document> allTimeLoggedInUsers = new ArrayList<Document>();
			if(subscriber_u.get() != null && subscriber_u.get().size() != 0) allTimeLoggedInUsers = subscriber_u.get();
			
			JSONArray totalUsersByInterval = filterByInterval(allTimeLoggedInUsers);
			
			SubScriberHelpers.PrintDocumentSubscriber subscriber_a = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.authlogs.find(keysTotalFindQuery).subscribe(subscriber_a);
			subscriber_a.await();
			List<Document> allTimeLoggedIn = new ArrayList<Document>();
			if(subscriber_a.get() != null && subscriber_a.get().size() != 0) allTimeLoggedIn = subscriber_a.get();
			
			// Auth logs of all counted RPs are bucketed together, so the per-period totals are
			// platform-wide rather than per RP.
			JSONArray logginObjByInterval = filterByInterval(allTimeLoggedIn);
			
			ArrayList<Integer> logginKeyCountByInterval = new ArrayList<Integer>();
			// Distinct non-empty cids per bucket, computed the same way as in the single-RP
			// overload.
			for(int idx=0;idx<logginObjByInterval.length();idx++) {
				HashSet<String> cidSet = new HashSet<String>();
				JSONObject obj = logginObjByInterval.getJSONObject(idx);
				JSONArray tmp = obj.getJSONArray("filtered");
				for(Iterator it = tmp.iterator(); it.hasNext(); ) {
					JSONObject filter = (JSONObject)it.next();
					if (!Strings.isNullOrEmpty(filter.getString("cid")) && !cidSet.contains(filter.getString("cid"))) {
						cidSet.add(filter.getString("cid"));
					}
				}
				logginKeyCountByInterval.add(cidSet.toArray().length);
			}
			
			// Same seven upserts as the single-RP overload; any failure is caught below and only
			// its message is logged.
			for(int i=0;i<INTERVALSTYPES.length;i++) {
				String period = INTERVALSTYPES[i];
				Document filter = new Document();
				Document payload = new Document();
				filter.append("rpId", authFiRp.get("_id").toString());
				filter.append("period", period);
				payload.append("origin", authFiRp.getString("origin"));
				payload.append("state", authFiRp.getInt("state"));
				payload.append("company", authFiRp.getString("company"));
				JSONObject o = totalUsersByInterval.getJSONObject(i);
				long users = o.getInt("total");
				payload.append("users", users);
				payload.append("keys", logginKeyCountByInterval.get(i));
				o = logginObjByInterval.getJSONObject(i);
				long authents = o.getInt("total");
				payload.append("authentications", authents);
				payload.append("time", Instant.now().toEpochMilli());
				payload.append("expires", 0L);
				payload.append("createdAt", authFiRp.getLong("createTime"));
				// Now save the statistics to db
				final Document update = new Document("$set", payload);
				UpdateOptions options = new UpdateOptions().upsert(true);
				SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_s = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
				server.mongoStorage.statistics.updateOne(filter, update, options).subscribe(subscriber_s);
				subscriber_s.await();
			}
		}
		catch(Exception e) { logger.error("dashboard_system_get {}", e.getMessage()); }
	}

	/**
	 * Computes all-time totals for one RP: active end users, successful action 3 or 5 auth logs,
	 * and the distinct cids that still exist in credentials; it then upserts them into statistics
	 * with period all_time.
	 */
	public static void each_rp_statistics(String rpId) throws InvalidAppIdException, CertificateException {
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			JSONObject rpExpireTime = relyingParty.getRPExpireInfo(rpId);
			// new ObjectId throws on an rpId that is not a valid ObjectId hex string; the catch at
			// the end logs it, and nothing is written.
			Bson queryRPsFindQuery = Filters.eq("_id", new ObjectId(rpId));
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.relyingparty.find(queryRPsFindQuery).subscribe(subscriber);
			Document rp = new Document();
			if(subscriber.get() == null || subscriber.get().size() == 0) { return; }
			else rp = subscriber.get().stream().findFirst().get();
			if(rp.isEmpty()) return;
			Bson filter_rpid = Filters.eq("rpId", rpId);
			Bson filter_authority = Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId());
			Bson filter_state = Filters.eq("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId());
			SubScriberHelpers.OperationSubscriber<Long> subscriber_u = new SubScriberHelpers.OperationSubscriber<Long>();
			server.mongoStorage.users.countDocuments(Filters.and(filter_rpid, filter_authority, filter_state)).subscribe(subscriber_u);
			subscriber_u.await();
			// countDocuments emits a single Long, read at index 0.
			long usersOfRpTotal = subscriber_u.get().get(0);
			// only credentials that still exist are counted as keys.
			ArrayList<String> currentGroupCheckCids = new ArrayList<String>();
			Bson keysTotalFindQuery = Filters.and(
		            Filters.eq("rpId", rpId),
		            Filters.in("action", Arrays.asList(3, 5)),
		            Filters.eq("result", Boolean.TRUE)
		    );
			SubScriberHelpers.PrintDocumentSubscriber subscriber_a = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.authlogs.find(keysTotalFindQuery).subscribe(subscriber_a);
			subscriber_a.await();
			List<Document> keysOfRpAuthLog = new ArrayList<Document>();
			if(subscriber_a.get() != null && subscriber_a.get().size() != 0) keysOfRpAuthLog = subscriber_a.get();
			// A cid is added only once a credentials document with that id is found; a cid with no
			// credential is not recorded, so each repeated log of that cid triggers another
			// lookup; e.g. logs a, a, b with b deleted give keys = 1.
			for(int j=0;j<keysOfRpAuthLog.size();j++) {
				if(currentGroupCheckCids.indexOf(keysOfRpAuthLog.get(j).getString("cid")) == -1) {
					SubScriberHelpers.PrintDocumentSubscriber subscriber_c = new SubScriberHelpers.PrintDocumentSubscriber();
					server.mongoStorage.credentials.find(Filters.eq("id", keysOfRpAuthLog.get(j).getString("cid"))).subscribe(subscriber_c);
					subscriber_c.await();
					if(subscriber_c.get() == null || subscriber_c.get().size() == 0) { continue; }
					Document existedCid = subscriber_c.get().stream().findFirst().get();
					if (existedCid != null && !existedCid.isEmpty()) {
						currentGroupCheckCids.add(keysOfRpAuthLog.get(j).getString("cid"));
					}
				}
			}
			int keysOfRpTotal = currentGroupCheckCids.size();
			// authentications counts every matching log, including logs whose credential no longer
			// exists, so it can exceed what keys alone suggests.
			long authenticationsOfRpTotal = keysOfRpAuthLog.size();
			// Save the result to statistics db
			Document filter = new Document();
			Document payload = new Document();
			// The filter holds only rpId, so the first statistics document with this rpId,
			// whatever its period, is the one overwritten, and its period becomes all_time.
			filter.append("rpId", rpId);
			payload.append("origin", rp.getString("origin"));
			payload.append("state", rp.get("state", Number.class).intValue());
			payload.append("company", rp.getString("company"));
			payload.append("users", usersOfRpTotal);
			payload.append("keys", keysOfRpTotal);
			payload.append("authentications", authenticationsOfRpTotal);
			payload.append("period", "all_time");
			payload.append("time", Instant.now().toEpochMilli());
			// expires falls back to 0 when the expiry map has no entry for this rpId.
			payload.append("expires", rpExpireTime.has(rpId) ? rpExpireTime.getLong(rpId) : 0L);
			payload.append("createdAt", rp.get("createTime", Number.class).longValue());
			// Now save the statistics to db
			final Document update = new Document("$set", payload);
			UpdateOptions options = new UpdateOptions().upsert(true);
			SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_up = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
			server.mongoStorage.statistics.updateOne(filter, update, options).subscribe(subscriber_up);
			subscriber_up.await();
		}
		catch(Exception e) { logger.error("each_rp_statistics({}) {}", rpId, e.getMessage()); }
	}

	/**
	 * Runs the same all-time computation for every RP whose origin differs from SERVER_URL and
	 * whose state is 0, 1, 2 or 3, upserting one statistics document per RP in sequence; any
	 * exception stops the remaining RPs and is logged.
	 */
	public static void each_rp_statistics() throws InvalidAppIdException, CertificateException {
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			JSONObject rpExpireTime = relyingParty.getRPExpireInfo();
			Document queryRPsFindQuery = new Document();
			Document origin = new Document("$ne", System.getenv("SERVER_URL"));
			queryRPsFindQuery.append("origin", origin);
			List<Integer> _state = Arrays.asList(0, 1, 2, 3);
			Document state = new Document("$in", _state);
			queryRPsFindQuery.append("state", state);
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.relyingparty.find(queryRPsFindQuery).subscribe(subscriber);
			subscriber.await();
			List<Document> queryRPs = new ArrayList<Document>();
			if(subscriber.get() == null || subscriber.get().size() == 0) queryRPs = new ArrayList<Document>();
			else queryRPs = subscriber.get();
			Iterator<Document> rpst = queryRPs.iterator();
			while(rpst.hasNext()) {
				final Document rp = rpst.next();
				final String rpId = rp.getObjectId("_id").toString();
				Bson filter_rpid = Filters.eq("rpId", rpId);
				Bson filter_authority = Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId());
				Bson filter_state = Filters.eq("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId());
				SubScriberHelpers.OperationSubscriber<Long> subscriber_u = new SubScriberHelpers.OperationSubscriber<Long>();
				server.mongoStorage.users.countDocuments(Filters.and(filter_rpid, filter_authority, filter_state)).subscribe(subscriber_u);
				subscriber_u.await();
				long usersOfRpTotal = subscriber_u.get().get(0);
				// only credentials that still exist are counted as keys.
				ArrayList<String> currentGroupCheckCids = new ArrayList<String>();
				Bson queryauthLogs = Filters.and(
						Filters.eq("rpId", rpId),
						Filters.in("action", Arrays.asList(3, 5)),
						Filters.eq("result", Boolean.TRUE)
				);
				SubScriberHelpers.PrintDocumentSubscriber subscriber_a = new SubScriberHelpers.PrintDocumentSubscriber();
				server.mongoStorage.authlogs.find(queryauthLogs).subscribe(subscriber_a);
				subscriber_a.await();
				List<Document> keysOfRpAuthLog = new ArrayList<Document>();
				if(subscriber_a.get() != null && subscriber_a.get().size() != 0) keysOfRpAuthLog = subscriber_a.get();
				Iterator<Document> rpit = keysOfRpAuthLog.iterator();
				while(rpit.hasNext()) {
					Document obj = rpit.next();
					// Null or empty log documents are skipped for key counting but still counted
					// in authentications, which is the size of the whole list.
					if(obj != null && !obj.isEmpty()) {
						if(currentGroupCheckCids.indexOf(obj.getString("cid")) == -1) {
							SubScriberHelpers.PrintDocumentSubscriber subscriber_c = new SubScriberHelpers.PrintDocumentSubscriber();
							server.mongoStorage.credentials.find(Filters.eq("id", obj.getString("cid"))).subscribe(subscriber_c);
							subscriber_c.await();
							// Inside this while loop, continue moves on to the next log, leaving
							// the unmatched cid uncounted.
							if(subscriber_c.get() == null || subscriber_c.get().size() == 0) { continue; }
							Document existedCid = subscriber_c.get().stream().findFirst().get();
							if (existedCid != null && !existedCid.isEmpty()) {
								currentGroupCheckCids.add(obj.getString("cid"));
							}
						}
					}
				}
				int keysOfRpTotal = currentGroupCheckCids.size();
				long authenticationsOfRpTotal = keysOfRpAuthLog.size();
				// Save the result to statistics db
				Document filter = new Document();
				Document payload = new Document();
				filter.append("rpId", rp.getObjectId("_id").toString());
				payload.append("origin", rp.getString("origin"));
				payload.append("state", rp.get("state", Number.class).intValue());
				payload.append("company", rp.getString("company"));
				payload.append("users", usersOfRpTotal);
				payload.append("keys", keysOfRpTotal);
				payload.append("authentications", authenticationsOfRpTotal);
				payload.append("period", "all_time");
				payload.append("time", Instant.now().toEpochMilli());
				payload.append("expires", rpExpireTime.has(rpId) ? rpExpireTime.getLong(rpId) : 0L);
				payload.append("createdAt", rp.get("createTime", Number.class).longValue());
				// Now save the statistics to db
				final Document update = new Document("$set", payload);
				// findOneAndUpdate with upsert has the same stored effect as updateOne here; the
				// returned document is awaited only to keep the writes sequential and is not read.
				FindOneAndUpdateOptions options = new FindOneAndUpdateOptions().upsert(true);
				SubScriberHelpers.PrintDocumentSubscriber subscriber_up = new SubScriberHelpers.PrintDocumentSubscriber();
				server.mongoStorage.statistics.findOneAndUpdate(filter, update, options).subscribe(subscriber_up);
				subscriber_up.await();
			}
		}
		catch(Exception e) { logger.error("each_rp_statistics {}", e.getMessage()); }
	}

	/**
	 * For each customer company with state 0 (one fixed name is excluded), sorted by name, this
	 * finds whether the given rpId is a non-deleted RP of that company and skips the company if
	 * not; for a match it upserts a customermanagements document keyed by company name.
	 */
	public static void customer_management(String rpId) throws InvalidAppIdException, CertificateException {
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			// Only the given RP's expiry info is loaded, so any other RP of the company that is
			// not a key in rpExpireTime gets expire -1 in the rps list.
			JSONObject rpExpireTime = relyingParty.getRPExpireInfo(rpId);
			// statistics only includes the customer companies.
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			// The projection keeps name, createTime and owner; owner holds a user id here and is
			// replaced by that user's name further down.
			server.mongoStorage.company.find(Filters.and(Filters.eq("state", 0), Filters.ne("name", "AuthenTrend")))
				   .projection(Projections.include("name", "createTime", "owner")).sort(Sorts.ascending("name")).subscribe(subscriber);
			subscriber.await();
			List<Document> companiesAll = new ArrayList<Document>();
			if(subscriber.get() == null || subscriber.get().size() == 0) { companiesAll = new ArrayList<Document>(); }
			else companiesAll = subscriber.get();
			Iterator<Document> iter = companiesAll.iterator();
			while(iter.hasNext()) {
				Document company = iter.next();
				Bson _filter = Filters.and(
						Filters.eq("_id", new ObjectId(rpId)), 
						Filters.eq("company", company.getString("name")), 
						Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId()));
				SubScriberHelpers.PrintObjectIdSubscriber subscriber_r = new SubScriberHelpers.PrintObjectIdSubscriber();
				// _filter combines the _id and the company, so this distinct returns at most the
				// given RP, and the totals below cover only that RP.
				server.mongoStorage.relyingparty.distinct("_id", _filter, ObjectId.class).subscribe(subscriber_r);
				subscriber_r.await();
				List<ObjectId> _rpIdsArrOfEachCompany = new ArrayList<ObjectId>();
				// Companies that do not own the given rpId, or whose matching RP is deleted, get
				// no write and keep their existing customermanagements document.
				if(subscriber_r.get() == null || subscriber_r.get().size() == 0) continue;
				else _rpIdsArrOfEachCompany = subscriber_r.get();
				ArrayList<String> rpIdsArrOfEachCompany = new ArrayList<String>();
				_rpIdsArrOfEachCompany.forEach(rpid -> rpIdsArrOfEachCompany.add(rpid.toString()));
				SubScriberHelpers.OperationSubscriber<Long> subscriber_u = new SubScriberHelpers.OperationSubscriber<Long>();
				server.mongoStorage.users.countDocuments(Filters.and(
			            Filters.in("rpId", rpIdsArrOfEachCompany),
			            Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()),
			            Filters.eq("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId()))).subscribe(subscriber_u);
				subscriber_u.await();
				long userTotal = subscriber_u.get().get(0);
				Bson keysTotalFindQuery = Filters.and(
						Filters.in("rpId", rpIdsArrOfEachCompany),
						Filters.in("action", Arrays.asList(3, 5)),
						Filters.eq("result", Boolean.TRUE));
				SubScriberHelpers.OperationSubscriber<Long> subscriber_a = new SubScriberHelpers.OperationSubscriber<Long>();
				// authTotal counts all matching logs, while the distinct cid query below feeds the
				// key count.
				server.mongoStorage.authlogs.countDocuments(keysTotalFindQuery).subscribe(subscriber_a);
				subscriber_a.await();
				long authTotal = subscriber_a.get().get(0);
				SubScriberHelpers.PrintStringSubscriber subscriber_au = new SubScriberHelpers.PrintStringSubscriber();
				server.mongoStorage.authlogs.distinct("cid", keysTotalFindQuery, String.class).subscribe(subscriber_au);
				subscriber_au.await();
				List<String> keysOfCompany = new ArrayList<String>();
				if(subscriber_au.get() == null || subscriber_au.get().size() == 0) { keysOfCompany = new ArrayList<String>(); }
				else keysOfCompany = subscriber_au.get();
				ArrayList<String> currentCheckCidsOfCompanies = new ArrayList<String>();
				// Distinct cids are kept only if a credentials document with that id exists;
				// inside this lambda, return skips to the next cid.
				keysOfCompany.forEach(keyofCompany -> {
					if(!Strings.isNullOrEmpty(keyofCompany) && currentCheckCidsOfCompanies.indexOf(keyofCompany) < 0) {
						SubScriberHelpers.PrintDocumentSubscriber subscriber_c1 = new SubScriberHelpers.PrintDocumentSubscriber();
						server.mongoStorage.credentials.find(Filters.eq("id", keyofCompany)).subscribe(subscriber_c1);
						subscriber_c1.await();
						if(subscriber_c1.get() == null || subscriber_c1.get().size() == 0) return;
						Document existedCid = subscriber_c1.get().stream().findFirst().get();
						if(existedCid != null) {
							currentCheckCidsOfCompanies.add(keyofCompany);
						}
					}
				});
				int keyTotal = currentCheckCidsOfCompanies.size();
				// each company should contain its rp related infos.
				SubScriberHelpers.PrintDocumentSubscriber subscriber_rr = new SubScriberHelpers.PrintDocumentSubscriber();
				// The rps list covers every non-deleted RP of the company, not only the given one,
				// even though the totals above are for the given RP alone.
				server.mongoStorage.relyingparty.find(Filters.and(Filters.eq("company", company.getString("name")), Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId()))).subscribe(subscriber_rr);
				subscriber_rr.await();
				List<Document> rawRps = new ArrayList<Document>();
				if(subscriber_rr.get() == null || subscriber_rr.get().size() == 0) rawRps = new ArrayList<Document>();
				else rawRps = subscriber_rr.get();
				ArrayList<Document> rps = new ArrayList<Document>();
				// Each RP entry stores id as a string, name, origin, createTime, status taken from
				// state, and expire, which is -1 when the RP has no expiry entry.
				rawRps.forEach(r -> {
					Document rp = new Document();
					rp.append("id", r.getObjectId("_id").toString());
					rp.append("name", r.getString("name"));
					rp.append("origin", r.getString("origin"));
					rp.append("createTime", r.get("createTime", Number.class).longValue());
					rp.append("status", r.get("state", Number.class).intValue());
					if(rpExpireTime.has(r.getObjectId("_id").toString())) {
						rp.append("expire", rpExpireTime.getLong(r.getObjectId("_id").toString()));
					}
					else rp.append("expire", -1);
					rps.add(rp);
				});
				SubScriberHelpers.PrintDocumentSubscriber subscriber_us = new SubScriberHelpers.PrintDocumentSubscriber();
				// The owner id is read here, before owner is overwritten, and only a user with
				// customer authority is accepted.
				server.mongoStorage.users.find(Filters.and(
						Filters.eq("id", company.getString("owner")), 
						Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_CUSTOMER.getId()))).subscribe(subscriber_us);
	  			subscriber_us.await();
	  			// owner becomes the user's name, or an empty string when no such user exists.
	  			if(subscriber_us.get() == null || subscriber_us.get().size() == 0) { company.append("owner", ""); }
	  			else {
	  				Document owner = subscriber_us.get().stream().findFirst().get();
	  				company.append("owner", owner != null ? owner.getString("name") : "");
	  			}
				company.append("rps", rps);
				company.append("userTotal", userTotal);
				company.append("keyTotal", keyTotal);
				company.append("authTotal", authTotal);
				Document filter = new Document();
				Document payload = new Document();
				filter.append("name", company.getString("name"));
				payload.append("name", company.getString("name"));
				payload.append("owner", company.getString("owner"));
				payload.append("createTime", company.get("createTime", Number.class).longValue());
				payload.append("rps", company.getList("rps", Document.class));
				// Totals are narrowed from long to int when stored.
				payload.append("userTotal", company.get("userTotal", Number.class).intValue());
				payload.append("keyTotal", company.get("keyTotal", Number.class).intValue());
				payload.append("authTotal", company.get("authTotal", Number.class).intValue());
				final Document update = new Document("$set", payload);
				// Upsert keyed by company name gives one customermanagements document per name,
				// rewritten on each run.
				UpdateOptions options = new UpdateOptions().upsert(true);
				SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_c = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
				server.mongoStorage.customermanagements.updateOne(filter, update, options).subscribe(subscriber_c);
				subscriber_c.await();
			}
		}
		catch(Exception e) { logger.error("customer_management({}) {}", rpId, e.getMessage()); }
	}

	/**
	 * Same per-company build as the single-RP overload, but for every non-deleted RP of each
	 * company, using expiry info for all RPs.
	 */
	public static void customer_management() throws InvalidAppIdException, CertificateException {
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			JSONObject rpExpireTime = relyingParty.getRPExpireInfo();
			// statistics only includes the customer companies.
			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.company.find(Filters.and(Filters.eq("state", 0), Filters.ne("name", "AuthenTrend")))
				   .projection(Projections.include("name", "createTime", "owner")).sort(Sorts.ascending("name")).subscribe(subscriber);
			subscriber.await();
			List<Document> companiesAll = new ArrayList<Document>();
			if(subscriber.get() == null || subscriber.get().size() == 0) { companiesAll = new ArrayList<Document>(); }
			else companiesAll = subscriber.get();
			Iterator<Document> iter = companiesAll.iterator();
			while(iter.hasNext()) {
				Document company = iter.next();
				Bson _filter = Filters.and(Filters.eq("company", company.getString("name")), Filters.ne("state", Integer.valueOf(AuthFiRestResource.rp_state.RP_STATE_DELETE.getId())));
				SubScriberHelpers.PrintObjectIdSubscriber subscriber_r = new SubScriberHelpers.PrintObjectIdSubscriber();
				server.mongoStorage.relyingparty.distinct("_id", _filter, ObjectId.class).subscribe(subscriber_r);
				subscriber_r.await();
				// A company with no non-deleted RP is not skipped: the empty id list makes both
				// $in filters match nothing, so it is stored with zero totals and an empty rps
				// list.
				List<ObjectId> _rpIdsArrOfEachCompany = new ArrayList<ObjectId>();
				if(subscriber_r.get() == null || subscriber_r.get().size() == 0) { _rpIdsArrOfEachCompany = new ArrayList<ObjectId>(); }
				else _rpIdsArrOfEachCompany = subscriber_r.get();
				ArrayList<String> rpIdsArrOfEachCompany = new ArrayList<String>();
				_rpIdsArrOfEachCompany.forEach(rpid -> rpIdsArrOfEachCompany.add(rpid.toString()));
				SubScriberHelpers.OperationSubscriber<Long> subscriber_u = new SubScriberHelpers.OperationSubscriber<Long>();
				server.mongoStorage.users.countDocuments(Filters.and(
			            Filters.in("rpId", rpIdsArrOfEachCompany),
			            Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()),
			            Filters.eq("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId()))).subscribe(subscriber_u);
				subscriber_u.await();
				long userTotal = subscriber_u.get().get(0);
				Bson keysTotalFindQuery = Filters.and(
						Filters.in("rpId", rpIdsArrOfEachCompany),
						Filters.in("action", Arrays.asList(3, 5)),
						Filters.eq("result", Boolean.TRUE));
				SubScriberHelpers.OperationSubscriber<Long> subscriber_a = new SubScriberHelpers.OperationSubscriber<Long>();
				server.mongoStorage.authlogs.countDocuments(keysTotalFindQuery).subscribe(subscriber_a);
				subscriber_a.await();
				long authTotal = subscriber_a.get().get(0);
				SubScriberHelpers.PrintStringSubscriber subscriber_au = new SubScriberHelpers.PrintStringSubscriber();
				server.mongoStorage.authlogs.distinct("cid", keysTotalFindQuery, String.class).subscribe(subscriber_au);
				subscriber_au.await();
				List<String> keysOfCompany = new ArrayList<String>();
				if(subscriber_au.get() == null || subscriber_au.get().size() == 0) { keysOfCompany = new ArrayList<String>(); }
				else keysOfCompany = subscriber_au.get();
				ArrayList<String> currentCheckCidsOfCompanies = new ArrayList<String>();
				// As above, a cid counts only when a credential with that id exists.
				keysOfCompany.forEach(keyofCompany -> {
					if(!Strings.isNullOrEmpty(keyofCompany) && currentCheckCidsOfCompanies.indexOf(keyofCompany) < 0) {
						SubScriberHelpers.PrintDocumentSubscriber subscriber_c1 = new SubScriberHelpers.PrintDocumentSubscriber();
						server.mongoStorage.credentials.find(Filters.eq("id", keyofCompany)).subscribe(subscriber_c1);
						subscriber_c1.await();
						if(subscriber_c1.get() == null || subscriber_c1.get().size() == 0) return;
						Document existedCid = subscriber_c1.get().stream().findFirst().get();
						if(existedCid != null) {
							currentCheckCidsOfCompanies.add(keyofCompany);
						}
					}
				});
				int keyTotal = currentCheckCidsOfCompanies.size();
				// each company should contain its rp related infos.
				SubScriberHelpers.PrintDocumentSubscriber subscriber_rr = new SubScriberHelpers.PrintDocumentSubscriber();
				server.mongoStorage.relyingparty.find(Filters.and(Filters.eq("company", company.getString("name")), Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId()))).subscribe(subscriber_rr);
				subscriber_rr.await();
				List<Document> rawRps = new ArrayList<Document>();
				if(subscriber_rr.get() == null || subscriber_rr.get().size() == 0) rawRps = new ArrayList<Document>();
				else rawRps = subscriber_rr.get();
				ArrayList<Document> rps = new ArrayList<Document>();
				rawRps.forEach(r -> {
					Document rp = new Document();
					rp.append("id", r.getObjectId("_id").toString());
					rp.append("name", r.getString("name"));
					rp.append("origin", r.getString("origin"));
					rp.append("createTime", r.get("createTime", Number.class).longValue());
					rp.append("status", r.get("state", Number.class).intValue());
					if(rpExpireTime.has(r.getObjectId("_id").toString())) {
						rp.append("expire", rpExpireTime.getLong(r.getObjectId("_id").toString()));
					}
					else rp.append("expire", -1);
					rps.add(rp);
				});
				SubScriberHelpers.PrintDocumentSubscriber subscriber_us = new SubScriberHelpers.PrintDocumentSubscriber();
				server.mongoStorage.users.find(Filters.and(
						Filters.eq("id", company.getString("owner")), 
						Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_CUSTOMER.getId())
				)).subscribe(subscriber_us);
	  			subscriber_us.await();
	  			if(subscriber_us.get() == null || subscriber_us.get().size() == 0) { company.append("owner", ""); }
	  			else {
	  				Document owner = subscriber_us.get().stream().findFirst().get();
	  				company.append("owner", owner != null ? owner.getString("name") : "");
	  			}
				company.append("rps", rps);
				company.append("userTotal", userTotal);
				company.append("keyTotal", keyTotal);
				company.append("authTotal", authTotal);
				Document filter = new Document();
				Document payload = new Document();
				filter.append("name", company.getString("name"));
				payload.append("name", company.getString("name"));
				payload.append("owner", company.getString("owner"));
				payload.append("createTime", company.get("createTime", Number.class).longValue());
				payload.append("rps", company.getList("rps", Document.class));
				payload.append("userTotal", company.get("userTotal", Number.class).intValue());
				payload.append("keyTotal", company.get("keyTotal", Number.class).intValue());
				payload.append("authTotal", company.get("authTotal", Number.class).intValue());
				final Document update = new Document("$set", payload);
				UpdateOptions options = new UpdateOptions().upsert(true);
				SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_c = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
				server.mongoStorage.customermanagements.updateOne(filter, update, options).subscribe(subscriber_c);
				subscriber_c.await();
			}
		}
		catch(Exception e) { logger.error("customer_management {}", e.getMessage()); }
	}

	/**
	 * For each month of year in the company's timezone: skips months already stored as done, skips
	 * months that ended before the RP was created, stops at the first month that has not begun,
	 * then upserts the month's totals into rp_statistics and its per-url login counts into
	 * rp_subdomainauthcounts.
	 */
	private static void management_console(Document countingRp, int year, String timezone) throws InvalidAppIdException, CertificateException {
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			// A null RP becomes an error that the catch below only logs.
			if(countingRp == null) throw new RuntimeException("error_invalid_rp");
			long currentTime = Instant.now().toEpochMilli();
			long veryFirstTime = countingRp.get("createTime", Number.class).longValue();
			for(int month=1;month<13;month++) {
				// search is data has not done
				SubScriberHelpers.PrintDocumentSubscriber subscriber_rp = new SubScriberHelpers.PrintDocumentSubscriber();
				server.mongoStorage.rp_statistics.find(Filters.and(Filters.eq("rpId", countingRp.getObjectId("_id").toString()), Filters.eq("year", year), Filters.eq("month", month), Filters.eq("done", true))).subscribe(subscriber_rp);
				subscriber_rp.await();
				Document statistic;
				if(subscriber_rp.get() == null || subscriber_rp.get().size() == 0) statistic = null;
				else statistic = subscriber_rp.get().stream().findFirst().get();
				if(statistic == null || statistic.isEmpty()) { // if data is done, check next month
					// The z pattern parses the trailing timezone text; a value it cannot parse
					// throws, and because the catch sits outside the month loop, the remaining
					// months of this year are abandoned.
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z");
					String by = tools.paddingNumber(year, 4);
					String bm = tools.paddingNumber(month, 2);
					// December rolls over: month 12 of year Y ends at Y+1-01-01 00:00:00.000 in
					// the same zone, and the other months end on the first day of the next month.
					String ey = tools.paddingNumber(month==12?year+1:year, 4);
					String em = month == 12 ? "01" : tools.paddingNumber(month+1, 2);
					String _beginTime = String.format("%s-%s-01", by, bm) + " 00:00:00.000";
					String _endTime = String.format("%s-%s-01", ey, em) + " 00:00:00.000";
					String beginTimeWithTz = _beginTime + " " + timezone;
					String endTimeWithTz = _endTime + " " + timezone;
					// The pattern needs a four-digit year and a two-digit month, so the padded
					// strings must have exactly those widths for the parse to succeed.
					long beginTime = ZonedDateTime.parse(beginTimeWithTz, formatter).toInstant().toEpochMilli();
					long endTime = ZonedDateTime.parse(endTimeWithTz, formatter).toInstant().toEpochMilli();
					// Only months ending after the RP's createTime are computed; e.g. an RP
					// created mid-month computes that month but skips every earlier one without
					// writing.
					if(endTime > veryFirstTime) {
						if(beginTime > currentTime) { break; } // stop processing because there is nothing to be calculated.
						SubScriberHelpers.OperationSubscriber<Long> subscriber_u = new SubScriberHelpers.OperationSubscriber<Long>();
						// New end users of any state created within the month, begin inclusive and
						// end exclusive.
						server.mongoStorage.users.countDocuments(Filters.and(Filters.eq("rpId", countingRp.getObjectId("_id").toString()), Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()), Filters.gte("createTime", beginTime), Filters.lt("createTime", endTime))).subscribe(subscriber_u);
						subscriber_u.await();
						long newUserCountBetweenPeriod = subscriber_u.get().get(0);
						SubScriberHelpers.PrintDocumentSubscriber subscriber_us = new SubScriberHelpers.PrintDocumentSubscriber();
						// This query has no authority filter, so users of every authority created
						// before the month are candidates for the still-active count.
						server.mongoStorage.users.find(Filters.and(Filters.eq("rpId", countingRp.getObjectId("_id").toString()), Filters.lt("createTime", beginTime))).subscribe(subscriber_us);
						subscriber_us.await();
						List<Document> userInfoBeforePeriod = new ArrayList<Document>();
						if(subscriber_us.get() == null || subscriber_us.get().size() == 0) userInfoBeforePeriod = new ArrayList<Document>();
						else userInfoBeforePeriod = subscriber_us.get();
						// count users created before the period that are still active
						AtomicInteger userCountsBeforePeriod = new AtomicInteger();
						// A user is counted when their latest active record before end exists and
						// no non-active record falls after it and at or before begin; one lookup
						// pair runs per user, and inside the lambda, return means not counted.
						userInfoBeforePeriod.forEach(u -> {
							SubScriberHelpers.PrintDocumentSubscriber subscriber_ust1 = new SubScriberHelpers.PrintDocumentSubscriber();
			            	server.mongoStorage.ustatehistory.find(Filters.and(Filters.eq("uId", u.getString("id")), Filters.eq("rpId", u.getString("rpId")),
			            			Filters.lt("time", endTime), Filters.eq("newState", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId())))
			            	.sort(Sorts.descending("time")).subscribe(subscriber_ust1);
			            	subscriber_ust1.await();
			            	if(subscriber_ust1.get() == null || subscriber_ust1.get().size() == 0) { return; }
			            	Document userActiveRecords = subscriber_ust1.get().stream().findFirst().get(); // exists.
			            	if(userActiveRecords == null) { return; }
			            	SubScriberHelpers.PrintDocumentSubscriber subscriber_usta1 = new SubScriberHelpers.PrintDocumentSubscriber();
			            	server.mongoStorage.ustatehistory.find(Filters.and(Filters.eq("uId", u.getString("id")), Filters.eq("rpId", u.getString("rpId")), 
			            			Filters.gt("time", userActiveRecords.get("time", Number.class).longValue()), Filters.lte("time", beginTime), Filters.ne("newState", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId())))
			            	.sort(Sorts.descending("time")).subscribe(subscriber_usta1);
			            	subscriber_usta1.await();
			            	List<Document> userStateRecords = new ArrayList<Document>();
			            	if(subscriber_usta1.get() == null || subscriber_usta1.get().size() == 0) userStateRecords = new ArrayList<Document>();
			            	else userStateRecords = subscriber_usta1.get();
			            	if(userStateRecords.size() <= 0) { userCountsBeforePeriod.addAndGet(1); } // meaning still is active
						});
						SubScriberHelpers.PrintStringSubscriber subscriber_a = new SubScriberHelpers.PrintStringSubscriber();
						// credentialSum is the number of distinct cids with successful action 3 or
						// 5 logs in the month; unlike the other methods, no credentials existence
						// check is made.
						server.mongoStorage.authlogs.distinct("cid", Filters.and(Filters.eq("rpId", countingRp.getObjectId("_id").toString()), 
								Filters.in("action", Arrays.asList(3, 5)),
								Filters.eq("result", Boolean.TRUE), Filters.gte("time", beginTime), Filters.lt("time", endTime)), String.class).subscribe(subscriber_a);
						subscriber_a.await();
						List<String> monthlyAuthKeys = new ArrayList<String>();
						if(subscriber_a.get() == null || subscriber_a.get().size() == 0) monthlyAuthKeys = new ArrayList<String>();
						else monthlyAuthKeys = subscriber_a.get();
						SubScriberHelpers.PrintDocumentSubscriber subscriber_authlogs = new SubScriberHelpers.PrintDocumentSubscriber();
						server.mongoStorage.authlogs.find(Filters.and(Filters.eq("rpId", countingRp.getObjectId("_id").toString()), 
								Filters.in("action", Arrays.asList(3, 5)),
								Filters.eq("result", Boolean.TRUE), Filters.gte("time", beginTime), Filters.lt("time", endTime))).subscribe(subscriber_authlogs);
						subscriber_authlogs.await();
						List<Document> monthlyLoginRecords = new ArrayList<Document>();
						if(subscriber_authlogs.get() == null || subscriber_authlogs.get().size() == 0) monthlyLoginRecords = new ArrayList<Document>();
						else monthlyLoginRecords = subscriber_authlogs.get();
						int monthlyLoginCount = monthlyLoginRecords.size();
						// currently will not check the service-url host name is existed or not.
						JSONObject eachSubdomainLoginCount = new JSONObject();
						// Tallies logins per serviceURL; e.g. records a, a, b give {a: 2, b: 1},
						// and the values are stored as separate rows below.
						monthlyLoginRecords.forEach(record -> {
							if(eachSubdomainLoginCount.has(record.getString("serviceURL"))) {
								int count = eachSubdomainLoginCount.getInt(record.getString("serviceURL"));
								eachSubdomainLoginCount.put(record.getString("serviceURL"), count + 1);
							}
							else eachSubdomainLoginCount.put(record.getString("serviceURL"), 1);
						});
						// 0. search the data in rp_statistics table, check done field, 
						// 1. if done is false, start investigate otherwise skip the month. 
						// 2. save the data, save the all subdomains authentication related count of this month. 
						boolean done = false;
						// done becomes true only when the month has fully ended, so the current
						// month is recomputed on every run, while finished months are skipped by
						// the done check on later runs.
						if(currentTime > endTime) {
							done = true;
						}
						Document filter = new Document();
						Document payload = new Document();
						filter.append("rpId", countingRp.getObjectId("_id").toString());
						filter.append("year", year);
						filter.append("month", month);
						payload.append("rpId", countingRp.getObjectId("_id").toString());
						payload.append("year", year);
						payload.append("month", month);
						payload.append("newUserSum", newUserCountBetweenPeriod);
						// userSum adds the month's new users to the earlier users counted as still
						// active; e.g. 5 new plus 20 earlier gives 25.
						payload.append("userSum", newUserCountBetweenPeriod + userCountsBeforePeriod.get()); // sum
						payload.append("credentialSum", monthlyAuthKeys.size());
						payload.append("authLogSum", monthlyLoginCount);
						payload.append("done", done);
						Document update = new Document("$set", payload);
						SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_ust = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
						// The same upsert options are reused for the per-url rows below.
						UpdateOptions options = new UpdateOptions().upsert(true);
						server.mongoStorage.rp_statistics.updateOne(filter, update, options).subscribe(subscriber_ust);
						subscriber_ust.await();
						// 3. save the auth count of each subdomain.
						Iterator<String> urls = eachSubdomainLoginCount.keys();
						while(urls.hasNext()) {
							String url = urls.next();
							filter = new Document();
							payload = new Document();
							filter.append("rpId", countingRp.getObjectId("_id").toString());
							filter.append("year", year);
							filter.append("month", month);
							// rpId, year, month and url form the row key, giving one row per url
							// per month, which getRpLoginCountsForYear relies on when it assigns
							// named url counts.
							filter.append("url", url);
							payload.append("rpId", countingRp.getObjectId("_id").toString());
							payload.append("year", year);
							payload.append("month", month);
							payload.append("url", url);
							payload.append("count", eachSubdomainLoginCount.getInt(url));
							update = new Document("$set", payload);
							SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_usta = new SubScriberHelpers.OperationSubscriber<UpdateResult>();
							server.mongoStorage.rp_subdomainauthcounts.updateOne(filter, update, options).subscribe(subscriber_usta);
							subscriber_usta.await();
						}
					}
				}
			}
		}
		catch(Exception e) { logger.error("management_console {}", e.getMessage()); }
	}

	public static void management_console_get() throws InvalidAppIdException, CertificateException {
		// With SERVER_URL unset or empty, a fallback literal origin stands in for the deploying
		// service.
		final String deployRP = Strings.isNullOrEmpty(System.getenv("SERVER_URL")) ? "service.example" : System.getenv("SERVER_URL");
		try {
			final WebAuthnServer server = WebAuthnServer.getInstance();
			SubScriberHelpers.PrintDocumentSubscriber subscriber_company = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.company.find(Filters.ne("name", "AuthenTrend")).subscribe(subscriber_company);
			subscriber_company.await();
			List<Document> companiesInfo = subscriber_company.get();
			JSONObject companyTimezone = new JSONObject();
			// Duplicate company names keep the last timezone; org.json removes a key when the
			// value put is null, so companies without a timezone have no entry.
			companiesInfo.forEach(c -> companyTimezone.put(c.getString("name"), c.getString("timezone")));
			
			SubScriberHelpers.PrintDocumentSubscriber subscriber_relyingparty = new SubScriberHelpers.PrintDocumentSubscriber();
			// Every RP whose origin differs from deployRP is loaded, whatever its state.
			server.mongoStorage.relyingparty.find(Filters.ne("origin", deployRP)).subscribe(subscriber_relyingparty);
			subscriber_relyingparty.await();
			List<Document> rpIdsArr = new ArrayList<Document>();
			if(subscriber_relyingparty.get() == null || subscriber_relyingparty.get().size() == 0) rpIdsArr = new ArrayList<Document>();
			else rpIdsArr = subscriber_relyingparty.get();
			rpIdsArr.forEach(rp -> {
				Document existedRP = rp;
				// The current year comes from the system default zone, not from the company's
				// timezone.
				LocalDate today = LocalDate.now();
		    	int thisYear = today.getYear();
				try {
					String companyName = existedRP.getString("company");
					// RPs whose company has no timezone entry are skipped entirely.
					if(companyTimezone.has(companyName)) {
						// last year first, so that its December is finished after the new year
						management_console(existedRP, thisYear - 1, companyTimezone.getString(companyName));
						// Any exception escaping these calls is rethrown as a RuntimeException,
						// which ends the forEach for all remaining RPs and is logged by the outer
						// catch.
						management_console(existedRP, thisYear, companyTimezone.getString(companyName));
					}
				}
				catch(Exception e1) { throw new RuntimeException(String.format("management_console error %s", e1.getMessage())); }
			});
		}
		catch(Exception e) { logger.error("{}", e.getMessage()); }
	}

}
