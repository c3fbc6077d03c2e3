/*
 * Wraps the server's app API: each request method fills a form parameter map (sometimes empty),
 * appends a path constant to the paymentUrl string resource, and hands both to an executor class.
 * The asynchronous executors run on AsyncTask, send through the single RestTemplate built in the
 * constructor, and deliver the body or an error to a ResultRunnable on the current activity's UI
 * thread. The authenticated variants add the appToken header and turn a missing token or an HTTP
 * 401 into an authorization-required broadcast instead of a callback. getBills and getPayments
 * block on the synchronous executors and return the body or null. Timeline XML dumps go another
 * way, through XmlUploader and a raw Apache HttpClient to cerebroUrl paths that the setters must
 * provide before uploadXmlDump runs.
 */
package com.evneto.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.evneto.android.auth.AuthRequiredException;
import com.evneto.android.automaton.EvnetoContextWrapper;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.BankListResponse;
import com.evneto.android.response.BillDestinatariesResponse;
import com.evneto.android.response.BillFromPayerResponse;
import com.evneto.android.response.BillResponse;
import com.evneto.android.response.BillStreamResponse;
import com.evneto.android.response.BillsResponse;
import com.evneto.android.response.CreateEmailBillResponse;
import com.evneto.android.response.CreatePosBillResponse;
import com.evneto.android.response.LoginResponse;
import com.evneto.android.response.MerchantCollectStatusResponse;
import com.evneto.android.response.Payment;
import com.evneto.android.response.PaymentByCodeResponse;
import com.evneto.android.response.PaymentCodeResponse;
import com.evneto.android.response.PaymentStatusResponse;
import com.evneto.android.response.PaymentsResponse;
import com.evneto.android.response.PosPaymentByBill;
import com.evneto.android.response.PosPaymentStatusResponse;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.response.UpdatePosResponse;
import com.evneto.android.response.UserEmailsResponse;
import com.evneto.android.response.VerifyPaymentResponse;
import com.evneto.android.widgets.LogWrapper;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class RestClient extends EvnetoContextWrapper {

    private static final String TAG = RestClient.class.getSimpleName();
    /**
     * Endpoint paths have no leading slash and are concatenated directly onto the paymentUrl
     * string resource, so that resource has to supply the trailing separator; the version segment
     * differs per endpoint and is part of the path sent.
     */
    private static final String CREATE_EMAIL_BILL_PATH = "app/1.1/emailBill";
    private static final String CREATE_POS_BILL_PATH = "app/1.2/posBill";
    public static final String PAYMENT_GET_PAYMENT_DATA_PATH = "app/1.1/paymentData";
    private static final String BILLS_PATH = "app/1.2/bills";
    private static final String PAYMENTS_PATH = "app/1.2/payments";
    private static final String BILL_PATH = "app/1.2/bill";
    private static final String PAYMENT_PATH = "app/1.2/payment";
    private static final String BILL_UNARCHIVE = "app/1.2/billUnarchive";
    private static final String BILL_ARCHIVE = "app/1.2/billArchive";
    private static final String PAYMENT_UNARCHIVE = "app/1.2/paymentUnarchive";
    private static final String PAYMENT_ARCHIVE = "app/1.2/paymentArchive";
    private static final String POS_PAYMENT_STATUS_PATH = "app/1.1/posPaymentStatus";
    private static final String POS_PAYMENT_BY_BILL = "app/1.2/posPaymentByBill";
    private static final String BILL_STREAM_PATH = "app/1.1/billStream";
    private static final String BILL_DESTINATARIES_PATH = "app/1.1/billDestinataries";
    private static final String PING_PATH = "app/1.2/ping";
    private static final String BANK_LIST_PATH = "app/1.2/bankList";
    private static final String PAYMENT_BANK_LIST_PATH = "app/1.2/paymentBankList";
    private static final String SEND_PAYMENT_BILL_PATH = "app/1.2/billFromPayer";
    private static final String MERCHANT_COLLECT_STATUS_PATH = "app/1.2/merchantCollectStatus";
    private static final String ACCEPT_TERMS_PATH = "app/1.1/acceptTerms";
    private static final String SET_MERCHANT_TYPE_PATH = "app/1.2/setMerchantType";
    private static final String CREATE_USER_PATH = "app/1.1/createUser";
    private static final String FORGOT_PASSWORD_PATH = "app/1.1/forgotPassword";
    private static final String CREATE_FIRST_BANK_ACCOUNT_PATH = "app/1.1/createFirstBankAccount";
    private static final String PAYMENT_CODE_PATH = "app/1.1/paymentCode";
    private static final String PAYMENT_STATUS_PATH = "app/1.1/paymentStatus";
    private static final String PAYMENT_BY_CODE_PATH = "app/1.2/paymentByCode";
    private static final String UPDATE_POS_PAYMENT = "app/1.2/updatePosPayment";
    private static final String UPDATE_NOTIFICATION_TOKEN_PATH = "app/1.2/updateNotificationToken";
    private static final String REMOVE_TOKEN_PATH = "app/1.2/removeToken";
    private static final String NOTIFY_OK_PAYMENT_ENDPOINT = "app/1.2/notifyOk";
    private static final String NOTIFY_ERROR_PAYMENT_ENDPOINT = "app/1.2/notifyCancel";
    private static final String NOTIFY_PRE_PAYMENT_ENDPOINT = "app/1.2/notifyPre";
    private static final String NOTIFY_DELAYED_PAYMENT_ENDPOINT = "app/1.2/notifyDelayed";
    private static final String LOGIN_PATH = "app/1.2/login";
    private static final String GOOGLE_LOGIN_PATH = "app/1.2/googleConnect1";
    private static final String GOOGLE_CREATE_AND_LOGIN_PATH = "app/1.2/googleConnect2";
    private static final String FACEBOOK_LOGIN_PATH = "app/1.2/facebookConnect";
    private static final String USER_EMAILS_PATH = "app/1.2/userEmails";
    private static final String USER_RESEND_EMAIL_VERIFICATION = "app/1.2/userResendEmailVerification";
    private static final String USER_ADD_EMAIL = "app/1.2/userAddEmail";
    private static final String USER_SET_EMAIL_AS_PRINCIPAL = "app/1.2/userSetPrincipalEmail";
    private static final String USER_DELETE_EMAIL = "app/1.2/userDeleteEmail";
    private static final String ASSOCIATE_ACCOUNT = "app/1.2/associateAccount";
    private static final String UNASSOCIATE_EMAIL = "app/1.2/unassociateEmail";
    /**
     * Delimits the three parts of each userVal value built in createBill: name N, email E and
     * amount A become N-=-=-=-=-=-E-=-=-=-=-=-A in a single form field.
     */
    private static final String PARAM_SEPARATOR = "-=-=-=-=-=-";
    /**
     * Built once in the constructor and shared by every executor instance, synchronous and
     * asynchronous alike, so converter or factory changes affect all requests.
     */
    private RestTemplate restTemplate;
    /**
     * Paths appended to cerebroUrl by uploadXmlDump; until the setters run they are null, and
     * string concatenation then puts the text null at the end of the URL.
     */
    private String errorDumpUploadEndpoint;
    private String okDumpUploadEndpoint;
    /**
     * Path appended to paymentUrl by logPaymentEvent; read each time that method runs, so
     * setLogPaymentEvent must be called first.
     */
    private String logPaymentEvent;

    /**
     * Converters are tried in list order, so form maps go through FormHttpMessageConverter, plain
     * strings through the string converter, and JSON request and response bodies through Jackson.
     */
    public RestClient(Context base) {
        super(base);

        MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();

        // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets the response classes ignore fields the
        // server adds, instead of failing deserialization of the whole body.
        jsonConverter
                .getObjectMapper()
                .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);
        // Registers both text/json and application/json in UTF-8, so a response labelled either
        // way is read as JSON; a response with another content type finds no JSON reader.
        jsonConverter.setSupportedMediaTypes(Arrays.asList(new MediaType(
                "text", "json", Charset.forName("UTF-8")), new MediaType(
                "application", "json", Charset.forName("UTF-8"))));

        this.restTemplate = new RestTemplate();
        // The form converter writes the MultiValueMap bodies as urlencoded or multipart according
        // to the Content-Type the executor sets; multipart is required whenever a
        // FileSystemResource is in the map.
        this.restTemplate.setMessageConverters(Arrays.asList(
                (HttpMessageConverter<?>) new FormHttpMessageConverter(),
                (HttpMessageConverter<?>) new StringHttpMessageConverter(),
                (HttpMessageConverter<?>) jsonConverter));
        // Sends requests through Apache HttpComponents instead of the default JDK connection
        // factory.
        this.restTemplate
                .setRequestFactory(new HttpComponentsClientHttpRequestFactory());
    }

    /**
     * Read by uploadXmlDump when an error dump is sent, so it must be set before the first failing
     * run is uploaded.
     */
    public void setErrorDumpUploadEndpoint(String errorDumpUploadEndpoint) {
        this.errorDumpUploadEndpoint = errorDumpUploadEndpoint;
    }

    /**
     * Read by uploadXmlDump when a successful run's dump is sent.
     */
    public void setOkDumpUploadEndpoint(String okDumpUploadEndpoint) {
        this.okDumpUploadEndpoint = okDumpUploadEndpoint;
    }

    /**
     * Unauthenticated POST of the payment id; because the type is Void.class, onPostExecute sets
     * the result to null, so the callback can only tell success from failure.
     */
    public void notifyOk(String paymentId, ResultRunnable<Void> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);
        new RequestAsyncExecutor<Void>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + NOTIFY_OK_PAYMENT_ENDPOINT,
                params, Void.class, callback).execute();

    }

    /**
     * Same request shape as notifyOk, posted to the delayed endpoint.
     */
    public void notifyDelayed(String paymentId, ResultRunnable<Void> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);
        new RequestAsyncExecutor<Void>(HttpMethod.POST, this
                .getString(R.string.paymentUrl)
                + NOTIFY_DELAYED_PAYMENT_ENDPOINT, params, Void.class, callback)
                .execute();
    }

    /**
     * Needs both username and account-number in the global parameters; missing either, it sends
     * nothing and runs the callback at once on the UI thread with an empty Throwable as its error.
     */
    public void notifyPrePayment(final String paymentId,
                                 final ResultRunnable<AppResponse> callback) {
        if (!getEvnetoApplication().getGlobalParameters().containsKey("username")
                || !getEvnetoApplication().getGlobalParameters().containsKey("account-number")) {
            callback.setError(new Throwable());
            getEvnetoApplication().getCurrentActivity().runOnUiThread(callback);
            return;
        }

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);

        // account-username takes precedence as the value sent under the username key: with
        // account-username=X and username=Y the form carries username=X; without account-username
        // it carries Y.
        String conciliationField;
        if (getEvnetoApplication().getGlobalParameters().containsKey(
                "account-username")) {
            conciliationField = "account-username";
        } else {
            conciliationField = "username";
        }

        // Global parameters hold arrays, and only the first element of each is sent.
        params.add("username", getEvnetoApplication().getGlobalParameters().get(
                conciliationField)[0]);
        params.add("accountNumber", getEvnetoApplication()
                .getGlobalParameters().get("account-number")[0]);

        new RequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + NOTIFY_PRE_PAYMENT_ENDPOINT,
                params, AppResponse.class, callback).execute();
    }

    public void notifyCancelConciliation(String paymentId,
                                         ResultRunnable<Void> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);
        new RequestAsyncExecutor<Void>(HttpMethod.POST, this
                .getString(R.string.paymentUrl)
                + NOTIFY_ERROR_PAYMENT_ENDPOINT, params, Void.class, callback)
                .execute();
    }

    /**
     * The URL suffix comes from the logPaymentEvent field, not a constant; the payment id goes
     * under the key id rather than paymentId, along with the automaton name and its state.
     */
    public void logPaymentEvent(String paymentId, String automaton,
                                String state, ResultRunnable<Void> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("id", paymentId);
        params.add("automaton", automaton);
        params.add("state", state);
        new RequestAsyncExecutor<Void>(HttpMethod.POST, this
                .getString(R.string.paymentUrl)
                +
                this.logPaymentEvent, params, Void.class, callback).execute();
    }

    /**
     * userId is mandatory, as its toString runs before any request is built; username,
     * accountNumber and accountName are left out of the form when null rather than sent empty.
     */
    public void notifyAccountData(Long userId, String username,
                                  String accountNumber, String accountName, ResultRunnable<Void> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("userId", userId.toString());
        if (username != null) {
            params.add("username", username);
        }
        if (accountNumber != null) {
            params.add("accountNumber", accountNumber);
        }
        if (accountName != null) {
            params.add("accountName", accountName);
        }
        // Uses a literal path that is not among the constants above.
        new RequestAsyncExecutor<Void>(HttpMethod.POST,
                this.getString(R.string.paymentUrl)
                        + "bankAccount/updateBankAccount", params, Void.class,
                callback).execute();
    }

    /**
     * Unauthenticated login that adds X-Requested-With explicitly, a header the authenticated
     * executor otherwise adds itself; the temporary app token travels as a form field, not as the
     * appToken header.
     */
    public void login(String username, String password, String temporalAppToken,
                      ResultRunnable<LoginResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("username", username);
        params.add("password", password);
        params.add("appToken", temporalAppToken);
        Evneto.PleaseWait();

        new RequestAsyncExecutor<LoginResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + LOGIN_PATH, params,
                LoginResponse.class, callback).addHeader("X-Requested-With",
                "XMLHttpRequest").execute();

    }

    /**
     * Unlike login, this and the two Google variants send no X-Requested-With header; the Facebook
     * token goes under inputToken.
     */
    public void facebookLogin(String authToken, String temporalAppToken,
                              ResultRunnable<LoginResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("inputToken", authToken);
        params.add("appToken", temporalAppToken);
        Evneto.PleaseWait();

        new RequestAsyncExecutor<LoginResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + FACEBOOK_LOGIN_PATH, params,
                LoginResponse.class, callback).execute();

    }

    /**
     * Sends the Google id token under token together with the temporary app token, without
     * authentication.
     */
    public void googleLogin(String idToken, String temporalAppToken, AppRunnable<LoginResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("token", idToken);
        params.add("appToken", temporalAppToken);
        Evneto.PleaseWait();

        new RequestAsyncExecutor<LoginResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + GOOGLE_LOGIN_PATH, params,
                LoginResponse.class, callback).execute();
    }

    /**
     * Adds the offline token as verifier on top of the fields googleLogin sends, and posts to the
     * second Google path.
     */
    public void googleCreateAndLogin(String idToken, String offlineToken, String temporalAppToken, AppRunnable<LoginResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("token", idToken);
        params.add("verifier", offlineToken);
        params.add("appToken", temporalAppToken);
        Evneto.PleaseWait();

        new RequestAsyncExecutor<LoginResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + GOOGLE_CREATE_AND_LOGIN_PATH, params,
                LoginResponse.class, callback).execute();
    }

    /**
     * Captures the timeline as XML and uploads it to cerebroUrl plus the error or ok path chosen
     * by isError; nothing is reported back to the caller.
     */
    public void uploadXmlDump(String message, boolean isError) {
        // While an automaton runs or a marker is being added, retry later
        if (getEvnetoApplication().isRunningAutomaton() || getEvnetoApplication().getTimelineTracker().isAddingMarker()) {
            try {
                // Re-posts itself every 200 ms until neither condition holds, so getTimelineXml
                // only runs once no automaton is running and no marker is being added. new
                // Handler() binds to the calling thread's Looper and throws a RuntimeException on
                // a thread without one; the dump is then logged and dropped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadXmlDump(message, isError);
                    }
                }, 200);
            } catch (RuntimeException e) {
                LogWrapper.d(TAG, e.getMessage());
            }
            return;
        }
        // message is handed to getTimelineXml, and the resulting XML is posted unchanged as the
        // request body.
        String xml = this.getEvnetoApplication().getTimelineTracker()
                .getTimelineXml(message);
        // isError true picks errorDumpUploadEndpoint and false picks okDumpUploadEndpoint, each
        // concatenated directly onto the cerebroUrl resource.
        new XmlUploader(this.getString(R.string.cerebroUrl)
                + (isError ? this.errorDumpUploadEndpoint
                : this.okDumpUploadEndpoint), xml).execute();
    }

    /**
     * bankId is mandatory since its toString runs unconditionally, and it is sent under bank.id;
     * email is optional and left out when null.
     */
    public void updatePosPayment(String paymentId, Long bankId, String email,
                                 AppRunnable<UpdatePosResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);
        params.add("bank.id", bankId.toString());
        if (email != null) {
            params.add("email", email);
        }
        Evneto.PleaseWait();

        new RequestAsyncExecutor<UpdatePosResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + UPDATE_POS_PAYMENT, params,
                UpdatePosResponse.class, callback).execute();
    }

    /**
     * A null or empty token returns before any request and without running the callback, so the
     * caller gets no signal in that case; authenticated chooses between the executor that needs a
     * stored app token and the plain one.
     */
    public void updateNotificationToken(boolean authenticated, String token, AppRunnable<AppResponse> callback) {
        if (null == token || "".equals(token)) {
            return;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        // The platform id is the fixed value gcm for every token sent from here.
        params.add("platformId", "gcm");
        params.add("token", token);
        LogWrapper.d(TAG, "updateNotificationToken: " + token + " " + (getEvnetoApplication().isLoggedIn() ? "logged" : "anon"));

        if (authenticated) {
            new AuthenticatedRequestAsyncExecutor<AppResponse>(
                    HttpMethod.POST, this.getString(R.string.paymentUrl)
                    + UPDATE_NOTIFICATION_TOKEN_PATH, params,
                    AppResponse.class, callback).execute();
        } else {
            new RequestAsyncExecutor<AppResponse>(
                    HttpMethod.POST, this.getString(R.string.paymentUrl)
                    + UPDATE_NOTIFICATION_TOKEN_PATH, params,
                    AppResponse.class, callback).execute();
        }
    }

    /**
     * Multipart because picture and attachment files may be part of the form; requires a stored
     * app token.
     */
    public void createBillFromPayer(Bill bill,
                                    ResultRunnable<BillFromPayerResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        params.add("subject", bill.getSubject());
        params.add("body", bill.getBody());
        // The expiry is a fixed literal rather than a value taken from the bill.
        params.add("expiresDate", "01-01-2980");

        // Only the first destinatary is sent, as plain name, email and amount fields; an empty
        // list throws IndexOutOfBoundsException before any request is made.
        BillDestinatary destinatary = bill.getDestinataries().get(0);
        params.add("name", destinatary.getName());
        params.add("email", destinatary.getEmail());
        params.add("amount", Util.formatNumberNoSeparator(destinatary
                .getAmount()));
        // A missing or unreadable file is skipped silently and the bill is still sent without it;
        // the same holds for the attachment below.
        if (bill.getPicturePath() != null) {
            FileSystemResource fsr = new FileSystemResource(
                    bill.getPicturePath());
            if (fsr.isReadable()) {
                params.add("picture", fsr);
            }
        }
        if (bill.getAttachmentPath() != null) {
            FileSystemResource fsr = new FileSystemResource(bill
                    .getAttachmentPath());
            if (fsr.isReadable()) {
                params.add("attachment", fsr);
            }
        }
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<BillFromPayerResponse>(
                HttpMethod.POST, MediaType.MULTIPART_FORM_DATA, getString(R.string.paymentUrl)
                + SEND_PAYMENT_BILL_PATH, params,
                BillFromPayerResponse.class, callback).execute();
    }

    /**
     * Multipart bill creation for any number of recipients, with optional picture and attachment,
     * scoped to the current merchant and sent with the app token.
     */
    public void createBill(Bill bill,
                           ResultRunnable<CreateEmailBillResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        params.add("subject", bill.getSubject());
        params.add("merchantTransactionId", bill.getMerchantTransactionId());
        params.add("body", bill.getBody());
        // dd-MM-yyyy with Locale.US keeps ASCII digits whatever the device locale; a new formatter
        // per call means no SimpleDateFormat, which is not thread-safe, is shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        params.add("expiresDate", dateFormat.format(bill.getExpirationDate()));
        // getSendReminder must be non-null, since toString is called on it directly.
        params.add("sendReminders", bill.getSendReminder().toString());

        if (bill.getPicturePath() != null) {
            FileSystemResource fsr = new FileSystemResource(
                    bill.getPicturePath());
            if (fsr.isReadable()) {
                params.add("picture", fsr);
            }
        }
        if (bill.getAttachmentPath() != null) {
            FileSystemResource fsr = new FileSystemResource(bill
                    .getAttachmentPath());
            if (fsr.isReadable()) {
                params.add("attachment", fsr);
            }
        }

        // Each destinatary adds one more value under the same userVal key; LinkedMultiValueMap
        // keeps them in list order, so two recipients produce two userVal parts in that order.
        for (BillDestinatary destinatary : bill.getDestinataries()) {
            params.add("userVal", destinatary.getName() + PARAM_SEPARATOR
                    + destinatary.getEmail() + PARAM_SEPARATOR
                    + Util.formatNumberNoSeparator(destinatary.getAmount()));
        }
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<CreateEmailBillResponse>(
                HttpMethod.POST, MediaType.MULTIPART_FORM_DATA, getString(R.string.paymentUrl)
                + CREATE_EMAIL_BILL_PATH, params, CreateEmailBillResponse.class, callback
        ).execute();
    }

    /**
     * mti must not be null since it is trimmed; a blank or whitespace-only mti leaves
     * merchantTransactionId out, while a non-blank one is sent untrimmed, so a value with
     * surrounding spaces keeps them.
     */
    public void createPosBill(long amount, String mti,
                              ResultRunnable<CreatePosBillResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("merchant.id", String.valueOf(getEvnetoApplication().getCurrentMerchantId()));
        params.add("amount", Util.formatNumberNoSeparator(amount));
        if (!"".equals(mti.trim())) {
            params.add("merchantTransactionId", mti);
        }
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<CreatePosBillResponse>(
                HttpMethod.POST, MediaType.MULTIPART_FORM_DATA, getString(R.string.paymentUrl)
                + CREATE_POS_BILL_PATH, params, CreatePosBillResponse.class,
                callback).execute();
    }

    /**
     * Tip overload: amount goes through Util.formatNumberNoSeparator while base and tip are sent
     * with String.valueOf, so the three fields need not share a format.
     */
    public void createPosBill(long base, long tip, long amount, String mti,
                              ResultRunnable<CreatePosBillResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", String.valueOf(getEvnetoApplication().getCurrentMerchantId()));
        params.add("amount", Util.formatNumberNoSeparator(amount));
        params.add("base", String.valueOf(base));
        params.add("tip", String.valueOf(tip));
        if (!"".equals(mti.trim())) {
            params.add("merchantTransactionId", mti);
        }
        Evneto.PleaseWait();
        new AuthenticatedRequestAsyncExecutor<CreatePosBillResponse>(
                HttpMethod.POST, MediaType.MULTIPART_FORM_DATA, getString(R.string.paymentUrl)
                + CREATE_POS_BILL_PATH, params, CreatePosBillResponse.class,
                callback).execute();
    }

    /**
     * Authenticated; asks for the code of a payment together with the current merchant id.
     */
    public void getPaymentCode(String paymentId,
                               AppRunnable<PaymentCodeResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", String.valueOf(getEvnetoApplication().getCurrentMerchantId()));
        params.add("paymentId", paymentId);
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<PaymentCodeResponse>(
                HttpMethod.POST, getString(R.string.paymentUrl)
                + PAYMENT_CODE_PATH, params, PaymentCodeResponse.class,
                callback).execute();
    }

    /**
     * Unauthenticated lookup: only the code is sent, so no stored app token is needed and no
     * authorization broadcast can result.
     */
    public void getPaymentByCode(String code,
                                 AppRunnable<PaymentByCodeResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("code", code);
        Evneto.PleaseWait();

        new RequestAsyncExecutor<PaymentByCodeResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + PAYMENT_BY_CODE_PATH, params,
                PaymentByCodeResponse.class, callback).execute();
    }

    /**
     * Blocks the calling thread until the exchange ends and returns the body, or null after any
     * failure; String.valueOf on a null Long sends the text null for that field.
     */
    public BillsResponse getBills(Long lastInfoDate, Long merchantId) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", String.valueOf(merchantId));
        params.add("lastInfoDate", String.valueOf(lastInfoDate));
        return new AuthenticatedRequestSyncExecutor<BillsResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl) + BILLS_PATH, params,
                BillsResponse.class).execute();
    }

    /**
     * Payments are archived by id alone; the bill variants below also send a merchant id, which
     * the caller passes in rather than one read from the application.
     */
    public void paymentArchive(String paymentId, AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + PAYMENT_ARCHIVE, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Mirror of paymentArchive, differing only in the path.
     */
    public void paymentUnarchive(String paymentId,
                                 AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + PAYMENT_UNARCHIVE, params,
                AppResponse.class, callback).execute();
    }

    /**
     * merchantId is passed through as given under merchant.id, unlike most methods here, which
     * read the current merchant id.
     */
    public void billArchive(String billId, String merchantId,
                            AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("billId", billId);
        params.add("merchant.id", merchantId);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + BILL_ARCHIVE, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Mirror of billArchive, differing only in the path.
     */
    public void billUnarchive(String billId, String merchantId,
                              AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("billId", billId);
        params.add("merchant.id", merchantId);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + BILL_UNARCHIVE, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Authenticated status request for one payment, scoped to the current merchant.
     */
    public void getPosPaymentStatus(String paymentId,
                                    AppRunnable<PosPaymentStatusResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        params.add("paymentId", paymentId);

        new AuthenticatedRequestAsyncExecutor<PosPaymentStatusResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + POS_PAYMENT_STATUS_PATH, params,
                PosPaymentStatusResponse.class, callback).execute();
    }

    /**
     * Synchronous like getBills but without a merchant id; a null lastInfoDate is sent as the text
     * null.
     */
    public PaymentsResponse getPayments(Long lastInfoDate) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("lastInfoDate", String.valueOf(lastInfoDate));
        return new AuthenticatedRequestSyncExecutor<PaymentsResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + PAYMENTS_PATH, params, PaymentsResponse.class).execute();
    }

    /**
     * Uses the unauthenticated executor, so it works without a stored app token and never triggers
     * the authorization-required broadcast.
     */
    public void getPayment(String paymentId, AppRunnable<Payment> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("paymentId", paymentId);
        new RequestAsyncExecutor<Payment>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + PAYMENT_PATH, params,
                Payment.class, callback).execute();
    }

    public void getBill(String billId, AppRunnable<BillResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("billId", billId);
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        new AuthenticatedRequestAsyncExecutor<BillResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + BILL_PATH, params,
                BillResponse.class, callback).execute();
    }

    /**
     * Authenticated lookup keyed by bill id and the current merchant id.
     */
    public void getPosPaymentByBill(String billId,
                                    AppRunnable<PosPaymentByBill> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("billId", billId);
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        new AuthenticatedRequestAsyncExecutor<PosPaymentByBill>(HttpMethod.POST,
                this.getString(R.string.paymentUrl)
                        + POS_PAYMENT_BY_BILL,
                params, PosPaymentByBill.class, callback).execute();
    }

    /**
     * max and offset are sent as decimal strings for the server to page the recipients with; no
     * bounds are checked here.
     */
    public void getBillDestinataries(String billId, int max, int offset,
                                     AppRunnable<BillDestinatariesResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("billId", billId);
        params.add("max", String.valueOf(max));
        params.add("offset", String.valueOf(offset));

        new AuthenticatedRequestAsyncExecutor<BillDestinatariesResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + BILL_DESTINATARIES_PATH, params,
                BillDestinatariesResponse.class, callback).execute();
    }

    /**
     * Same paging parameters as getBillDestinataries, posted to the bill stream path.
     */
    public void getBillStream(String billId, int max, int offset,
                              AppRunnable<BillStreamResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("billId", billId);
        params.add("max", String.valueOf(max));
        params.add("offset", String.valueOf(offset));

        new AuthenticatedRequestAsyncExecutor<BillStreamResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + BILL_STREAM_PATH, params, BillStreamResponse.class, callback
        ).execute();
    }

    /**
     * Authenticated round trip whose LoginResponse reaches the callback; a missing or rejected
     * token ends in the authorization-required broadcast rather than in the callback.
     */
    public void ping(ResultRunnable<LoginResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");

        new AuthenticatedRequestAsyncExecutor<LoginResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + PING_PATH, params,
                LoginResponse.class, callback).execute();
    }

    /**
     * Bank list for the current merchant, sent with the app token; getPaymentBanks below fetches a
     * list for one payment without it.
     */
    public void getBanks(ResultRunnable<BankListResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        new AuthenticatedRequestAsyncExecutor<BankListResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + BANK_LIST_PATH, params,
                BankListResponse.class, callback).execute();
    }

    public void getPaymentBanks(String paymentId,
                                ResultRunnable<BankListResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("paymentId", paymentId);
        new RequestAsyncExecutor<BankListResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + PAYMENT_BANK_LIST_PATH,
                params, BankListResponse.class, callback).execute();
    }

    /**
     * Authenticated; the only input is the current merchant id.
     */
    public void getMerchantCollectStatus(
            ResultRunnable<MerchantCollectStatusResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        new AuthenticatedRequestAsyncExecutor<MerchantCollectStatusResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + MERCHANT_COLLECT_STATUS_PATH, params,
                MerchantCollectStatusResponse.class, callback).execute();
    }

    /**
     * Records acceptance of the terms for the current merchant.
     */
    public void saveAcceptTerms(ResultRunnable<AppResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + ACCEPT_TERMS_PATH, params,
                AppResponse.class, callback).execute();
    }

    /**
     * merchantType is sent unchanged under type, together with the current merchant id.
     */
    public void setMerchantType(String merchantType,
                                ResultRunnable<AppResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        params.add("type", merchantType);
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + SET_MERCHANT_TYPE_PATH,
                params, AppResponse.class, callback).execute();
    }

    /**
     * Authenticated; sends only the current merchant id.
     */
    public void paymentStatus(ResultRunnable<PaymentStatusResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<PaymentStatusResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + PAYMENT_STATUS_PATH, params, PaymentStatusResponse.class,
                callback).execute();
    }

    /**
     * Posts the chosen bank and the current merchant to the createFirstBankAccount path and reads
     * a VerifyPaymentResponse; "" + bankId turns a null bankId into the text null instead of
     * throwing.
     */
    public void getPaymentId(Long bankId,
                             ResultRunnable<VerifyPaymentResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("bank.id", "" + bankId);
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        Evneto.PleaseWait();

        new AuthenticatedRequestAsyncExecutor<VerifyPaymentResponse>(
                HttpMethod.POST, this.getString(R.string.paymentUrl)
                + CREATE_FIRST_BANK_ACCOUNT_PATH, params,
                VerifyPaymentResponse.class, callback).execute();
    }

    /**
     * Sent without an appToken header; the email goes in the username field and the current
     * merchant id is attached.
     */
    public void createUser(String firstName, String lastName, String email,
                           String password, AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("firstName", firstName);
        params.add("lastName", lastName);
        params.add("username", email);
        params.add("password", password);
        params.add("merchant.id", getEvnetoApplication().getCurrentMerchantId() + "");
        Evneto.PleaseWait();

        new RequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + CREATE_USER_PATH, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Unauthenticated; the email is sent under the username key, as in createUser.
     */
    public void sendForgotPassword(String email, AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("username", email);
        Evneto.PleaseWait();

        new RequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + FORGOT_PASSWORD_PATH,
                params, AppResponse.class, callback).execute();
    }

    /**
     * Passes appToken to the executor's extra constructor argument, so the header carries the
     * token being removed instead of the application's current one, and the call proceeds even
     * when the application holds no token.
     */
    public void removeAppToken(String appToken, AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("appToken", appToken);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + REMOVE_TOKEN_PATH, params,
                AppResponse.class, callback, appToken).execute();
    }

    public void setLogPaymentEvent(String logPaymentEvent) {
        this.logPaymentEvent = logPaymentEvent;
    }

    /**
     * Sends an empty form; the user is identified only by the appToken header.
     */
    public void getUserEmails(ResultRunnable<UserEmailsResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        new AuthenticatedRequestAsyncExecutor<UserEmailsResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + USER_EMAILS_PATH, params,
                UserEmailsResponse.class, callback).execute();
    }

    /**
     * Authenticated; the address goes in the email field, as for the other email management calls
     * below.
     */
    public void userResendEmailVerification(String email,
                                            AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("email", email);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl)
                + USER_RESEND_EMAIL_VERIFICATION, params, AppResponse.class, callback)
                .execute();
    }

    /**
     * Authenticated request adding the given address to the user.
     */
    public void userAddEmail(String email, AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("email", email);
        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + USER_ADD_EMAIL, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Authenticated request that names the given address under email for the principal path.
     */
    public void userSetEmailAsPrincipal(String email,
                                        AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

        params.add("email", email);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + USER_SET_EMAIL_AS_PRINCIPAL,
                params, AppResponse.class, callback).execute();
    }

    /**
     * Authenticated request posting the given address to the delete path.
     */
    public void userDeleteEmail(String email, AppRunnable<AppResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("email", email);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + USER_DELETE_EMAIL, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Authenticated request posting the given address to the unassociate path.
     */
    public void unassociateEmail(String email, AppRunnable<AppResponse> callback) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("email", email);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + UNASSOCIATE_EMAIL, params,
                AppResponse.class, callback).execute();

    }

    /**
     * merchantId comes from the caller, not from getCurrentMerchantId.
     */
    public void associateAccount(String email, String merchantId,
                                 AppRunnable<AppResponse> callback) {

        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("email", email);
        params.add("merchant.id", merchantId);

        new AuthenticatedRequestAsyncExecutor<AppResponse>(HttpMethod.POST, this
                .getString(R.string.paymentUrl) + ASSOCIATE_ACCOUNT, params,
                AppResponse.class, callback).execute();
    }

    /**
     * Posts a text/xml body with its own DefaultHttpClient, outside the RestTemplate and its
     * converters, and only logs the outcome.
     */
    private final class XmlUploader extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private String body;

        public XmlUploader(String url, String body) {
            this.url = url;
            this.body = body;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new client per upload, never reused between tasks.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            try {
                StringEntity se = new StringEntity(body, "UTF-8");
                se.setContentType("text/xml");
                httppost.setEntity(se);
                // Any HTTP response counts as success, since the status code is not inspected;
                // only transport or encoding failures return false.
                httpclient.execute(httppost);
                return true;
            } catch (Exception e) {
                LogWrapper.e(TAG, "Error uploading dump", e);
                return false;
            } finally {
                // Closes the client's connection, which also releases the unread response.
                httpclient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                LogWrapper.i(TAG,
                        String.format("Succesfully uploaded to %s", this.url));
            } else {
                LogWrapper.i(TAG, String.format("Error uploading to %s", this.url));
            }
        }
    }

    /**
     * Runs one request on an AsyncTask worker and reports to the callback on the UI thread:
     * success goes through onPostExecute, while a failure calls cancel(true) so AsyncTask invokes
     * onCancelled instead. Each instance can be executed once, as AsyncTask allows a single
     * execute per object.
     */
    private class RequestAsyncExecutor<T> extends
            AsyncTask<Void, Void, ResponseEntity<T>> {
        private HttpMethod method;
        private String url;
        private MultiValueMap<String, Object> requestParams;
        private Class<T> type;
        private ResultRunnable<T> callback;
        /**
         * Filled by addHeader and copied into the request inside executeRequest, so headers added
         * after that copy are not sent.
         */
        private Map<String, String> _customHeaders;
        /**
         * Form-urlencoded by default for POST, or whatever the second constructor receives; stays
         * null for other methods under the first constructor.
         */
        protected MediaType _mediatype;
        /**
         * Set together with cancel(true) and read by onCancelled to build the callback's error.
         */
        protected Throwable _error;
        /**
         * Raw body of a 4xx response, kept so onCancelled can pull the server's error message out
         * of it.
         */
        protected String _responseBody;

        public RequestAsyncExecutor(HttpMethod method, String url,
                                    MultiValueMap<String, Object> requestParams, Class<T> type,
                                    ResultRunnable<T> callback) {
            this.method = method;
            this.url = url;
            this.requestParams = requestParams;
            this.type = type;
            this.callback = callback;
            this._customHeaders = new HashMap<String, String>();

            // Only POST gets a content type here, since a GET sends no body.
            if (method == HttpMethod.POST) {
                this._mediatype = MediaType.APPLICATION_FORM_URLENCODED;
            }
        }

        /**
         * Used for multipart uploads; the media type is taken as given for any method.
         */
        public RequestAsyncExecutor(HttpMethod method, MediaType mediatype,
                                    String url, MultiValueMap<String, Object> requestParams,
                                    Class<T> type, ResultRunnable<T> callback) {
            this.method = method;
            this.url = url;
            this.requestParams = requestParams;
            this.type = type;
            this.callback = callback;
            this._customHeaders = new HashMap<String, String>();

            this._mediatype = mediatype;
        }

        /**
         * Returns this so the call can be chained before execute(); a repeated name overwrites the
         * earlier value in the map.
         */
        public RequestAsyncExecutor<T> addHeader(String name, String value) {
            _customHeaders.put(name, value);
            return this;
        }

        /**
         * HttpClientErrorException covers 4xx responses, and its body is kept for onCancelled to
         * parse; any other exception, including 5xx and I/O failures, keeps only the exception
         * itself.
         */
        @Override
        protected ResponseEntity<T> doInBackground(Void... params) {
            ResponseEntity<T> response = null;
            try {
                response = executeRequest();
            } catch (HttpClientErrorException ex) {
                LogWrapper.w(TAG, "Error executing request", ex);
                this._responseBody = ex.getResponseBodyAsString();
                this._error = ex;
                this.cancel(true);
            } catch (Exception e) {
                LogWrapper.w(TAG, "Error executing request", e);
                this._error = e;
                this.cancel(true);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseEntity<T> response) {
            if (response != null) {
                this.callback
                        .setResult((type.equals(Void.class)) ? null : response
                                .getBody());
            }
            // onPostExecute already runs on the main thread, so runOnUiThread runs the callback
            // immediately there.
            getEvnetoApplication().getCurrentActivity().runOnUiThread(
                    this.callback);
        }

        @Override
        protected void onCancelled() {
            if (this._responseBody != null && this._responseBody.length() > 0) {
                try {
                    JSONObject jerror = new JSONObject(this._responseBody);
                    this.callback.setError(new Throwable(jerror.optString(
                            "error", getString(R.string.dataError))));
                } catch (JSONException e) {
                    LogWrapper.w(TAG, "Can't read error response", e);
                    this.callback.setError(this._error);
                }
            } else {
                this.callback.setError(this._error);
            }
            getEvnetoApplication().getCurrentActivity().runOnUiThread(
                    this.callback);
        }

        /**
         * Builds the headers and entity, checks connectivity, then exchanges through the shared
         * RestTemplate; runs on the worker thread.
         */
        protected ResponseEntity<T> executeRequest() throws Exception {
            HttpHeaders headers = new HttpHeaders();
            // Every request asks for gzip and carries a fixed browser-like User-Agent before the
            // custom headers are added.
            headers.setAcceptEncoding(ContentCodingType.GZIP);
            headers.setUserAgent("Mozilla/5.0 (Linux; U; Android 2.2; en-us; sdk Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            // Custom headers are appended with add, so a name already set above would gain a
            // second value rather than be replaced.
            for (String name : this._customHeaders.keySet()) {
                headers.add(name, this._customHeaders.get(name));
            }
            HttpEntity<?> requestEntity;
            // GET sends headers only; POST sends the parameter map as the body under the chosen
            // content type. Any other method cancels with no _error set, so onCancelled hands the
            // callback a null error.
            switch (method) {
                case GET:
                    requestEntity = new HttpEntity<Object>(headers);
                    break;
                case POST:
                    headers.setContentType(this._mediatype);
                    requestEntity = new HttpEntity<Object>(requestParams, headers);
                    break;
                default:
                    this.cancel(true);
                    return null;
            }
            LogWrapper.i(TAG, "Trying to execute");

            // Without a network the callback gets the noInternetConnection message and null is
            // returned without cancelling, so onPostExecute runs the callback with that error and
            // no result.
            if (!NetworkTester.BasicNetworkTest(getApplicationContext())) {
                this.callback.setError(new Throwable(getString(R.string.noInternetConnection)));
                return null;
            }
            LogWrapper.i(TAG, method + " " + this.url);
            // For GET, each key's first value fills the matching {name} template variable in the
            // URL; POST carries the parameters only in the body.
            switch (method) {
                case GET:
                    return restTemplate.exchange(this.url, method, requestEntity,
                            this.type, requestParams.toSingleValueMap());
                case POST:
                    return restTemplate.exchange(this.url, method, requestEntity,
                            this.type);
                default:
                    this.cancel(true);
                    return null;
            }

        }
    }

    /**
     * Adds the appToken and X-Requested-With headers and maps a missing token or an HTTP 401 to
     * AuthRequiredException, which ends in a package-scoped broadcast instead of a callback.
     */
    private class AuthenticatedRequestAsyncExecutor<T>
            extends RequestAsyncExecutor<T> {

        /**
         * Explicit token from the removeAppToken constructor; null means the application's current
         * token is read when the task runs.
         */
        String appToken = null;

        public AuthenticatedRequestAsyncExecutor(HttpMethod method, String url,
                                                 MultiValueMap<String, Object> requestParams, Class<T> type,
                                                 ResultRunnable<T> callback) {
            super(method, url, requestParams, type, callback);
        }

        public AuthenticatedRequestAsyncExecutor(HttpMethod method, String url,
                                                 MultiValueMap<String, Object> requestParams, Class<T> type,
                                                 ResultRunnable<T> callback, String appToken) {
            super(method, url, requestParams, type, callback);
            this.appToken = appToken;
        }

        public AuthenticatedRequestAsyncExecutor(HttpMethod method,
                                                 MediaType mediatype, String url,
                                                 MultiValueMap<String, Object> requestParams, Class<T> type,
                                                 ResultRunnable<T> callback) {
            super(method, mediatype, url, requestParams, type, callback);
        }

        @Override
        protected ResponseEntity<T> doInBackground(Void... params) {
            ResponseEntity<T> response = null;
            // Resolved on the worker thread at run time, so a token stored after the executor was
            // built is still used.
            String appToken = null;

            if (this.appToken == null) {
                appToken = getEvnetoApplication().getAppToken();
            } else {
                appToken = this.appToken;
            }

            // Without a token nothing is sent; the task cancels with AuthRequiredException so
            // onCancelled broadcasts.
            if (appToken == null) {
                LogWrapper.w(TAG, "No AppToken");
                LogWrapper.w(TAG, "Throwing authException");
                this._error = new AuthRequiredException();
                this.cancel(true);
            } else {
                // Added to _customHeaders before executeRequest copies them, which is why this
                // happens here and not after the call.
                this.addHeader("appToken", appToken);
                LogWrapper.w(TAG, "AppToken set");
                this.addHeader("X-Requested-With", "XMLHttpRequest");
                try {
                    LogWrapper.i(TAG, "Doing request");
                    response = executeRequest();
                } catch (HttpClientErrorException ex) {
                    LogWrapper.w(TAG, "Error executing request", ex);
                    // A 401 becomes AuthRequiredException; a 403, for example, passes on as the
                    // original exception and reaches the callback.
                    if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                        LogWrapper.w(TAG, "Errorcode == UNAUTHORIZED");
                        LogWrapper.w(TAG, "Throwing authException");
                        this._error = new AuthRequiredException();
                    } else {
                        this._error = ex;
                    }
                    this.cancel(true);
                } catch (Exception e) {
                    LogWrapper.w(TAG, "Error executing request", e);
                    this._error = e;
                    this.cancel(true);
                }
            }
            return response;
        }

        @Override
        protected void onCancelled() {
            if (_error != null && _error instanceof AuthRequiredException) {
                sendBroadcast(new Intent(Evneto.KH_AUTHORIZATION_REQUIRED).setPackage(getPackageName()));
            } else {
                super.onCancelled();
            }
        }

    }

    /**
     * Blocking counterpart of RequestAsyncExecutor with the same headers, entity building and
     * network test, but failures come back as a null body instead of a callback; it runs on the
     * calling thread.
     */
    private class RequestSyncExecutor<T> {
        private HttpMethod method;
        private String url;
        private Class<T> type;
        private MultiValueMap<String, Object> requestParams;
        protected Map<String, String> _customHeaders;
        protected MediaType _mediatype;

        public RequestSyncExecutor(HttpMethod method, String url,
                                   MultiValueMap<String, Object> requestParams, Class<T> type) {
            this.method = method;
            this.url = url;
            this.type = type;
            this.requestParams = requestParams;
            this._customHeaders = new HashMap<String, String>();
            if (method == HttpMethod.POST) {
                this._mediatype = MediaType.APPLICATION_FORM_URLENCODED;
            }
        }

        /**
         * Any exception is printed and swallowed. When executeRequest returns null (no network or
         * an unsupported method), entity.getBody() throws NullPointerException, which is caught
         * here too, so every failure ends as a null return.
         */
        protected T execute() {
            T response = null;
            try {
                ResponseEntity<T> entity = executeRequest();
                response = entity.getBody();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected ResponseEntity<T> executeRequest() throws Exception {
            HttpHeaders headers = new HttpHeaders();
            headers.setAcceptEncoding(ContentCodingType.GZIP);
            headers.setUserAgent("Mozilla/5.0 (Linux; U; Android 2.2; en-us; sdk Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            for (String name : this._customHeaders.keySet()) {
                headers.add(name, this._customHeaders.get(name));
            }
            HttpEntity<?> requestEntity;
            switch (method) {
                case GET:
                    requestEntity = new HttpEntity<Object>(headers);
                    break;
                case POST:
                    headers.setContentType(this._mediatype);
                    requestEntity = new HttpEntity<Object>(requestParams, headers);
                    break;
                default:
                    return null;
            }
            LogWrapper.i(TAG, "Trying to execute");
            // No network returns null without any message, unlike the async version, which reports
            // noInternetConnection.
            if (!NetworkTester.BasicNetworkTest(getApplicationContext())) {
                return null;
            }
            LogWrapper.i(TAG, method + " " + this.url);
            switch (method) {
                case GET:
                    return restTemplate.exchange(this.url, method, requestEntity,
                            this.type, requestParams.toSingleValueMap());
                case POST:
                    return restTemplate.exchange(this.url, method, requestEntity,
                            this.type);
                default:
                    return null;
            }

        }
    }

    /**
     * Reads the app token once, at construction, into the header map; unlike the async variant it
     * adds no X-Requested-With header, has no missing-token check, and treats a 401 like any other
     * failure, ending in a null return from execute.
     */
    private class AuthenticatedRequestSyncExecutor<T> extends
            RequestSyncExecutor<T> {
        public AuthenticatedRequestSyncExecutor(HttpMethod method, String url,
                                                MultiValueMap<String, Object> requestParams, Class<T> type) {
            super(method, url, requestParams, type);
            this._customHeaders.put("appToken", getEvnetoApplication().getAppToken());
        }
    }
}
