/*
 * Builds summary documents for customer companies and their relying parties by reading several
 * MongoDB collections through the WebAuthnServer singleton. GetCompanyRpListInfo loads the
 * matching companies and runs GenerateTargetCompanyandRpInfo on each of them in parallel. That
 * method looks up the relying party whose origin is SERVER_URL, the company owner among that
 * relying party's users, the company's non-deleted relying parties and its usage totals. It
 * summarizes each relying party with GenRelyingPartyItem. Every query subscribes a
 * PrintDocumentSubscriber and blocks on await before reading results, and a missing lookup yields
 * an empty Document that callers drop.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; the private constructor stops instantiation.
 */
public final class custManagement {
    private custManagement() {}

    private static final Logger logger = LoggerFactory.getLogger(custManagement.class);

    /**
     * Expects rpObj to carry _id, name, origin and createTime, and returns an empty Document when
     * no subscription log entry for it has begun yet.
     */
    public static Document GenRelyingPartyItem(Document rpObj) throws InvalidAppIdException, CertificateException, ExecutionException, InterruptedException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        
        // get current time
        long currentTime = Instant.now().toEpochMilli();
        // Log entries hold the relying party id as a string, so _id is compared through toString.
        Bson filter_rpid = Filters.eq("rpId", rpObj.get("_id").toString());
        // Keeping only entries with begins at or before now leaves out subscriptions scheduled for
        // the future.
        Bson filter_begins = Filters.lte("begins", currentTime);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.subscriptionlog.find(Filters.and(filter_rpid, filter_begins)).subscribe(subscriber);
        // Results are read only after await returns, so each query completes before the next step.
        subscriber.await();

        List<Document> rps = null;
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            return new Document();
        }
        rps = subscriber.get();
        // the latest subscription log entry decides the current status
        Collections.sort(rps, Comparator.comparingLong(p -> p.get("time", Number.class).longValue()));
        // After the ascending sort the last element has the largest time; with entries at times
        // 100 and 250, the 250 entry supplies status and expire. Collections.sort is stable, so on
        // a tie the later entry in query order wins.
        Document lastActiveSubscriptionLog = rps.get(rps.size() - 1);
        Document rtn = new Document();
                        
        rtn.append("id", rpObj.get("_id").toString());
        rtn.append("name", rpObj.getString("name"));
        rtn.append("origin", rpObj.getString("origin"));
        rtn.append("createTime", rpObj.get("createTime",Number.class).longValue());
        // A missing state or expires field throws NullPointerException here, and the caller
        // catches it and leaves this relying party out.
        rtn.append("status", lastActiveSubscriptionLog.get("state",Number.class).intValue());
        rtn.append("expire", lastActiveSubscriptionLog.get("expires",Number.class).longValue());
        return rtn;
    }


    /**
     * Runs four lookups in sequence, and any one that finds nothing makes the whole result an
     * empty Document.
     */
    public static Document GenerateTargetCompanyandRpInfo(Document companyObj) throws InvalidAppIdException, CertificateException, ExecutionException, InterruptedException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        // The company owner is searched only among users of the relying party whose origin equals
        // the SERVER_URL environment variable.
        Bson filter_authfiRp = Filters.eq("origin", System.getenv("SERVER_URL"));
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_authfiRp).subscribe(subscriber);
        subscriber.await();

        Document authfiRp = null;
        if (subscriber.get() == null || subscriber.get().isEmpty()){
            return new Document();
        }
        // When several relying parties match, the first one returned is used.
        authfiRp = subscriber.get().stream().findFirst().get();

        Bson filter_rpId = Filters.eq("rpId", authfiRp.get("_id").toString());
        // The company's owner field is matched against a user's id, and the owner's name is copied
        // into the result.
        Bson filter_id = Filters.eq("id", companyObj.getString("owner"));
        SubScriberHelpers.PrintDocumentSubscriber subscriber11 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(Filters.and(filter_rpId, filter_id)).subscribe(subscriber11);
        subscriber11.await();

        Document companyOwner = null;
        if (subscriber11.get() == null || subscriber11.get().isEmpty()){
            return new Document();
        }
        companyOwner = subscriber11.get().stream().findFirst().get();

        Bson filter_company = Filters.eq("company", companyObj.getString("name"));
        Bson filter_ne_state = Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
        SubScriberHelpers.PrintDocumentSubscriber subscriber21 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(Filters.and(filter_company, filter_ne_state)).sort(Sorts.ascending("createTime")).subscribe(subscriber21);
        subscriber21.await();
        
        // A company whose relying parties are all deleted yields an empty result, which
        // GetCompanyRpListInfo drops.
        if (subscriber21.get() == null || subscriber21.get().isEmpty()) {
            return new Document();
        }
        List<Document> relyingParties = subscriber21.get();
        ArrayList<Document> rps = new ArrayList<>();
        for(int i=0;i<relyingParties.size();i++){
            Document company = relyingParties.get(i);

            Document rp = null;
            try {
                rp = GenRelyingPartyItem(company);
                // an RP with no subscription entry begun yet is left out
                if (!rp.isEmpty()) {
                    rps.add(rp);
                }
            } catch (Exception e) {
                // relying parties that fail are left out
            }
            
        }
        // Each summary's createTime comes from its relying party, so this keeps the createTime
        // order of the query.
        Collections.sort(rps, Comparator.comparingLong(p -> p.get("createTime", Number.class).longValue()));

        SubScriberHelpers.PrintDocumentSubscriber subscriber31 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.customermanagements.find(Filters.eq("name", companyObj.getString("name"))).subscribe(subscriber31);
        subscriber31.await();

        Document companyManagement = null;
        // Without a customermanagements record under the company name the company is reported as
        // empty.
        if (subscriber31.get() == null || subscriber31.get().isEmpty()) {
            return new Document();
        }
        companyManagement = subscriber31.get().stream().findFirst().get();
        int userTotal = 0;
        int keyTotal = 0;
        int authTotal = 0;

        if (companyManagement != null) {
            // A missing total field throws NullPointerException, and GetCompanyRpListInfo's catch
            // then drops the whole company.
            userTotal = companyManagement.get("userTotal", Number.class).intValue();
            keyTotal = companyManagement.get("keyTotal", Number.class).intValue();
            authTotal = companyManagement.get("authTotal", Number.class).intValue();
        }
        Document rtn = new Document();
                        
        rtn.append("name", companyObj.getString("name"));
        rtn.append("owner", companyOwner.getString("name"));
        rtn.append("createTime", companyObj.get("createTime",Number.class).longValue());
        rtn.append("rps", rps);
        rtn.append("userTotal", userTotal);
        rtn.append("keyTotal", keyTotal);
        rtn.append("authTotal", authTotal);
        return rtn;
    }

    /**
     * Applies companyFilter to the company collection. The projection keeps exactly the name,
     * createTime and owner fields that GenerateTargetCompanyandRpInfo reads.
     */
    public static ArrayList<Document> GetCompanyRpListInfo(Document companyFilter) throws InvalidAppIdException, CertificateException, ExecutionException, InterruptedException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson projectionFields = Projections.fields(
                Projections.include(
                        "name",
                        "createTime",
                        "owner"
                ),
                Projections.excludeId()
        );
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.company.find(companyFilter).projection(projectionFields).sort(Sorts.ascending("name")).subscribe(subscriber);
        subscriber.await();

        List<Document> customerCompanies = new ArrayList<Document>();
        // With no matching companies the loop below runs zero times and an empty list is returned.
        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            customerCompanies = subscriber.get();
        }

        ArrayList<Document> companiesInfo = new ArrayList<Document>();
        // The lambda needs an effectively final reference, and customerCompanies is reassigned
        // above.
        List<Document> finalCustomerCompanies = customerCompanies;
        // Companies are processed concurrently, so additions land in no fixed order and the name
        // order from the query is lost.
        IntStream.range(0, customerCompanies.size()).parallel().forEach(
                i -> {
                    try {
                        Document it = finalCustomerCompanies.get(i);
                        Document company = GenerateTargetCompanyandRpInfo(it);
                        
                        if (company != null && !company.isEmpty()) {
                            // the list is filled from several threads
                            synchronized (companiesInfo) {
                                companiesInfo.add(company);
                            }
                        }
                    } catch (Exception e) {
                        // companies that fail are left out
                    }
            }
        );
        // Restores a fixed order by company createTime; companies created at 300 and 120 come out
        // as 120 then 300, whatever order the threads finished in.
        Collections.sort(companiesInfo, Comparator.comparingLong(p  -> p.get("createTime", Number.class).longValue()));
        return companiesInfo;
    }
}
