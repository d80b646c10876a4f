/*
 * Manages company records that hold a name, a state (0 active, 1 deleted), an owner id and a
 * manager list of ids. Every operation first finds the matching records and blocks on the
 * subscriber's await. It then checks the result and issues one insert or update, so the read and
 * the write are separate round trips. Lookups by name or by manager consider only active records,
 * while asignNewOwner and deleteOwnerByManager match a name in any state. Failures raise
 * RuntimeExceptions carrying an error-code message, except in createNewCompany, which returns
 * null.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class companies {
	private companies() {}

	private static final Logger					logger = LoggerFactory.getLogger(companies.class);

	/**
	 * Returns true when at least one active company has this exact name and the first such record
	 * is non-empty; extra duplicates are not reported here.
	 */
	public static boolean checkCompanyExist(String companyName) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();
		boolean isExist = false;

		Bson filter_name = Filters.eq("name", companyName);
		Bson filter_state = Filters.eq("state", 0); //active

		Bson filter = Filters.and(filter_name, filter_state);


		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(filter).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get() == null || subscriber.get().size() == 0)
		{
			return isExist;
		}
		else
		{
			Document result = subscriber.get().stream().findFirst().get();

			if(!(result == null || result.isEmpty()))
			{
				isExist = true;
			}

			return isExist;
		}
	}

	/**
	 * Inserts the JSON object as a new record unless an active company with its "name" already
	 * exists. The duplicate exception is thrown inside the try and caught below. So a duplicate, a
	 * missing "name" key and a database error all end as a logged message and a null return.
	 */
	public static Document createNewCompany(JSONObject newCompanyObj) throws InvalidAppIdException, CertificateException
	{
		try
		{
			WebAuthnServer server = WebAuthnServer.getInstance();

			Bson filter_name = Filters.eq("name", newCompanyObj.getString("name"));
			Bson filter_state = Filters.eq("state", 0); //active

			Bson filter = Filters.and(filter_name, filter_state);


			SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
			server.mongoStorage.company.find(filter).subscribe(subscriber);
			subscriber.await();

			if(subscriber.get() != null && subscriber.get().size() != 0)
			{
				//company already exist
				Document checkExistedCompany = subscriber.get().stream().findFirst().get();

				if(!(checkExistedCompany == null || checkExistedCompany.isEmpty()))
				{
					throw new RuntimeException("error_company_duplicate");
				}				
			}

			// The stored record is exactly the caller's JSON and no state, createTime or manager
			// fields are added here. A record without state 0 is never found by the active-only
			// lookups in this class.
			Document newCompany = Document.parse(newCompanyObj.toString());

			//create new company
			SubScriberHelpers.OperationSubscriber<InsertOneResult> insertSubscriber = new SubScriberHelpers.OperationSubscriber<InsertOneResult>();
			server.mongoStorage.company.insertOne(newCompany).subscribe(insertSubscriber);
			insertSubscriber.await();

			return newCompany;
		}
		catch(Exception e)
		{
			logger.error("createNewCompany: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Requires exactly one active company with the name: none throws error_not_find_company, and
	 * two or more throw error_company_duplicate.
	 */
	public static Document getCompanyByName(String companyName) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();

		Bson filter_name = Filters.eq("name", companyName);
		Bson filter_state = Filters.eq("state", 0); //active

		Bson filter = Filters.and(filter_name, filter_state);

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(filter).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get() == null || subscriber.get().size() == 0)
		{
			throw new RuntimeException("error_not_find_company");
		}

		long count = subscriber.get().stream().count();

		Document company = subscriber.get().stream().findFirst().get();

		if(company == null)
		{
			throw new RuntimeException("error_not_find_company");
		}	
		else if(count != 1)
		{
			throw new RuntimeException("error_company_duplicate");
		}	

		return company;
	}

	public static Document getCompanyByUid(String uid) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();

		// $in against an array field matches when any element of manager equals uid, so this finds
		// the active companies the user manages. More than one match throws
		// error_company_duplicate.
		Bson filter_manager = Filters.in("manager", new ArrayList<String>(Arrays.asList(uid)));
		Bson filter_state = Filters.eq("state", 0); //active

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(Filters.and(filter_manager, filter_state)).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get() == null || subscriber.get().size() == 0)
		{
			throw new RuntimeException("error_not_find_company");
		}

		long count = subscriber.get().stream().count();

		Document company = subscriber.get().stream().findFirst().get();

		if(company == null)
		{
			throw new RuntimeException("error_not_find_company");
		}		
		else if(count > 1)
		{
			throw new RuntimeException("error_company_duplicate");
		}

		return company;
	}

	/**
	 * Adds newManagerId to the first active company with this name and returns a JSON summary of
	 * it. An id already present causes no write, yet updateTime is still reported as now.
	 */
	public static JSONObject addNewManager(String companyName, String newManagerId) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();
		long currentTime = Instant.now().toEpochMilli();

		Bson filter_name = Filters.eq("name", companyName);
		Bson filter_state = Filters.eq("state", 0); //active

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(Filters.and(filter_name, filter_state)).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get() == null || subscriber.get().size() == 0)
		{
			throw new RuntimeException("error_not_find_company");
		}

		Document targetCompany = subscriber.get().stream().findFirst().get();

		final Class<? extends List> docClazz = new ArrayList<String>().getClass();

		// Read as an ArrayList so it can be appended to; a record without a manager field yields
		// null, and the indexOf below then throws.
		List<String> manager =  (List<String>) targetCompany.get("manager", docClazz);

		if(manager.indexOf(newManagerId) < 0)
		{
			//new manager not exist
			manager.add(newManagerId);

			// Writes the whole updated list back, together with the new updateTime, using the same
			// name and active-state filter as the lookup.
			final Bson updates = Updates.combine(
										Updates.set("manager", manager),
										Updates.set("updateTime", currentTime)
									);

			SubScriberHelpers.OperationSubscriber<UpdateResult> updateSubscriber = new SubScriberHelpers.OperationSubscriber<>();
			server.mongoStorage.company.updateOne(Filters.and(filter_name, filter_state), updates).subscribe(updateSubscriber);
			updateSubscriber.await();
		}

		JSONObject rtn = new JSONObject();
		rtn.put("_id", targetCompany.get("_id").toString());
		rtn.put("name", companyName);
		rtn.put("timeZone", targetCompany.getString("timeZone"));
		rtn.put("url", targetCompany.getString("url"));
		rtn.put("owner", targetCompany.getString("owner"));
		rtn.put("manager", manager);
		// createTime and state are read as Number so that either an int or a long stored value
		// converts.
		rtn.put("createTime", targetCompany.get("createTime", Number.class).longValue());
		rtn.put("updateTime", currentTime);
		rtn.put("state", targetCompany.get("state", Number.class).intValue());

		return rtn;
	}

	//delete manager successed return new company object
	public static JSONObject deleteManager(String companyName, String mangerId) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();
		long currentTime = Instant.now().toEpochMilli();

		Bson filter_name = Filters.eq("name", companyName);
		Bson filter_state = Filters.eq("state", 0); //active
		Bson filter = Filters.and(filter_name, filter_state);

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(filter).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get()==null || subscriber.get().size()==0)
		{
			throw new RuntimeException("error_not_find_company");
		}

		Document targetCompany = subscriber.get().stream().findFirst().get();

		final Class<? extends List> docClazz = new ArrayList<String>().getClass();

		List<String> manager =  (List<String>) targetCompany.get("manager", docClazz);

		//if manager exist, should remove it
		int idx = manager.indexOf(mangerId);
		// idx is an int, so List.remove(int) deletes that one position. An id absent from the list
		// leaves the record untouched, and only the returned updateTime changes.
		if(idx > -1)
		{
			//update company information
			manager.remove(idx);

			final Bson updates = Updates.combine(
										Updates.set("manager", manager),
										Updates.set("updateTime", currentTime)
									);

			//update company
			SubScriberHelpers.OperationSubscriber<UpdateResult> updateSubscriber = new SubScriberHelpers.OperationSubscriber<>();
			server.mongoStorage.company.updateOne(filter, updates).subscribe(updateSubscriber);
			updateSubscriber.await();
		}

		JSONObject rtn = new JSONObject();
		rtn.put("_id", targetCompany.get("_id").toString());
		rtn.put("name", companyName);
		rtn.put("timeZone", targetCompany.getString("timeZone"));
		rtn.put("url", targetCompany.getString("url"));
		rtn.put("owner", targetCompany.getString("owner"));
		rtn.put("manager", targetCompany.get("manager", docClazz));
		rtn.put("createTime", targetCompany.get("createTime", Number.class).longValue());
		rtn.put("updateTime", currentTime);
		rtn.put("state", targetCompany.get("state", Number.class).intValue());

		return rtn;
	}

	/**
	 * Only the current owner can hand over: the filter matches the name and an owner equal to
	 * operator, in any state. The new owner must already be a manager, otherwise
	 * error_invalid_assign_new_owner is thrown before any write.
	 */
	public static void asignNewOwner(String companyName, String operator, String newOwnerId) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();

		Bson filter_name = Filters.eq("name", companyName);
		Bson filter_owner = Filters.eq("owner", operator);

		Bson filter = Filters.and(filter_name, filter_owner);

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(filter).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get() == null || subscriber.get().size() == 0)
		{
			throw new RuntimeException("error_not_find_company");
		}

		List<Document> companies = subscriber.get();

		if(companies.size() == 0)
		{
			//cannot find company
			throw new RuntimeException("error_not_find_company");
		}
		else if(companies.size() > 1)
		{
			//company duplicate 
			throw new RuntimeException("error_company_duplicate");
		}

		Document companyInfo = companies.stream().findFirst().get();
		final Class<? extends List> docClazz = new ArrayList<String>().getClass();
		List<String> manager = companyInfo.get("manager", docClazz);

		if(manager.indexOf(newOwnerId) < 0)
		{
			throw new RuntimeException("error_invalid_assign_new_owner");
		}

		// Only owner and updateTime change; the new owner stays in the manager list, and the
		// manager entries are left as they are.
		final Bson updates = Updates.combine(
			Updates.set("owner", newOwnerId),
			Updates.set("updateTime", Instant.now().toEpochMilli())
			);

		SubScriberHelpers.OperationSubscriber<UpdateResult> updateSubscriber = new SubScriberHelpers.OperationSubscriber<>();
		server.mongoStorage.company.updateOne(filter, updates).subscribe(updateSubscriber);
		updateSubscriber.await();

		return;
	}

	//soft delete company by marking its state as inactive
	public static void deleteCompanyById(String companyId) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();

		long currentTime = Instant.now().toEpochMilli();
		// new ObjectId throws IllegalArgumentException when companyId is not a 24-character hex
		// string, before any database call. Setting state to 1 hides the company from every lookup
		// that filters on state 0, while the record itself remains.
		Bson filter_id = Filters.eq("_id", new ObjectId(companyId));

		final Bson updates = Updates.combine(
			Updates.set("state", 1),
			Updates.set("updateTime", currentTime)
			);

		SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
		server.mongoStorage.company.updateOne(filter_id, updates).subscribe(subscriber);
		subscriber.await();

	}

	/**
	 * Sets owner to newOwnerId on the single company with this name, whatever its state. Unlike
	 * asignNewOwner, it checks neither the current owner nor manager membership, and zero or
	 * several matches throw the usual error codes.
	 */
	public static void deleteOwnerByManager(String companyName, String newOwnerId) throws InvalidAppIdException, CertificateException
	{
		WebAuthnServer server = WebAuthnServer.getInstance();
		Bson filter = Filters.eq("name", companyName);

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.company.find(filter).subscribe(subscriber);
		subscriber.await();

		if(subscriber.get() == null || subscriber.get().size() == 0)
		{
			throw new RuntimeException("error_not_find_company");
		}

		long count = subscriber.get().stream().count();
		if(count == 0)
		{
			throw new RuntimeException("error_not_find_company");
		}
		else if(count > 1)
		{
			throw new RuntimeException("error_company_duplicate");
		}

		Document payload = new Document();
		payload.append("owner", newOwnerId);
		payload.append("updateTime", Instant.now().toEpochMilli());

		Document update = new Document("$set", payload);
		SubScriberHelpers.OperationSubscriber<UpdateResult> updateSubscriber = new SubScriberHelpers.OperationSubscriber<>();
		server.mongoStorage.company.updateOne(filter, update).subscribe(updateSubscriber);
		updateSubscriber.await();
	}
}
