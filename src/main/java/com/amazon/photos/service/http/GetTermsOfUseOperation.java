/*
 * Builds a GET request for the account's terms-of-use entries and converts the JSON reply into a
 * list of TermsOfUse values, one per element of termsOfUseList, each holding a version and a url.
 * The URI is the API path followed by the account resource. A missing key anywhere in the reply
 * surfaces as a TerminalException.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.TermsOfUse;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTermsOfUseOperation extends SennaHttpClient.AbstractSennaHttpGetMessage<List<TermsOfUse>> {
    private static final String TAG = "GetTermsOfUseOperation";

    @CheckForNull
    private final String apiPath;
    private static final String REQUEST_URI = "account/termsOfUse";

    public GetTermsOfUseOperation(@CheckForNull final String apiPath, @CheckForNull AuthenticationMethod authMethod) throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_GET_TERMS_OF_USE);
        this.apiPath = apiPath;
    }

    @Override
    protected URI getURI() {
        // apiPath is joined without a separator, so it must end with a slash for the path to be
        // well formed.
        return URI.create(apiPath + REQUEST_URI);
    }

    @Override
    protected List<TermsOfUse> buildResponse(@NonNull final JSONObject response) throws TerminalException {
        try {
            JSONArray jsonTermsOfUse = (JSONArray)response.get("termsOfUseList");
            // An empty termsOfUseList gives an empty list, not null.
            List<TermsOfUse> terms = new ArrayList<>(jsonTermsOfUse.length());
            for (int i=0; i<jsonTermsOfUse.length(); i++){
                JSONObject jsonTerm = (JSONObject)jsonTermsOfUse.get(i);
                // Both fields are read with get and then cast, so each element must carry version
                // and url as JSON strings.
                String version = (String)jsonTerm.get("version");
                String url = (String)jsonTerm.get("url");
                terms.add(new TermsOfUse(version, url));
            }
            return terms;

        } catch (JSONException e){
            throw new TerminalException(e);
        }
    }

    @Override
    public String toString() {
        return "GetTermsOfUseOperation []";
    }
}
