/*
 * Wraps the Senna web service behind a client that turns each call into an operation object and
 * runs it over an authenticated Apache HTTP client. A factory method pairs a message subclass with
 * the current endpoint path and OAuth method and wraps it in HttpOperation, or in
 * PagedHttpOperation for token-paged reads. Calling get() sends the message through
 * executeOperation and executeRequest, which parse the JSON body and map the HTTP status to a
 * return value or an exception. The endpoint is restored from shared preferences at construction
 * and refetched in the background when it is missing or invalid. Server-error counts and account
 * changes are tracked here and shared with the network manager.
 */
package com.amazon.photos.service.http;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.dcp.sso.AuthenticatedHttpGet;
import com.amazon.dcp.sso.AuthenticatedHttpPost;
import com.amazon.dcp.sso.AuthenticatedHttpPut;
import com.amazon.dcp.sso.AuthenticationAwareHttpClient;
import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.AuthenticationType;
import com.amazon.dcp.sso.NoCredentialsException;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.device.DeviceStateManager;
import com.amazon.photos.device.managers.NetworkConnectivity;
import com.amazon.photos.metrics.AggregatedMetricsCollector;
import com.amazon.photos.metrics.AggregatedMetricsTimer;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.model.TermsOfUse;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.utils.HttpUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import javax.annotation.CheckForNull;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base Senna client that handles network operations.
 */
public class SennaHttpClient implements SennaClient {

    /**
     * Runs a single-shot message: each get() sends a fresh request built from the message and
     * converts the JSON reply with the message's own buildResponse.
     */
    private class HttpOperation<T> implements SennaClient.SennaOperation<T> {
        protected final AbstractSennaHttpMessage<T> httpMessage;

        public HttpOperation(final AbstractSennaHttpMessage<T> httpMessage) {
            this.httpMessage = httpMessage;
        }

        @Override
        public T get() throws TerminalException, TransientException {
            // Checked TerminalException and TransientException from executeOperation pass through
            // unchanged. Any RuntimeException, including one thrown while building the response,
            // becomes a TerminalException so callers see only the two declared failure kinds.
            try {
                JSONObject response = executeOperation(httpMessage);
                return httpMessage.buildResponse(response);
            } catch (RuntimeException ex) {
                throw new TerminalException(ex);
            }
        }

        @Override
        public String toString() {
            return httpMessage.toString();
        }

        @Override
        public int hashCode() {
            // Combines the enclosing client with the message, matching equals, so operations on
            // different client instances hash and compare as different.
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((httpMessage == null) ? 0 : httpMessage.hashCode());
            return result;
        }

        private SennaHttpClient getOuterType() {
            return SennaHttpClient.this;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HttpOperation<?> other = (HttpOperation<?>) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (httpMessage == null) {
                if (other.httpMessage != null)
                    return false;
            } else if (!httpMessage.equals(other.httpMessage))
                return false;
            return true;
        }
    }

    /**
     * Walks a token-paged GET. Each get() returns one page, and the message's params map carries
     * the start token from one call to the next, so calls must be made one after another on the
     * same instance.
     */
    private class PagedHttpOperation<T> implements SennaClient.PagedSennaOperation<T> {
        protected final AbstractSennaPagedHttpGetMessage<List<T>> pagedHttpGetMessage;

        public PagedHttpOperation(AbstractSennaPagedHttpGetMessage<List<T>> pagedHttpGetMessage) {
            this.pagedHttpGetMessage = pagedHttpGetMessage;
        }

        @Override
        public boolean hasMore() {
            return pagedHttpGetMessage.hasMore();
        }

        @Override
        public List<T> get() throws TransientException, TerminalException {
            try {
                // After the last page the stored startToken is null. Stopping here keeps a null
                // value from reaching URLEncoder when the query string is built. The
                // NoSuchElementException is a RuntimeException, so the catch below hands it to the
                // caller as a TerminalException.
                if (!hasMore()) {
                    throw new NoSuchElementException();
                }
                pagedHttpGetMessage.buildRequest();
                // executeOperation builds the request again from the message's current params, so
                // the page fetched is the one named by the token stored by the previous
                // buildResponse.
                JSONObject response = executeOperation(pagedHttpGetMessage);
                // buildResponse stores the reply's nextToken, or null when it is absent or JSON
                // null, before building the page. This decides what hasMore reports next time.
                return pagedHttpGetMessage.buildResponse(response);
            } catch (RuntimeException ex) {
                throw new TerminalException(ex);
            }
        }

        @Override
        public String toString() {
            return pagedHttpGetMessage.toString();
        }
    }

    private static final String TAG = "SennaHttpClient";
    private static final String PREF_KEY_ENDPOINT_URL = "endpointUrl";
    /**
     * Response header whose value names the service-side error type. parseAndThrowException
     * matches it by substring.
     */
    private static final String CORAL_EXCEPTION_HEADER = "x-amzn-ErrorType";
    private static final String SNDS_EXCEPTION = "SndsNoLinkedFacebookAccountException";
    private static final String INVALID_TOKEN_ERROR = "InvalidTokenError";
    /**
     * Number of consecutive 5xx responses after which the network manager is told the limit has
     * been reached.
     */
    private static final int MAX_ERROR_COUNT_LIMIT = 5;
    /**
     * Counts 5xx responses since the last 200. It stops at MAX_ERROR_COUNT_LIMIT and is only read
     * or changed inside the synchronized methods below.
     */
    private int errorCount = 0;

    @NonNull
    private final Context context;

    @NonNull
    private HttpClient httpClient;

    @CheckForNull
    private Account account;

    @CheckForNull
    private AuthenticationMethod oauthMethod;

    /**
     * Replaced by setEndpoint, or by validateEndpoint when the stored value is incomplete. Its
     * host and path are read each time an operation is created or a request is sent.
     */
    @NonNull
    private Endpoint endpoint;

    private final NetworkConnectivity networkManager;

    public SennaHttpClient(@NonNull final Context context, final DeviceStateManager deviceStateManager) {
        this.context = context;
        // Any connectivity change, in either direction, throws away the old client and builds a
        // new one. Later requests then run on a client created for the current network.
        this.httpClient = createAuthenticatedHttpClient(this.context);

        networkManager = deviceStateManager.getNetworkManager();
        networkManager.addOnConnectivityChangedListener(new NetworkConnectivity.OnConnectivityChanged() {

            @Override
            public void onNetworkConnectionStatusChanged(final NetworkConnectivity.ConnectionStatus connectionStatus) {
                SennaHttpClient.this.httpClient = createAuthenticatedHttpClient(SennaHttpClient.this.context);
            }
        });

        SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        boolean needsNewEndpoint = false;
        String endpointString = prefs.getString(PREF_KEY_ENDPOINT_URL, null);
        if (endpointString != null) {
            // A saved URL is taken as the endpoint. It is still checked by validateEndpoint before
            // it is trusted.
            endpoint = new Endpoint(endpointString, false);
        } else {
            endpoint = new Endpoint();
            needsNewEndpoint = true;
        }

        // validateEndpoint also clears the stored URL and resets the field when the host or path
        // is missing, so a bad saved value is not reused on the next start.
        if (!needsNewEndpoint && !validateEndpoint()) {
            needsNewEndpoint = true;
        }

        this.account = null;
        this.oauthMethod = null;
        // The account and OAuth method must be set before refetchEndpoint. The endpoint operation
        // captures this.oauthMethod, and a null method makes executeOperation fail with "No
        // registered account".
        onAccountChanged();

        if (needsNewEndpoint) {
            refetchEndpoint();
        }
    }

    /**
     * Increments only while under the limit and notifies once, on the call that reaches it. For
     * example, five 5xx replies in a row give counts 1 to 5 and a single
     * notifyErrorCountChanged(true), and later 5xx replies change nothing.
     */
    private synchronized void incrementErrorCount() {
        if (this.errorCount < MAX_ERROR_COUNT_LIMIT) {
            this.errorCount++;
            if (this.errorCount >= SennaHttpClient.MAX_ERROR_COUNT_LIMIT) {
                notifyErrorCountChanged(true);
            }
        }
    }

    /**
     * Any nonzero count triggers a false notification. For example, two 5xx replies followed by a
     * 200 reset the count from 2 to 0 and report false, even though the limit was never reached.
     */
    private synchronized void resetErrorCount() {
        if (this.errorCount != 0) {
            this.errorCount = 0;
            notifyErrorCountChanged(false);
        }
    }

    private synchronized void notifyErrorCountChanged(boolean limitReached) {
        networkManager.updateErrorCount(limitReached);
    }

    @NonNull
    private HttpClient createAuthenticatedHttpClient(Context context) {
        // Wraps the base client from HttpUtils so the Authenticated request types used by the
        // messages can supply their credentials.
        return new AuthenticationAwareHttpClient(HttpUtils.createHttpClient(context));
    }

    @NonNull
    public JSONObject executeOperation(@NonNull final AbstractSennaHttpMessage<?> httpMessage)
            throws TerminalException, TransientException {
        // The built request is stored on the message before any check. Message equality compares
        // this field, so it reflects the latest attempt even when that attempt is then rejected.
        httpMessage.request = httpMessage.buildRequest();
        if (httpMessage.authMethod == null) {
            throw new AcceptableTerminalException("No registered account");
        } else if(!GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().isNetworkConnected())
        {
            // Checks connectivity through a device state manager freshly obtained from
            // GlobalScope, not through the networkManager field held by this client.
            throw new NoNetworkException();
        } else if (httpMessage.authMethod != this.oauthMethod) {
            // Compares by reference. An operation created before onAccountChanged replaced
            // oauthMethod holds the old method and is refused here instead of being sent with
            // another account's credentials.
            throw new AcceptableTerminalException("Invalid account");
        } else {
            return executeRequest(httpMessage.request, httpMessage.metricsEvent);
        }
    }

    @CheckForNull
    private void parseAndThrowException(final String uri, final StatusLine statusLine, final HttpResponse response)
            throws TerminalException, TransientException {
        // Only the first x-amzn-ErrorType header is checked. The two known error names map to
        // their own exception types, and every other 4xx, with or without the header, ends as a
        // TerminalException carrying the URI and status line.
        final Header[] exceptionHeader = response.getHeaders(CORAL_EXCEPTION_HEADER);
        if (exceptionHeader.length > 0) {
            String exceptionMsg = exceptionHeader[0].getValue();
            if (exceptionMsg.contains(SNDS_EXCEPTION)) {
                throw new SndsNoLinkedFacebookAccountException();
            }
            if (exceptionMsg.contains(INVALID_TOKEN_ERROR)) {
                throw new InvalidAuthTokenException();
            }
        }
        throw new TerminalException(uri, statusLine);
    }

    @NonNull
    private JSONObject executeRequest(final HttpRequest request, MetricsEvent metricsEvent)
            throws TerminalException, TransientException {

        // Asks for gzip unless the message already set an encoding. parseJsonResponse unwraps the
        // body when the reply's Content-Encoding lists gzip.
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }

        HttpEntity responseEntity = null;
        JSONObject jsonObject = new JSONObject();
        try {
            String uri = request.getRequestLine().getUri();
            Log.d(TAG, "Running HTTP request [%s]", uri);

            AggregatedMetricsCollector metricsCollector = GlobalScope.getInstance().createAggregatedMetricsCollector();
            // The request count and the two timers are keyed by TAG, the message's metrics event
            // and a sub-name. Each timer's start returns an id that the matching stop needs.
            metricsCollector.incrementMetricCounter(TAG, metricsEvent, "Count");

            final AggregatedMetricsTimer serviceCallTimer = metricsCollector
                    .createTimer(TAG, metricsEvent, "ServiceCall");

            int pid = serviceCallTimer.start();
            final HttpResponse response = this.httpClient.execute(this.endpoint.getHttpHost(), request);
            serviceCallTimer.stop(pid);

            responseEntity = response.getEntity();

            AggregatedMetricsTimer jsonParsingTimer = metricsCollector.createTimer(TAG, metricsEvent, "JSONParse");
            pid = jsonParsingTimer.start();
            // The body is parsed before the status is checked, so a reply with any status has its
            // body read. Read or parse failures leave an empty JSONObject rather than throwing.
            jsonObject = parseJsonResponse(responseEntity);
            jsonParsingTimer.stop(pid);

            final StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            // Only 200 counts as success. Other statuses are sorted into 4xx, which is parsed for
            // a known service error; 500–599, which is retryable and counted toward the error
            // limit; and everything else, such as 204 or 302, which is terminal.
            if (status == HttpStatus.SC_OK) {
                resetErrorCount();
                Log.d(TAG, "HTTP request [%s] completed with status code = %s", uri, status);
                return jsonObject;
            } else if (status >= HttpStatus.SC_BAD_REQUEST && status < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                parseAndThrowException(uri, statusLine, response);
            } else if (status >= HttpStatus.SC_INTERNAL_SERVER_ERROR
                    && status < HttpStatus.SC_INTERNAL_SERVER_ERROR + 100) {
                incrementErrorCount();
                throw new TransientException(uri, statusLine);
            }
            throw new TerminalException(uri, statusLine);
        } catch (final NoCredentialsException ex) {
            // Credential lookup failures from the authenticating client are reported the same way
            // as having no account.
            throw new AcceptableTerminalException("No registered account", ex);
        } catch (final IOException ex) {
            Log.w(TAG, "An IOException occurred with the HTTP request: %s", ex.getMessage());
            throw new TransientException(ex);
        } catch (RuntimeException ex) {
            Log.wx(TAG, "An unexpected RuntimeException occured", ex);
            // Unexpected runtime failures during the call are treated as retryable, unlike
            // HttpOperation.get, which makes runtime failures terminal.
            throw new TransientException(ex);
        } finally {
            // Consuming the entity releases the connection for reuse whatever the outcome. A
            // failure here is only logged so it cannot replace the exception already thrown.
            if (responseEntity != null) {
                try {
                    responseEntity.consumeContent();
                } catch (final IOException ex) {
                    Log.w(TAG, "IOException while consuming HTTP response entity: %s", ex.getMessage());
                }
            }
        }
    }

    @NonNull
    private JSONObject parseJsonResponse(@CheckForNull final HttpEntity responseEntity) {
        if (responseEntity != null) {
            JSONObject ret = new JSONObject();

            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                is = responseEntity.getContent();
                final Header contentEncoding = responseEntity.getContentEncoding();
                if (contentEncoding != null) {
                    final HeaderElement[] codecs = contentEncoding.getElements();
                    // Each codec listed in Content-Encoding is checked, and every gzip entry wraps
                    // the stream once more.
                    for (final HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                    }
                }

                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);

                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so a newline is added back. JSON treats it
                    // as whitespace, which keeps tokens on adjacent lines apart.
                    sb.append(line).append("\n");
                }

                if (sb.length() > 0) {
                    ret = new JSONObject(sb.toString());
                }
            } catch (final IOException ex) {
                Log.ex(TAG, "An IOException occurred with the HTTP request", ex);
            } catch (final JSONException ex) {
                Log.ex(TAG, "Error parsing JSON", ex);
                Log.ex(TAG, ex.getMessage(), ex);
            } finally {
                // Closed from the outermost reader inward. Each close has its own try so one
                // failure does not stop the others.
                if (br != null) {
                    try {
                        br.close();
                    } catch (final IOException ex) {
                        Log.ex(TAG, "IOException while closing BufferedReader", ex);
                    }
                }
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (final IOException ex) {
                        Log.ex(TAG, "IOException while closing InputStreamReader", ex);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (final IOException ex) {
                        Log.ex(TAG, "IOException while closing HTTP InputStream", ex);
                    }
                }
            }
            return ret;
        } else {
            Log.e(TAG, "HTTP response entity was null");
            return new JSONObject();
        }
    }

    @Override
    public void onAccountChanged() {
        if (AmazonAccountManager.hasAmazonAccount(this.context)) {
            final Account newAccount = AmazonAccountManager.getAmazonAccount(this.context);
            if (newAccount != null && !newAccount.equals(this.account)) {
                this.account = newAccount;
                final AuthenticationMethodFactory authMethodFactory = new AuthenticationMethodFactory(this.context,
                        this.account);
                this.oauthMethod = authMethodFactory.newAuthenticationMethod(AuthenticationType.OAuth);
            }
        } else {
            this.account = null;
            this.oauthMethod = null;
        }
    }

    @Override
    @NonNull
    public SennaOperation<Void> createAccount(String touVersion) throws InvalidParameterException {
        Log.i(TAG, "Executing createAccount operation");
        // Each factory method captures the endpoint path and OAuth method at the time of the call.
        // An operation created before setEndpoint or an account change keeps the old values.
        return new HttpOperation<>(new CreateAccountOperation(this.endpoint.getHttpPath(), this.oauthMethod, touVersion));
    }

    @Override
    @NonNull
    public SennaOperation<AccountDetails> setupAccount() throws InvalidParameterException {
        Log.i(TAG, "Executing createAccount operation");
        return new HttpOperation<>(new SetupAccountOperation(this.endpoint.getHttpPath(), this.oauthMethod));
    }

    @Override
    @NonNull
    public SennaOperation<ObjectID> createAlbum(final String albumName) throws InvalidParameterException {
        Log.i(TAG, "Executing createAlbumOperation operation");
        return new HttpOperation<>(new CreateAlbumOperation(this.endpoint.getHttpPath(), this.oauthMethod, albumName));
    }

    @Override
    @NonNull
    public SennaOperation<Void> deleteAlbum(final List<Metadata> albums) throws InvalidParameterException {
        Log.i(TAG, "Executing deleteAlbumOperation operation");
        return new HttpOperation<>(new DeleteAlbumOperation(this.endpoint.getHttpPath(), this.oauthMethod, albums));
    }

    @Override
    @NonNull
    public SennaOperation<Void> deletePhoto(final List<Metadata> photos) throws InvalidParameterException {
        Log.i(TAG, "Executing deletePhotoOperation operation");
        return new HttpOperation<>(new DeletePhotoOperation(this.endpoint.getHttpPath(), this.oauthMethod, photos));
    }

    @Override
    @NonNull
    public SennaOperation<Void> exportFacebookPhotos(final String albumName, @NonNull final ObjectID albumId,
            final List<Metadata> photoList) throws InvalidParameterException {
        Log.i(TAG, "Executing exportFacebook operation");
        return new HttpOperation<>(new ExportFacebookOperation(this.endpoint.getHttpPath(), this.oauthMethod, albumName,
                albumId, photoList));
    }

    @Override
    @NonNull
    public PagedSennaOperation<Album> getAlbums() throws InvalidParameterException {
        Log.i(TAG, "Executing getAlbums operation");
        // Returned as a paged operation. Callers loop on hasMore() and get() to receive the albums
        // page by page.
        return new PagedHttpOperation<>(new GetAlbumsOperation(this.endpoint.getHttpPath(), this.oauthMethod));
    }

    @Override
    public SennaOperation<Map<ObjectID, List<Photo>>> getCoverPhoto(final ObjectID... albumIds)
            throws InvalidParameterException {
        return new HttpOperation<>(new GetCoverPhotoOperation(this.endpoint.getHttpPath(), this.oauthMethod, albumIds));
    }

    @Override
    @NonNull
    public SennaOperation<Endpoint> getEndpointSennaOperation() throws InvalidParameterException {
        Log.i(TAG, "Executing getEndpoint operation");
        // The only factory method that does not pass the endpoint path, because the endpoint may
        // not be known yet.
        return new HttpOperation<>(new GetEndpointOperation(this.oauthMethod));
    }

    @Override
    @NonNull
    public SennaOperation<Photo> getPhoto(@NonNull final ObjectID photoId) throws InvalidParameterException {
        Log.i(TAG, "Executing getPhoto operation");
        return new HttpOperation<>(new GetPhotoOperation(this.endpoint.getHttpPath(), this.oauthMethod, photoId));
    }

    @Override
    @NonNull
    public PagedSennaOperation<Photo> getPhotos(@NonNull final ObjectID albumId) throws InvalidParameterException {
        Log.i(TAG, "Executing getPhotos operation");
        return new PagedHttpOperation<>(
                new GetPhotosOperation(this.endpoint.getHttpPath(), this.oauthMethod, albumId));
    }

    @Override
    @NonNull
    public SennaOperation<List<TermsOfUse>> getTermsOfUse() throws InvalidParameterException {
        Log.i(TAG, "Executing getTermsOfUse operation");
        return new HttpOperation<>(new GetTermsOfUseOperation(this.endpoint.getHttpPath(), this.oauthMethod));
    }

    @Override
    @NonNull
    public SennaOperation<Boolean> importFacebookPhotos() throws InvalidParameterException {
        Log.i(TAG, "Executing importFacebook operation");
        return new HttpOperation<>(new ImportFacebookOperation(this.endpoint.getHttpPath(), this.oauthMethod));
    }

    @Override
    @NonNull
    public SennaOperation<Void> renameAlbum(@NonNull final ObjectID albumId, final String newName)
            throws InvalidParameterException {
        Log.i(TAG, "Executing rename Album operation");
        return new HttpOperation<>(new RenameOperation(this.endpoint.getHttpPath(), this.oauthMethod, albumId, newName));
    }

    @Override
    @NonNull
    public SennaOperation<byte[]> syncIBFAlbums(final int depth, final byte[] ibfData) throws InvalidParameterException {
        Log.i(TAG, "Executing syncIBFAlbums operation");
        return new HttpOperation<>(new SyncIBFOperation(this.endpoint.getHttpPath(), this.oauthMethod, depth, ibfData));
    }

    @Override
    @NonNull
    public SennaOperation<byte[]> syncIBFPhotos(final int depth, @NonNull final ObjectID albumId, final byte[] ibfData)
            throws InvalidParameterException {
        Log.i(TAG, "Executing syncIBFPhotos operation");
        return new HttpOperation<>(new SyncIBFOperation(this.endpoint.getHttpPath(), this.oauthMethod, depth, ibfData,
                albumId));
    }

    /**
     * Fetches the endpoint off the calling thread through NetworkExecutor. On success setEndpoint
     * stores and validates the result. A failure is only logged and leaves the current endpoint
     * unchanged.
     */
    public void refetchEndpoint() {
        try {
            NetworkExecutor.getInstance().executeBackground(getEndpointSennaOperation(),
                    new NetworkExecutor.ResultHandler<Endpoint>() {

                        @Override
                        public void onSuccess(Endpoint endpoint) {
                            Log.i(TAG, "Received endpoint %s; customer exists: %s", endpoint.getEndpoint(), endpoint.customerExists());
                            setEndpoint(endpoint);
                        }

                        @Override
                        public void onFailure(TerminalException e) {
                            Log.ex(TAG, "TerminalException while getting the customer's endpoint", e);
                        }
                    });
        } catch (InvalidParameterException ex) {
            Log.ex(TAG, "Shouldn't happen since getEndpoint has no parameters", ex);
        }
    }

    @Override
    public void setEndpoint(@NonNull Endpoint endpoint) {
        this.endpoint = endpoint;

        SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_KEY_ENDPOINT_URL, endpoint.getEndpoint()).apply();

        if (!validateEndpoint()) {
            refetchEndpoint();
        }
    }

    /**
     * Has side effects as well as a result. On failure it clears the saved URL and resets the
     * field to an empty Endpoint before returning false.
     */
    private boolean validateEndpoint() {
        if (endpoint.getHttpHostString() != null && endpoint.getHttpPath() != null) {
            return true;
        } else {
            SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
            prefs.edit().putString(PREF_KEY_ENDPOINT_URL, null).apply();
            endpoint = new Endpoint();
            return false;
        }
    }

    @Override
    @CheckForNull
    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Base for every request the client sends. Subclasses build the HttpRequest and turn the
     * parsed JSON reply into the result type T, and executeOperation calls buildRequest before
     * buildResponse.
     */
    static abstract class AbstractSennaHttpMessage<T> {
        @CheckForNull
        protected final AuthenticationMethod authMethod;

        @NonNull
        protected final MetricsEvent metricsEvent;

        @CheckForNull
        protected HttpRequest request;

        public AbstractSennaHttpMessage(@CheckForNull final AuthenticationMethod authMethod, @NonNull final MetricsEvent metricsEvent) {
            this.authMethod = authMethod;
            this.metricsEvent = metricsEvent;
            this.request = null;
        }

        @NonNull
        protected abstract HttpRequest buildRequest() throws TerminalException, TransientException;

        @NonNull
        protected abstract T buildResponse(final JSONObject response) throws TerminalException, TransientException;

        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals below, since equal messages always
            // produce equal hashes, at the cost of putting every message in the same hash bucket.
            return 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            @SuppressWarnings("unchecked")
            AbstractSennaHttpMessage<T> other = (AbstractSennaHttpMessage<T>) obj;
            if (authMethod == null) {
                if (other.authMethod != null)
                    return false;
            } else if (!authMethod.equals(other.authMethod))
                return false;
            // The metrics event is compared by identity, which is enough when it is an enum or a
            // shared constant.
            if (metricsEvent != other.metricsEvent)
                return false;
            if (request == null) {
                if (other.request != null)
                    return false;
            } else if (!request.equals(other.request))
                return false;
            return true;
        }
    }

    /**
     * Adds page size and start-token handling to a GET. The token lives in the params map, so
     * every request is built from the latest token.
     */
    static abstract class AbstractSennaPagedHttpGetMessage<T> extends AbstractSennaHttpGetMessage<T> {
        public AbstractSennaPagedHttpGetMessage(@CheckForNull AuthenticationMethod authMethod, MetricsEvent metricsEvent, int pageSize)
                throws InvalidParameterException {
            super(authMethod, metricsEvent);
            // maxItems is sent with every page, and the page size is fixed at construction.
            params.put("maxItems", String.valueOf(pageSize));
        }

        protected boolean hasMore() {
            // True before the first request, when no startToken key exists yet, and afterwards
            // only while the last reply gave a non-null nextToken. For example, replies with
            // nextToken "a" and then none produce two pages, and the check then returns false.
            return !params.containsKey("startToken") || params.get("startToken") != null;
        }

        @Override
        @NonNull
        protected T buildResponse(final JSONObject response) throws TerminalException {
            String nextStartToken = (response.isNull("nextToken") ? null : response.optString("nextToken"));
            params.put("startToken", nextStartToken);
            return buildPageResponse(response);
        }

        @NonNull
        protected abstract T buildPageResponse(final JSONObject response) throws TerminalException;
    }

    /**
     * GET message whose params map becomes the query string, so subclasses fill params before the
     * request is built.
     */
    static abstract class AbstractSennaHttpGetMessage<T> extends AbstractSennaHttpMessage<T> {
        @NonNull
        protected final Map<String, String> params;

        public AbstractSennaHttpGetMessage(@CheckForNull AuthenticationMethod authMethod, MetricsEvent metricsEvent) {
            super(authMethod, metricsEvent);
            params = new HashMap<String, String>();
        }

        @Override
        protected HttpRequest buildRequest() throws TerminalException {
            final String queryParams = getQueryParams();
            // A query string that starts with "?" resolves against the base URI, keeping its path
            // and replacing only the query.
            URI uri = (queryParams == null) ? getURI() : getURI().resolve(getQueryParams());
            return new AuthenticatedHttpGet(uri, authMethod);
        }

        /**
         * Every entry is written as encoded key=value followed by '&', and the trailing character
         * is then removed. For example, {maxItems=50} becomes "?maxItems=50&" and then
         * "?maxItems=50". An empty map leaves only "?", which is removed to give "" and then null.
         * Entry order follows the HashMap.
         */
        @CheckForNull
        private String getQueryParams() throws TerminalException {
            final StringBuilder queryParams = new StringBuilder();
            queryParams.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    queryParams.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
                } catch (UnsupportedEncodingException e) {
                    throw new TerminalException(e);
                }
            }
            queryParams.deleteCharAt(queryParams.length() - 1);
            return (queryParams.length() > 0) ? queryParams.toString() : null;
        }

        protected abstract URI getURI();
    }

    static abstract class AbstractSennaHttpPostMessage<T> extends AbstractSennaHttpMessage<T> {
        public AbstractSennaHttpPostMessage(@CheckForNull AuthenticationMethod authMethod, MetricsEvent metricsEvent)
                throws InvalidParameterException {
            super(authMethod, metricsEvent);
        }

        /**
         * When getRequestBody returns null, no entity and no content-type header are added, so the
         * request goes out without a body.
         */
        protected void constructBody(@NonNull final HttpEntityEnclosingRequestBase request) throws TerminalException {
            try {
                final JSONObject requestBody = getRequestBody();
                if (requestBody != null) {
                    request.addHeader("content-type", "application/x-www-form-urlencoded");
                    // The JSON text is sent as a UTF-8 string entity under the form-urlencoded
                    // content type set just above.
                    request.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));
                }
            } catch (final UnsupportedCharsetException ex) {
                Log.v(TAG, "Error building post request");
                throw new TerminalException(ex);
            }

        }

        @Override
        protected HttpRequest buildRequest() throws TerminalException {
            // The message's authMethod is handed to the request so the authenticating client can
            // add credentials when the request runs.
            final HttpPost request = new AuthenticatedHttpPost(getURI(), authMethod);
            constructBody(request);
            return request;
        }

        @CheckForNull
        protected abstract JSONObject getRequestBody() throws TerminalException;

        protected abstract URI getURI();

    }

    /**
     * Same body handling as a POST. Only the HTTP method changes, because constructBody accepts
     * any entity-enclosing request.
     */
    static abstract class AbstractSennaHttpPutMessage<T> extends AbstractSennaHttpPostMessage<T> {
        public AbstractSennaHttpPutMessage(@CheckForNull AuthenticationMethod authMethod, MetricsEvent metricsEvent)
                throws InvalidParameterException {
            super(authMethod, metricsEvent);
        }

        @Override
        protected HttpRequest buildRequest() throws TerminalException {
            HttpPut request = new AuthenticatedHttpPut(getURI(), authMethod);
            constructBody(request);
            return request;
        }

    }

}
