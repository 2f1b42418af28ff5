/*
 * Runs one HTTP exchange as a Task. run() checks the selected token's expiry and either calls
 * runRequest() or hands this request to a TokenRefreshHandler, which resumes it through
 * onTokenRefreshSuccess or onTokenRefreshFailed. runRequest() calls subclass hooks in a fixed
 * order: onWrite for the body, onConfigureConnection, onSendHeaders, connect, and onResponseCode.
 * After those it calls onReceiveHeaders and onRead for a valid code, or onInvalidErrorCode
 * otherwise. The outcome is kept in fields read later: the response code and message, an
 * HttpError, the saved error body and the elapsed time. Static helpers build the User-Agent header
 * and install a pinned TLS socket factory.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.pritelor.core.http.TlsSocketFactory;
import com.pritelor.core.model.Prefs;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.NetworkPriority;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * Subclasses must supply uri(). The other hooks default to no body, POST as the write method, no
 * response-code handling and an empty onRead, so a bare subclass connects and reads nothing from
 * the response.
 */
public abstract  class HttpRequest extends Task {

 
    /**
     * Chooses which expiry run() compares against. Only EXTERNAL has an expiry source; EB takes
     * the default branch, keeps an expiry of -1, and its token is treated as valid.
     */
    public enum TokenType {
        EXTERNAL, EB
    }


    /* HTTP header names */
    public final static String ACCEPT = "Accept";
    public final static String ACCEPT_ENCODING = "Accept-Encoding";
    public final static String CONTENT_ENCODING = "Content-Encoding";
    public final static String CONTENT_LEN = "Content-Length";
    public final static String CONTENT_TYPE = "Content-Type";
    public final static String HEADER_USER_AGENT = "User-Agent";
    public final static String LAST_MODIFIED = "Last-Modified";

    // http error consts
    public static final int ERROR_CODE_INVALID = -1;
    /**
     * These are the values stored in HttpError.type. ERROR_RESPONSE_CODE is paired with the HTTP
     * status, while every exception kind carries -1 as its errorCode.
     */
    public static final int ERROR_TIME_OUT = 0;
    public static final int ERROR_MALFORMED_URL = 1;
    public static final int ERROR_IO_EXCEPTION = 2;
    public static final int ERROR_UNKNOWN = 3;
    public static final int ERROR_RESPONSE_CODE = 4;
    public static final int ERROR_SSL = 5;

    /**
     * Only the enum names are used, as strings compared with writeMethod() or passed to
     * setRequestMethod.
     */
    public enum HttpMethod {
        PUT,
        GET,
        POST,
        DELETE,
        HEAD,
        TRACE,
        CONNECT,
        OPTIONS
    }

    /**
     * Multipart framing pieces. Each part opens with LINE_END and ends with TWO_HYPHENS plus
     * BOUNDARY. runRequest writes the opening boundary and, at the end, a trailing TWO_HYPHENS
     * plus LINE_END that turns the last boundary into the closing one.
     */
    protected static final String LINE_END = "\r\n";
    protected static final String TWO_HYPHENS = "--";
    protected static final String BOUNDARY = "**********";
    private static final String TAG = HttpRequest.class.toString();
    /**
     * Floor for both timeouts, in milliseconds; the setters raise any smaller value to this one.
     */
    private static final int MIN_TIME_OUT_TIME = 20000;

    //Uri may change if we redirect to the new location
    //use mUriRedirect in runRequest and your subclass
    //methods to get the new redirected location
    protected String mUriRedirect;

    // indicates if request should verify token validation
    private boolean mCheckToken;

    // type of token to verify
    private TokenType mTokenType;

    // tracks number of refresh attempts
    private int mRefreshAttempts;

    // userpid
    protected String mPid = "";

    /**
     * The pid is read only when a Controller context exists, so requests built before the context
     * is set keep an empty pid.
     */
    public HttpRequest() {
        super(0);
        mPid = Controller.getContext() == null ? "" : Model.getPid();
    }
    public HttpRequest(int flags) {
        super(flags);
        mPid = Controller.getContext() == null ? "" : Model.getPid();
    }

    /**
     * Unlike the other two constructors, this one leaves mPid at its empty default.
     */
    public HttpRequest(NetworkPriority priority) {
        super(priority);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ERROR HANDLING
    ///////////////////////////////////////////////////////////////////////////

    private Date mStartDate;

    /**
     * Set only when runRequest reaches the end of its try block. running() and time() treat null
     * as not yet finished.
     */
    private Long mTimeElapsed;

    /**
     * Pairs a failure kind with a code: the HTTP status for ERROR_RESPONSE_CODE, and -1 for
     * exceptions. The field default ERROR_CODE_INVALID is always overwritten by the constructor.
     */
    public static class HttpError {
        public int type = ERROR_CODE_INVALID;
        public int errorCode;

        public HttpError(int type, int errorCode) {
            this.type = type;
            this.errorCode = errorCode;
        }
    }

    /**
     * Replaced on every attempt that gets a response, successful ones included, so a non-null
     * value does not by itself mean failure.
     */
    private HttpError mError;

    public HttpError getError() {
        return mError;
    }

    /**
     * The task's identity is its request URI, so two requests for the same URI share a uid.
     */
    @Override
    public String uid() {
        return uri();
    }

    public abstract String uri();

    public String description() {
        return "Http Request";
    }

    /**
     * True after run() sets the start date and before runRequest records the elapsed time, as long
     * as no error message has been stored.
     */
    public final boolean running() {
        return mStartDate != null && mTimeElapsed == null && getErrorMessage() == null;
    }

    public final String time() {
        return mTimeElapsed == null ? "" : mTimeElapsed.toString();
    }

    private String mErrorResponse;

    public final String errorResponse() {
        return mErrorResponse == null ? "" : mErrorResponse;
    }

    /**
     * Keeps the server's error body when HttpURLConnection exposes one. A null stream leaves any
     * earlier saved value in place.
     */
    protected final void saveErrorResponse(final HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        final InputStream stream = connection.getErrorStream();
        if (stream != null) {
            mErrorResponse = DataUtil.stringFromStream(stream);
        }
    }

    /**
     * Accepts any 2xx status plus 302. For example, 204 passes, 301 and 304 fail, and 302 passes.
     */
    protected boolean isResponseCodeValid() {
        final int code = getResponseCode();
        return (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) || code == HttpURLConnection.HTTP_MOVED_TEMP;
    }

    /**
     * Failure is read from the stored response code alone, not from mError.
     */
    @Override
    public boolean failed() {
        return !isResponseCodeValid();
    }


    /**
     * Used only when onWrite returns a body. The one exception is DELETE, which runRequest also
     * applies to requests without a body.
     */
    public String writeMethod() {
        return HttpMethod.POST.name();
    }

    //return a string, a map or a file - which signals post method
    protected Object onWrite() throws java.io.IOException {
        // Returning null sends no body. Returning the empty string makes runRequest report success
        // without opening a connection.
        return null;
    }

    /**
     * Receives this request when run() finds the token expired. It must call onTokenRefreshSuccess
     * or onTokenRefreshFailed; otherwise this class never reaches onFinish for that run.
     */
    private TokenRefreshHandler mTokenRefreshHandler;

    public void withRefreshHandler(final TokenRefreshHandler tokenRefreshHandler) {
        this.mTokenRefreshHandler = tokenRefreshHandler;
    }

    ///////////////////////////////////////////////////////////////////////////
    // RUNNER (DO I HAVE A TOKEN REFRESH HANDLER)?
    ///////////////////////////////////////////////////////////////////////////

    protected boolean runRequest() {
        boolean result = false;

        // After a followed 302, the stored location replaces uri() for this run and for every
        // later run of the same instance.
        String fullUrl = mUriRedirect != null ? mUriRedirect : uri(); //get either original url string or new redirect string

        if (TextUtils.isEmpty(fullUrl)) {
            Log.e(TAG, "Request Missing URL");
        } else {

            // Spaces become %20 and newlines are dropped, so "a b" followed by a newline becomes
            // "a%20b". No other escaping is done.
            fullUrl = fullUrl.replaceAll(" ", "%20");
            fullUrl = fullUrl.replaceAll("\n", "");
            HttpURLConnection connection = null;

            long startTime = System.currentTimeMillis();

            try {

                final Object post = onWrite();//pass in a map for post, a string
                // The empty-string sentinel skips the network entirely. The connection stays null,
                // so finally has nothing to disconnect, and no elapsed time is recorded.
                if (post != null && post.equals("")) {
                    return true;// return true, some read data
                }

                final URL url = new URL(fullUrl);
                // Installs a new process-wide cookie manager that accepts all cookies, on every
                // call. This replaces the previous default handler and the cookies it held.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

                connection = (HttpURLConnection) url.openConnection();
                // Timeouts and headers are applied before any body is written, because
                // HttpURLConnection rejects request properties once its output stream has been
                // opened.
                onConfigureConnection(connection);
                onSendHeaders(connection);

                // DELETE is set here because the body block below sets the method only when
                // onWrite returned something.
                if (HttpMethod.DELETE.name().equals(writeMethod())) {
                    connection.setRequestMethod(HttpMethod.DELETE.name());
                }

                if (post != null) {
                    connection.setRequestMethod(writeMethod());
                    connection.setDoOutput(true);

                    byte[] data = null;
                    // A String body is sent as bytes in the platform default charset. No
                    // Content-Type is set here, so any needed one must come from onSendHeaders.
                    if (post instanceof String) {
                        data = ((String) post).getBytes();
                    } else if (post instanceof Map) {
                        // A Map body is streamed as multipart/form-data. The opening boundary is
                        // written once, then each entry appends its own part, ending in the next
                        // boundary.
                        connection.setRequestProperty(CONTENT_TYPE,
                                "multipart/form-data; charset=UTF-8; boundary=" + BOUNDARY);

                        final DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                        final Map<String, Object> params = (Map<String, Object>) post;

                        request.writeBytes(TWO_HYPHENS);
                        request.writeBytes(BOUNDARY);

                        // Only Bitmap and String values are written; entries of any other type,
                        // including null, are skipped.
                        for (Object keyObj : params.keySet()) {
                            String key = keyObj.toString();

                            Object paramVal = params.get(key);

                            byte[] bytes;

                            if (paramVal instanceof Bitmap) {
                                Bitmap bmap = (Bitmap) paramVal;
                                bytes = getBitmapMultipartBytes(key, bmap);
                                request.write(bytes);
                            } else if (paramVal instanceof String) {
                                String sval = (String) paramVal;
                                bytes = getStringMultipartBytes(key, sval);
                                request.write(bytes);
                            }
                        }
                        request.writeBytes(TWO_HYPHENS);
                        request.writeBytes(LINE_END);

                        request.flush();
                        // Closing here completes the request body before connect(). Because data
                        // stays null for a Map, nothing more is written afterwards.
                        request.close();

                    } else if (post instanceof File) {
                        // A File body is copied in reads of up to 512000 bytes; a 1,200,000-byte
                        // file typically goes out as 512000, 512000 and 176000. No Content-Type or
                        // length header is set here.
                        File file = (File) post;
                        FileInputStream is = new FileInputStream(file);
                        try {
                            byte[] buffer = new byte[512000];
                            int read;
                            while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                                connection.getOutputStream().write(buffer, 0, read);
                                connection.getOutputStream().flush();
                            }
                        } finally {
                            // The file stream is closed even if a write fails, and the exception
                            // still reaches the IOException handler.
                            is.close();
                        }
                    }

                    if (data != null) {
                        connection.getOutputStream().write(data);
                    }
                }

                //now do connection
                connection.connect();
                // The code is stored on the Task before any hook runs, so onResponseCode,
                // isResponseCodeValid and onRead all see it.
                final int responseCode = connection.getResponseCode();
                setResponseCode(responseCode);
                setErrorMessage(connection.getResponseMessage());

                // Clears any error body left from an earlier run of this instance, then records
                // the status as the current HttpError.
                mErrorResponse = null;
                mError = new HttpError(ERROR_RESPONSE_CODE, responseCode);


                // A true return lets the subclass claim the response: redirect handling, error
                // saving and onRead are all skipped.
                if (onResponseCode(responseCode, connection)) {
                    result = true;
                } else {
                    // Redirect
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP && mUriRedirect == null) {
                        // Get the new location
                        String location = connection.getHeaderField("Location");
                        // A 302 is followed once per instance. The nested call repeats onWrite,
                        // the header setup and the body upload for the new location. A second 302
                        // then falls through to normal handling, where 302 counts as valid.
                        if (!TextUtils.isEmpty(location)) {
                            mUriRedirect = location;
                            connection.disconnect();
                            return runRequest();
                        }
                    }

                    // Save HTTP error response
                    saveErrorResponse(connection);

                    // onRetrieveCode
                    if (isResponseCodeValid()) {
                        // onRecieveHeaders
                        if (onReceiveHeaders(connection)) {
                            //okay to read
                            this.onRead(connection);
                            // The result becomes true only when onReceiveHeaders allowed reading
                            // and onRead returned without throwing.
                            result = true;
                        }
                    } else {
                        // Hook for codes outside the valid set. The server's error body is already
                        // available through errorResponse() when this is called.
                        this.onInvalidErrorCode(connection);
                        Log.w(this.getClass().getSimpleName(), "Accessing " + fullUrl + ": HTTP Error " + getResponseCode() + " - " + getErrorMessage() + " - " + (mErrorResponse != null ? mErrorResponse : ""));
                    }
                }

                // Measured from just before onWrite, so the time includes body preparation, the
                // upload and the subclass's reading.
                mTimeElapsed = System.currentTimeMillis() - startTime;

            } catch (SocketTimeoutException e) {
                // The timeout, malformed-URL and SSL catches must come before IOException because
                // they are its subclasses; Java rejects a subclass catch placed after its
                // superclass.
                mError = new HttpError(ERROR_TIME_OUT, -1);
                Log.w(this.getClass().getSimpleName(), "msg: timed out runRequest( " + fullUrl + " ), throw: " + e);
                setErrorMessage("Connection timed out");
            } catch (MalformedURLException e) {
                mError = new HttpError(ERROR_MALFORMED_URL, -1);
                Log.w(this.getClass().getSimpleName(), "msg: malformed URL: " + fullUrl + ", throw: " + e);
                setErrorMessage("Connection timed out");
            } catch (SSLException sslException) {
                mError = new HttpError(ERROR_SSL, -1);
                Log.e(TAG, "Error", sslException);
                Log.infoWithHockeyApp(this, "msg: runRequest( " + fullUrl + " )" + sslException);
                setErrorMessage(sslException.getMessage());
            } catch (IOException e) {
                // For other I/O failures, the status is recovered from the connection when
                // possible, so an HTTP error surfaced as an exception still sets the response
                // code.
                mError = new HttpError(ERROR_IO_EXCEPTION, -1);
                Log.w(this.getClass().getSimpleName(), "msg: error runRequest( " + fullUrl + " ), throw: " + e);
                if (connection != null) {
                    try {
                        // Set the response code
                        setResponseCode(connection.getResponseCode());
                    } catch (IOException e1) {
                        Log.w(this.getClass().getSimpleName(), "runRequest", e);
                    }
                }
                // errorResponse() then holds the server's error body when an error stream exists,
                // and the exception message otherwise.
                if (connection == null || connection.getErrorStream() == null) {
                    mErrorResponse = e.getMessage();
                } else {
                    saveErrorResponse(connection);
                }

                // onRead gets a chance to parse error output when a status was recovered or error
                // text exists. readString returns that saved text instead of reading the input
                // stream.
                if (getResponseCode() != 0 || !TextUtils.isEmpty(errorResponse())) {
                    // Attempt to read error results
                    try {
                        onRead(connection);
                    } catch (IOException e1) {
                        Log.e(this, "runRequest", e1);
                    }
                }
            } catch (Throwable t) {
                // Any other failure, including runtime exceptions thrown by subclass hooks, ends
                // here, and result stays false.
                mError = new HttpError(ERROR_UNKNOWN, -1);
                Log.e(TAG, "Error", t);
                Log.w(this.getClass().getSimpleName(), "msg: runRequest( " + fullUrl + " )" + t);
                setErrorMessage(t.getMessage());
                if (connection == null && getErrorMessage() == null) {
                    setErrorMessage("Connection timed out");
                }
            } finally {
                // Releases every connection that was opened, including on the redirect path, which
                // has already disconnected before recursing.
                if (connection != null) {
                    connection.disconnect();
                }

            }
        }

        return result;
    }

    protected void onInvalidErrorCode(final HttpURLConnection connection) {
    }

    /**
     * Builds one part in this order: a line end, a disposition naming the field with filename
     * key.jpg, a blank line, the JPEG at quality 100, then the next boundary. For key "photo" the
     * filename is photo.jpg.
     */
    protected byte[] getBitmapMultipartBytes(final String key, final Bitmap bmap) throws IOException {
        String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"";

        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        bao.write(LINE_END.getBytes());
        bao.write(contentDisposition.getBytes());
        bao.write(LINE_END.getBytes());
        bao.write(LINE_END.getBytes());


        bmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);

        bao.write(LINE_END.getBytes());
        bao.write(TWO_HYPHENS.getBytes());
        bao.write(BOUNDARY.getBytes());

        return bao.toByteArray();
    }

    /**
     * Same layout as the bitmap part, with the value as text. The whole part is encoded as UTF-8,
     * while runRequest writes its own boundaries with writeBytes, which keeps only the low byte of
     * each char.
     */
    protected byte[] getStringMultipartBytes(final String key, String value) throws UnsupportedEncodingException {
        String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\";";
        String parameter = LINE_END
                + contentDisposition
                + LINE_END
                + LINE_END
                + value
                + LINE_END + TWO_HYPHENS + BOUNDARY;

        return parameter.getBytes("UTF-8");
    }

    /**
     * Declared final so every request passes through the token check. onTokenRefreshSuccess reruns
     * it on a new thread, which resets mStartDate.
     */
    @Override
    public final void run() {
        mStartDate = new Date();

        boolean tokenValid = true;

        // if checking token (for the calling class) - cache expire of the token
        if (mCheckToken && mTokenType != null) {

            long tokenExpire = -1;

            switch (mTokenType) {
                case EXTERNAL:
                    tokenExpire = Sync.getExternalTokenExpire();
                    break;

                default:
                    break;
            }

            // A negative expiry means no check is made. Only an expiry at or before the current
            // time forces a refresh; for example, an expiry of 1000 at a current time of 1000 is
            // already expired.
            if (tokenExpire >= 0 && System.currentTimeMillis() >= tokenExpire) {
                tokenValid = false;
            }
        }


        if (tokenValid) { // token is valid to continue with request
            final boolean success = runRequest();
            onFinish(success);

        } else { // token is invalid, attempt a refresh

            // The counter lives on the instance and is never reset. Across refreshes, run() hands
            // off to the handler on invalid-token runs one to three and finishes with failure on
            // the fourth.
            mRefreshAttempts++;

            if (mRefreshAttempts > 3) { // only alow 3 attempts to refresh
                onFinish(false);
                return;
            }

            if (mTokenRefreshHandler != null) {
                // The handler receives this request so it can later call onTokenRefreshSuccess or
                // onTokenRefreshFailed on it.
                mTokenRefreshHandler.runOnRefresh(this);
            } else { // nothing can renew the token: the request fails
                onFinish(false);
            }
        }
    }

    public void onTokenRefreshFailed() {
        onFinish(false);
    }

    /**
     * Reruns the whole request, token check included, so an expiry that is still in the past
     * counts toward the refresh limit.
     */
    public void onTokenRefreshSuccess() {
        final HttpRequest request = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                request.run();
            }
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // CONFIG REQUEST EXTENSIBILITY
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Request that the session verify it's access token to be valid before doing work
     */
    public HttpRequest checkToken(final TokenType tokenType) {
        // Returns this so the call can be chained with the timeout setters.
        this.mTokenType = tokenType;
        this.mCheckToken = true;
        return this;
    }

    private int mHttpTimeoutMilli = MIN_TIME_OUT_TIME;
    private int mHttpReadTimeoutMilli = MIN_TIME_OUT_TIME;

    /**
     * Clamped to at least MIN_TIME_OUT_TIME: 5000 becomes 20000, while 30000 stays 30000.
     */
    public HttpRequest setHttpTimeoutMilli(final int milli) {
        mHttpTimeoutMilli = (milli < MIN_TIME_OUT_TIME) ? MIN_TIME_OUT_TIME : milli;
        return this;
    }

    public HttpRequest setHttpReadTimeoutMilli(final int milli) {
        mHttpReadTimeoutMilli = (milli < MIN_TIME_OUT_TIME) ? MIN_TIME_OUT_TIME : milli;
        return this;
    }

    /**
     * Configure redirect handling and timeouts of the connection
     *
     * @param connection
     */
    protected void onConfigureConnection(final HttpURLConnection connection) {
        // With automatic redirects on, HttpURLConnection follows same-protocol redirects itself.
        // runRequest's own 302 handling only sees the ones it does not follow, such as a switch
        // between HTTP and HTTPS.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(mHttpTimeoutMilli);
        connection.setReadTimeout(mHttpReadTimeoutMilli);
    }

    protected boolean onSendHeaders(final HttpURLConnection connection)
            throws IOException {

        setEventbaseUserAgent(connection);
        connection.setRequestProperty(ACCEPT, "*/*");
        if (Controller.getInstance() != null
                && Controller.getInstance().getResources().getBoolean(R.bool.httpUrlConnection_identity)) {
            connection.setRequestProperty(ACCEPT_ENCODING, "identity");
        }
        // runRequest ignores this return value.
        return false;
    }
    
    /**
     * Caches the part of the User-Agent that stays fixed: device id, OS release, device, package
     * name, product version and build code.
     */
    private static String sEventbaseUserAgent;

    @NonNull
    public static String getEventbaseUserAgent() {
        // The prefix is built once, from the Controller context. CID, PID and the schedule and
        // attendee database versions are appended fresh on every call.
        final Context context = Controller.getContext();
        if (sEventbaseUserAgent == null) {
            final PackageManager packageManager = context.getPackageManager();
            int versionCode;
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;

            }
            catch (final PackageManager.NameNotFoundException e) {
                // If the package record is missing, the header reports Build=0 instead of failing.
                versionCode = 0;
                e.printStackTrace();
            }
            sEventbaseUserAgent =
                    "Eventbase (" +
                            "DeviceID=" + Settings.Secure.getString(context.getContentResolver(),
                                                                    Settings.Secure.ANDROID_ID) +
                            "; Platform=Android" +
                            "; PlatformVersion=" + Build.VERSION.RELEASE +
                            "; Device=" + Build.DEVICE +
                            "; AppID=" + context.getPackageName() +
                            "; ProductVersion=" + context.getString(R.string.product_version) +
                            "; Build=" + versionCode +
                            "; ";
        }
        return sEventbaseUserAgent +
                "CID=" + Model.getCID(context) +
                "; PID=" + Model.getPid() +
                "; Schedule=" + Database.getDatabaseVersion() +
                "; Attendees=" + AttendeeApi.getInstance().getCurrentDBVersion(context) +
                "; )";
    }

    /**
     * Overwrites any User-Agent already set on this connection.
     */
    public static void setEventbaseUserAgent(@NonNull HttpURLConnection connection) {

        connection.setRequestProperty(HEADER_USER_AGENT, getEventbaseUserAgent());
    }

    /**
     * Encodes "username:password" in the platform default charset with NO_WRAP Base64, so the
     * header has no line breaks; "a" and "b" give "Basic YTpi".
     */
    protected void setBasicAuth(final HttpURLConnection connection, final String username,
                                final String password) throws IOException {
        String userpassword = username + ":" + password;
        byte[] encodedAuthorization = userpassword.getBytes();
        String encodeBasicAuth = Base64.encodeToString(encodedAuthorization, Base64.NO_WRAP);
        String basicAuth = "Basic " + encodeBasicAuth;
        connection.setRequestProperty("Authorization", basicAuth);
    }

    /**
     * runRequest never calls this; request bodies come from onWrite instead.
     */
    protected void onPost(final HttpURLConnection connection) throws java.io.IOException {

    }

    /**
     * Runs right after the status is stored. Returning true marks the request successful and skips
     * all remaining response handling.
     */
    protected boolean onResponseCode(final int responseCode,
                                     final HttpURLConnection connection) throws java.io.IOException {
        return false;
    }

    /**
     * Consulted only for valid codes; returning false leaves the result false and skips onRead.
     */
    protected boolean onReceiveHeaders(final HttpURLConnection connection) throws java.io.IOException {
        return true;
    }


    /**
     * Reads the response; the connection is disconnected once runRequest finishes.
     * @param connection
     * @throws IOException
     */
    protected void onRead(final HttpURLConnection connection) throws java.io.IOException {

    }

    /**
     * runRequest does not call this; Bitmap bodies are taken from Map values returned by onWrite.
     */
    protected Bitmap image() {
        return null;
    }

    /**
     * Returns a saved error body in preference to the input stream, since getInputStream throws
     * for error statuses. Otherwise it reads the whole stream, unzipping it when Content-Encoding
     * is exactly gzip.
     */
    protected String readString(final HttpURLConnection connection) throws java.io.IOException {
        String str = null;
        final String err = errorResponse();
        if (TextUtils.isEmpty(err)) {
            InputStream in = connection.getInputStream();
            if (in != null) {
                if (TextUtils.equals(connection.getHeaderField(CONTENT_ENCODING), "gzip")) {
                    in = new GZIPInputStream(in);
                }
                byte[] data = DataUtil.bytesFromStream(in);
                // Decoded with the platform default charset, ignoring any charset named in
                // Content-Type.
                str = new String(data);
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w("readString", e.toString());
                }
            }
        } else {
            str = err;
        }

        return str;
    }


    /**
     * Accepts nulls: a null or plain-HTTP connection fails the instanceof test and is returned
     * from unchanged.
     */
    public static void setupSslPinning(@Nullable HttpURLConnection connection, @Nullable String sslPublicKey) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        TrustManager[] tm = null;

        // key is required and we don't have sslDisable
        if (Util.hasValue(sslPublicKey)
                && !Prefs.getInstance().getDebugDisableSslPinning()) {
            // Pinning is set up only when a key is given and the debug preference does not disable
            // it; otherwise tm stays null when passed to TlsSocketFactory.
            try {
                tm = new TrustManager[]{new PublicKeyPinningTrustManager(sslPublicKey)};
            } catch (Exception ex) {
                Log.e(TAG, "onConfigureConnection", ex);
                // no trust manager, rather than the system's: without its pin no server is trusted
                tm = new TrustManager[0];
            }
        }

        // The factory is installed whether or not a pin exists. On a key or algorithm error, the
        // connection keeps its previous factory, and the failure is only logged.
        try {
            httpsConnection.setSSLSocketFactory(new TlsSocketFactory(tm));
        } catch (KeyManagementException ex) {
            Log.e(TAG, "Key error creating TlsSocketFactory", ex);
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "Algorithm error creating TlsSocketFactory", ex);
        }
    }
}
