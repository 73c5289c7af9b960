// Stand-in for the device's sign-in service (com.amazon.dcp.sso): an HTTP client that signs the
// authenticated requests it sends, and sends the others as they are.
package com.amazon.dcp.sso;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class AuthenticationAwareHttpClient implements HttpClient {

    private final HttpClient client;

    public AuthenticationAwareHttpClient(HttpClient client) {
        this.client = client;
    }

    private <R extends HttpRequest> R sign(R request) throws NoCredentialsException {
        AuthenticationMethod method = null;
        if (request instanceof AuthenticatedHttpGet) {
            method = ((AuthenticatedHttpGet) request).authenticationMethod;
        } else if (request instanceof AuthenticatedHttpPost) {
            method = ((AuthenticatedHttpPost) request).authenticationMethod;
        } else if (request instanceof AuthenticatedHttpPut) {
            method = ((AuthenticatedHttpPut) request).authenticationMethod;
        }
        if (method != null) {
            method.sign(request);
        }
        return request;
    }

    @Override
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return client.execute(sign(request));
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(sign(request), context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        return client.execute(target, sign(request));
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(target, sign(request), context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        return client.execute(sign(request), handler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(sign(request), handler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        return client.execute(target, sign(request), handler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(target, sign(request), handler, context);
    }
}
