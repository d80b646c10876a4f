/*
 * Builds plain-text emails and sends them through the SendGrid HTTP API for account sign-up,
 * account rescue, admin and manager invitations, activation requests, monthly invoices and
 * subscription-expiry warnings. init must run once before anything else, because its private
 * constructor creates the shared static SendGrid client and loads the system receiver list. Every
 * public static sender hands its finished Mail to send, which posts it to the mail/send endpoint.
 * Most senders choose a subject prefix from the NODE_ENV variable, set a fixed sender address and
 * add one Personalization per recipient. The single-message senders turn a send failure into
 * RuntimeException("error_send_email_fail"), while the two batch senders log a failed send for an
 * entry and go on to the next one.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.sendgrid.Method;
import com.sendgrid.Request;
import com.sendgrid.SendGrid;
import com.sendgrid.helpers.mail.Mail;
import com.sendgrid.helpers.mail.objects.Attachments;
import com.sendgrid.helpers.mail.objects.Content;
import com.sendgrid.helpers.mail.objects.Email;
import com.sendgrid.helpers.mail.objects.Personalization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class sendMail {

    /**
     * Set once by init and never cleared; getInstance only reads it.
     */
    private static sendMail singleton = null;
    private static final Logger logger = LoggerFactory.getLogger(sendMail.class);
    /**
     * Addresses that receive internal notices, empty until the constructor finds
     * SYSTEM_EMAIL_RECEIVER. The value is split on commas as given and nothing is trimmed, so
     * spaces around a comma stay part of an address.
     */
    private static String[] SYSTEM_EMAIL_RECEIVER = {};
    /**
     * Assigned only by the constructor. If a sender runs before init, send dereferences null and
     * throws NullPointerException, which the single-message senders report as
     * error_send_email_fail.
     */
    private static SendGrid sgMail = null;
    /**
     * Placed directly after the SERVER_URL host in the redirect URLs built by the NODE_ENV default
     * branches.
     */
    private static String DEPLOY_PORT = "";
    private static final String AUTHFI_SENDER_EMAIL = "customer.support@mail-sender.example";
    /**
     * Month names indexed from zero. invoices looks up month - 1, so a month of 3 gives March, and
     * a value outside 1 to 12 throws inside that entry's try.
     */
    private static final List<String> Months = new ArrayList<>(List.of("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"));

    /**
     * Values of an entry's form field, compared ignoring case, that choose the period text in
     * NotifyWhenSubscriptionExpire.
     */
    private static final String NOTIFY_FORM_30_DAYS = "30days";
    private static final String NOTIFY_FORM_7_DAYS = "7days";

    /**
     * Creates the instance on the first call and returns the same one afterward. It is
     * synchronized so that concurrent first calls build the client only once.
     */
    public static synchronized sendMail init() throws InvalidAppIdException, CertificateException {
            if (singleton != null) {
                return singleton;
            }

            singleton = new sendMail();

            return singleton;
    }

    /**
     * Never creates the instance and throws AssertionError instead, so startup code must call init
     * first.
     */
    public static sendMail getInstance() throws InvalidAppIdException, CertificateException {
        if (singleton == null)
            throw new AssertionError("run init first");

        return singleton;
    }

    /**
     * Reads the API key from SENDGRID_API_KEY, the host from SENDGRID_HOST (plain HTTP, when set)
     * and the system receivers from SYSTEM_EMAIL_RECEIVER. The client is static, so every static sender shares
     * the one created here.
     */
    private sendMail(){
        String host = System.getenv("SENDGRID_HOST");
        sgMail = new SendGrid(System.getenv("SENDGRID_API_KEY"), host != null);
        if (host != null)
            sgMail.setHost(host);
        if (System.getenv("SYSTEM_EMAIL_RECEIVER") != null)
            SYSTEM_EMAIL_RECEIVER = System.getenv("SYSTEM_EMAIL_RECEIVER").split(",");
    }

    /**
     * Shared path for every sender: it wraps the Mail's JSON in a POST to mail/send on the shared
     * client. An IOException from api goes back to the caller, which handles it in its own way.
     */
    private static void send(Mail mail) throws IOException {
        Request request = new Request();
        request.setMethod(Method.POST);
        request.setEndpoint("mail/send");
        // build serializes the Mail as it stands, so content, personalizations and attachments
        // must all be added before send is called.
        request.setBody(mail.build());
        sgMail.api(request);
    }

    /**
     * Sends the verification code to the new user, then a separate notice about the sign-up to
     * every system receiver.
     */
    public static void newRegisterMail(String verificationCode, String targetEmail, String companyName){

        String mailTitle, notifyMailTitle;
        String tokenValue = new String(Base64.getUrlEncoder().encode(targetEmail.getBytes(StandardCharsets.UTF_8)));
        ArrayList<String> notifyReceiver = new ArrayList<>(List.of(SYSTEM_EMAIL_RECEIVER));

        String mailRedirectURL = String.format("https://%s/login?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        // A String switch compares with equals, so NODE_ENV must match a case exactly, including
        // letter case. Any other value falls to default.
        switch (System.getenv("NODE_ENV")){

            case "development":
                mailTitle = "[AT.AuthFi - Stage] Please verify your email to get started";
                notifyMailTitle = String.format("[AT.AuthFi - Stage]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
                break;

            case "production_jp_mirror_1":
                mailTitle = "[AT.AuthFi] Please verify your email to get started";
                notifyMailTitle = String.format("[AT.AuthFi]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
                break;

            case "production_europe":
                mailTitle = "[AT.AuthFi] Please verify your email to get started";
                notifyMailTitle = String.format("[AT.AuthFi Europe]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
                break;

            case "on_premise":
                mailTitle = "[AT.AuthFi On Premise] Please verify your email to get started";
                notifyMailTitle = String.format("[AT.AuthFi On Premise]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
                break;

            default:
                mailTitle = "[AT.AuthFi Test] Please verify your email to get started";
                notifyMailTitle = String.format("[AT.AuthFi Test]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
                // Only the default branch rebuilds the link, putting DEPLOY_PORT directly after
                // the SERVER_URL host.
                mailRedirectURL = String.format("https://%s%s/login?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
                break;

        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        // A single Personalization for the new user; the subject set on the Mail applies to it.
        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        // The three %s slots take, in order, the company name as the greeting, the code inside
        // brackets and the redirect URL.
        var msg = """
            Hi %s,
            
            Welcome to AT.AuthFi! Please enter the code below to continue with your AT.AuthFi account:
            Email Verification Code: [%s]
            Please note the code will expire in 48 hours.
            Please contact our customer service team if you have any questions.
            Redirect URL: %s
            
            Sincerely,
            Corvane, AT.AuthFi
            """.formatted(companyName, verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        // notify mail to the service team
        Mail notifyMail = new Mail();
        notifyMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        notifyMail.setSubject(notifyMailTitle);

        // Each receiver gets its own Personalization, so each copy is addressed to that receiver
        // alone rather than one message listing them all.
        for (String notifyName: notifyReceiver){
            Personalization personalizationNotify = new Personalization();
            personalizationNotify.addTo(new Email(notifyName));
            notifyMail.addPersonalization(personalizationNotify);
        }

        var notifyMsg = """
                Hi Corvane,
                
                This is a notify from AuthFi service.
                There is a user email
                %s
                just signup on AuthFi for company %s.
                
                Sincerely,
                Corvane, AT.AuthFi
                """.formatted(targetEmail, companyName);

        Content notifyContent = new Content();
        notifyContent.setType("text/plain");
        notifyContent.setValue(notifyMsg);
        notifyMail.addContent(notifyContent);

        // The user mail goes first. If it fails, the notice is never sent. If only the notice
        // fails, the user already has the code, but the caller still gets the exception.
        try{
            send(msgMail);
            send(notifyMail);
        }catch (Exception e){
            logger.error("send new customer register email to {} failed: {}", targetEmail, e.getMessage());
            // Only the fixed message key reaches the caller; the cause appears only in the log
            // line above.
            throw new RuntimeException("error_send_email_fail");
        }
    }

    /**
     * Asks the system receivers, not the customer, to activate an account, naming the relying
     * party and its host in both the subject and the body.
     */
    public static void applyActiveMail(String rpName, String hostname){

        String mailTitle;
        switch (System.getenv("NODE_ENV")){

            case "development":
                mailTitle = String.format("[AT.AuthFi - Stage]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
                break;

            case "production_jp_mirror_1":
                mailTitle = String.format("[AT.AuthFi]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
                break;

            case "production_europe":
                mailTitle = String.format("[AT.AuthFi Europe]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
                break;

            case "on_premise":
                mailTitle = String.format("[AT.AuthFi On Premise]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
                break;

            default:
                mailTitle = String.format("[AT.AuthFi Test]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
                break;

        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        // Recipients come only from SYSTEM_EMAIL_RECEIVER, with one Personalization each.
        for (String notifyName: SYSTEM_EMAIL_RECEIVER){
            Personalization personalizationMsg = new Personalization();
            personalizationMsg.addTo(new Email(notifyName));
            msgMail.addPersonalization(personalizationMsg);
        }

        var msg = """
                Your customer %s(%s) would like to request an active account,
                Please confirm with the customer and set it up on the AT.AuthFi website.
                
                Sincerely,
                Corvane, AT.AuthFi
                """.formatted(rpName, hostname);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        try{
            send(msgMail);
        }catch (Exception e){
            logger.error("send contact Corvane email for {} failed: {}", hostname, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }

    }

    /**
     * Mails a rescue verification code, plus a link carrying the Base64 email token, to the given
     * address.
     */
    public static void rescueMail(String verificationCode, String targetEmail){

        // encodeToString yields the same text as the new String(encode(...)) form used in
        // newRegisterMail.
        String tokenValue = Base64.getUrlEncoder().encodeToString(targetEmail.getBytes(StandardCharsets.UTF_8));
        String mailTitle;
        String mailRedirectURL = String.format("https://%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        switch (System.getenv("NODE_ENV")){

            case "development":
                mailTitle = "[AT.AuthFi - Stage] Please verify your email to rescue your account";
                break;

            case "production_jp_mirror_1":
                mailTitle = "[AT.AuthFi] Please verify your email to rescue your account";
                break;

            case "production_europe":
                mailTitle = "[AT.AuthFi] Please verify your email to rescue your account";
                break;

            case "on_premise":
                mailTitle = "[AT.AuthFi On Premise] Please verify your email to rescue your account";
                break;

            default:
                mailTitle = "[AT.AuthFi Test] Please verify your email to rescue your account";
                // The default branch replaces the rescue link with one on the login path, with
                // DEPLOY_PORT after the host.
                mailRedirectURL = String.format("https://%s%s/login?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
                break;

        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        var msg = """
            Your verification code is %s.
            Please check
            %s
            
            Sincerely,
            Corvane, AT.AuthFi
            """.formatted(verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        try{
            send(msgMail);
        }catch (Exception e){
            logger.error("send lost key rescue email to {} failed: {}", targetEmail, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }
    }

    /**
     * Invites an admin with a code. The body text matches the sign-up mail, but the greeting name
     * is a fixed literal and the link uses the rescue path.
     */
    public static void newAdminMail(String verificationCode, String targetEmail){

        String tokenValue = Base64.getUrlEncoder().encodeToString(targetEmail.getBytes(StandardCharsets.UTF_8));
        String mailTitle;
        String mailRedirectURL = String.format("https://%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        switch (System.getenv("NODE_ENV")){

            case "development":
                mailTitle = "[AT.AuthFi - Stage] Please verify your email to get started as an admin in Corvane";
                break;

            case "production_jp_mirror_1":
                mailTitle = "[AT.AuthFi] Please verify your email to get started as an admin in Corvane";
                break;

            case "production_europe":
                mailTitle = "[AT.AuthFi] Please verify your email to get started as an admin in Corvane";
                break;

            case "on_premise":
                mailTitle = "[AT.AuthFi - On Premise] Please verify your email to get started as an admin in Corvane";
                break;

            default:
                mailTitle = "[AT.AuthFi Test] Please verify your email to get started as an admin in Corvane";
                // As in rescueMail, the default branch switches to the login path with DEPLOY_PORT
                // after the host.
                mailRedirectURL = String.format("https://%s%s/login?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
                break;

        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        var msg = """
            Hi %s,
            
            Welcome to AT.AuthFi! Please enter the code below to continue with your AT.AuthFi account:
            Email Verification Code: [%s]
            Please note the code will expire in 48 hours.
            Please contact our customer service team if you have any questions.
            Redirect URL: %s
            
            Sincerely,
            Corvane, AT.AuthFi
            """.formatted("Corvane", verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        try{
            send(msgMail);
        }catch (Exception e){
            logger.error("send new admin email to {} failed: {}", targetEmail, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }
    }

    /**
     * Unlike the other invitation senders, this one reads no NODE_ENV, so the subject and the
     * rescue-path link are the same in every environment. companyName fills the greeting.
     */
    public static void newManagerMail(String verificationCode, String targetEmail, String companyName){

        String tokenValue = Base64.getUrlEncoder().encodeToString(targetEmail.getBytes(StandardCharsets.UTF_8));
        String mailTitle = "[AT.AuthFi] Please verify your email to get started as an admin in AuthFi";
        String mailRedirectURL = String.format("https://%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        var msg = """
            Hi %s,

            Welcome to AT.AuthFi! Please enter the code below to continue with your AT.AuthFi account:
            Email Verification Code: [%s]
            Please note the code will expire in 48 hours.
            Please contact our customer service team if you have any questions.
            Redirect URL: %s
            
            Sincerely,
            Corvane, AT.AuthFi
            """.formatted(companyName, verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        try{
            send(msgMail);
        }catch (Exception e){
            logger.error("send new manager email to {} failed: {}", targetEmail, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }

    }

    /**
     * Sends each invoice PDF to the system receivers, one message per array entry. Each entry is
     * read as a JSONObject with rpName, filePath, fileName, month, year, companyName and rpOrigin.
     */
    public static void invoices(JSONArray invoiceFiles){

        // NODE_ENV is lowercased before the comparison, so on_premise in any letter case sends
        // nothing.
        if (System.getenv("NODE_ENV").toLowerCase().equals("on_premise")){

            return;

        }

        invoiceFiles.forEach(invoice -> {

            String mailTitle, serviceName;

            // The subject is built before the try. An entry that is not a JSONObject or lacks
            // rpName therefore throws out of forEach, which skips it and every later entry and
            // passes the exception to the caller.
            switch (System.getenv("NODE_ENV")){

                case "development":
                    serviceName = "AuthFi Stage";
                    mailTitle = String.format("[AT.AuthFi - Stage]【Monthly Bill】 Invoice for %s", ((JSONObject) invoice).getString("rpName"));
                    break;

                case "production_jp_mirror_1":
                    serviceName = "AuthFi";
                    mailTitle = String.format("[AT.AuthFi]【Monthly Bill】 Invoice for %s", ((JSONObject) invoice).getString("rpName"));
                    break;

                case "production_europe":
                    serviceName = "AuthFi";
                    mailTitle = String.format("[AT.AuthFi Europe]【Monthly Bill】 Invoice for %s", ((JSONObject) invoice).getString("rpName"));
                    break;

                case "on_premise":
                    serviceName = "AuthFi";
                    mailTitle = String.format("[AT.AuthFi On Premise]【Monthly Bill】 Invoice for %s", ((JSONObject) invoice).getString("rpName"));
                    break;

                default:
                    serviceName = "AuthFi Test";
                    mailTitle = String.format("[AT.AuthFi Test]【Monthly Bill】 Invoice for %s", ((JSONObject) invoice).getString("rpName"));
                    break;
            }

            try {
                Path file = Paths.get(((JSONObject) invoice).getString("filePath"));

                // The whole file is read into memory and Base64-encoded, because attachment
                // content must be text. A missing or unreadable file throws here, and only this
                // entry is skipped.
                byte[] fileContentBytes = Files.readAllBytes(file);
                String fileContentString = Base64.getEncoder().encodeToString(fileContentBytes);

                Attachments attachments = new Attachments();

                attachments.setType("application/pdf");
                attachments.setContent(fileContentString);
                attachments.setDisposition("attachment");
                // ".pdf" is always appended, so fileName must not carry an extension; for example,
                // inv-7 becomes inv-7.pdf.
                attachments.setFilename(((JSONObject) invoice).getString("fileName") + ".pdf");

                Mail msgMail = new Mail();
                msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
                msgMail.setSubject(mailTitle);

                for (String notifyName: SYSTEM_EMAIL_RECEIVER){
                    Personalization personalizationMsg = new Personalization();
                    personalizationMsg.addTo(new Email(notifyName));
                    msgMail.addPersonalization(personalizationMsg);
                }

                // The month name comes from Months.get(month - 1), so month 1 reads January; the
                // year is printed as its int value.
                var msg = """
                    Hi Corvane,

                    %s has generated %s %s invoices.

                    Company: %s
                    Name: %s
                    host: %s


                    Sincerely,
                    AT.AuthFi
                    """.formatted(serviceName, Months.get(((JSONObject) invoice).getInt("month") - 1), ((JSONObject) invoice).getInt("year"), ((JSONObject) invoice).getString("companyName"), ((JSONObject) invoice).getString("rpName"), ((JSONObject) invoice).getString("rpOrigin"));

                Content content = new Content();
                content.setType("text/plain");
                content.setValue(msg);
                msgMail.addContent(content);
                // Content and attachment are both added before send, since the build call in send
                // serializes only what the Mail holds at that moment.
                msgMail.addAttachments(attachments);
                send(msgMail);

            } catch (Exception e){
                // The exception is logged and not rethrown, so forEach moves on to the next
                // invoice.
                logger.error("send invoices email failed: {}", e.getMessage());
            }

        });

    }

    /**
     * Each entry needs form, rpName, rpOrigin and companyName. A send failure for one
     * entry is logged and the remaining entries are still processed.
     */
    public static void NotifyWhenSubscriptionExpire(JSONArray waitToSendNotification) {

        // Same case-insensitive on_premise check as in invoices: in that environment no warnings
        // are sent.
        if (System.getenv("NODE_ENV").toLowerCase().equals("on_premise")){

            return;

        }

        String mailTitle;
        // The prefix is fixed once for the whole batch. Each entry's subject is the prefix, a
        // space, rpOrigin and then "will be expire soon".
        switch (System.getenv("NODE_ENV")){

            case "development":
                mailTitle = "[AuthFi - Stage] Relying Party";
                break;

            case "production_jp_mirror_1":
                mailTitle = "[AuthFi] Relying Party";
                break;

            case "production_europe":
                mailTitle = "[AuthFi Europe] Relying Party";
                break;

            case "on_premise":
                mailTitle = "[AuthFi On Premise] Relying Party";
                break;

            default:
                mailTitle = "[AuthFi - Test] Relying Party";
                break;

        }

        waitToSendNotification.forEach(
            notification -> {

                String duration = "";
                // form is read outside the try, so a missing form throws out of forEach and stops
                // the batch. A form other than 30days or 7days leaves duration empty, and the
                // sentence then ends with nothing after "expire in".
                if (((JSONObject) notification).getString("form").equalsIgnoreCase(NOTIFY_FORM_30_DAYS)){
                    duration = "30 days";
                } else if (((JSONObject) notification).getString("form").equalsIgnoreCase(NOTIFY_FORM_7_DAYS)){
                    duration = "7 days";
                }

                Mail msgMail = new Mail();
                msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
                msgMail.setSubject(String.format("%s %s will be expire soon", mailTitle, ((JSONObject) notification).getString("rpOrigin")));

                // As in the other internal mails, each system receiver gets a separate
                // Personalization.
                for (String notifyName: SYSTEM_EMAIL_RECEIVER){
                    Personalization personalizationMsg = new Personalization();
                    personalizationMsg.addTo(new Email(notifyName));
                    msgMail.addPersonalization(personalizationMsg);
                }

                // rpName and rpOrigin are joined with no separator. The period shown follows the
                // entry's form.
                var msg = """
                    Hello manager,
        
                    You customer: %s%s
                    under company: %s
                    WebAuthn service subscription will expire in %s.
                    
                    If this service will go on, please login to AuthFi system and extend
                    relying party subscription expire date.
        
                    
                    Sincerely,
                    AuthFi.
                    """.formatted(
                        ((JSONObject) notification).getString("rpName"),
                        ((JSONObject) notification).getString("rpOrigin"),
                        ((JSONObject) notification).getString("companyName"),
                        duration
                    );


                Content content = new Content();
                content.setType("text/plain");
                content.setValue(msg);
                msgMail.addContent(content);

                try{
                    send(msgMail);
                }catch (Exception e){
                    logger.error("send subscription end up email failed: {}", e.getMessage());
                }

            }
        );

    }

}
