/*
 * Performs the two network calls the backend configuration loader needs: a GET that returns the
 * configuration xml body as a string, and a HEAD that checks whether a candidate start URL
 * answers. Each call builds its own DefaultHttpClient with 10000 ms connect and read timeouts.
 * Each call also shuts down that client's connection manager in a finally block, so connections
 * are released whether the request succeeds or throws. verifyStartUrl turns URI, timeout, IO and
 * error-status failures into BackendConfigurationLoaderException, while the GET lets IOException
 * subclasses reach its caller.
 */
package com.velnenor.helpapp7.configuration.backend;

import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class implements the basic HTTP access for back end configurations
 */
public class BackendConfigurationHTTPDaoImpl implements BackendConfigurationHTTPDao {

    /**
     * The URI of the configuration xml
     */
    private URI mConfigURI;

    /**
     * Setting the timeout for HTTP commands
     */
    private final int iNETWORK_TIMEOUT = 10000;

    /**
     * Constructor
     *
     * @param configURI
     */
    public BackendConfigurationHTTPDaoImpl(URI configURI) {
        // Only stored, and no network access happens until a method is called.
        mConfigURI = configURI;
    }

    @Override
    public String getBackendConfigurationXml() throws ClientProtocolException,
            IOException, SocketTimeoutException {
        // Every call fetches the same document, the URI fixed at construction.
        HttpGet httpGetMethod = new HttpGet(mConfigURI);
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, iNETWORK_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds
        // which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, iNETWORK_TIMEOUT);
        // A new client per call means connections are never reused between calls.
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGetMethod);
            ResponseHandler<String> httpResponseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body for status codes below 300 and throws
            // HttpResponseException, an IOException subclass, for 300 or above. A response without
            // an entity yields null.
            return httpResponseHandler.handleResponse(httpResponse);
        } finally {
            // Runs even when execute or the handler throws, so the client's connections are always
            // closed.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    public int verifyStartUrl(URL urlToVerify) throws BackendConfigurationLoaderException {
        // Stays 0 when urlToVerify is null, so a null URL returns 0 without any request and
        // without throwing.
        int status = 0;

        if (urlToVerify != null) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, iNETWORK_TIMEOUT);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds
            // which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, iNETWORK_TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            try {
                HttpHead httpHeadMethod;
                try {
                    // toURI rejects URLs that are not valid URIs, for example one containing a
                    // space. The rethrow happens inside the outer try, so the finally block still
                    // shuts the client down.
                    httpHeadMethod = new HttpHead(urlToVerify.toURI());
                } catch (URISyntaxException e) {
                    throw new BackendConfigurationLoaderException("Failed to validate start url:"
                            + urlToVerify.toString() + " due to URISyntaxException");
                }
                // HEAD retrieves only the status and headers, so the page body is not downloaded
                // just to check it.
                HttpResponse httpResponse = httpClient.execute(httpHeadMethod);
                StatusLine statusLine = httpResponse.getStatusLine();
                // Without a status line, status stays 0 and the URL counts as valid.
                if (statusLine != null) {
                    status = statusLine.getStatusCode();
                    // For example, 404 throws with "got response code:404", while 200 or 302
                    // passes and is returned.
                    if (status >= 400) {
                        throw new BackendConfigurationLoaderException(
                                "Failed to validate start url:" + urlToVerify.toString()
                                        + " got response code:" + status);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Must precede the IOException catch because SocketTimeoutException is a subclass
                // of IOException, and unlike the other messages this one omits the URL.
                throw new BackendConfigurationLoaderException(
                        "Failed to validate start url due to SocketTimeoutException");
            } catch (IOException e) {
                // Covers connection failures and ClientProtocolException, which extends
                // IOException.
                throw new BackendConfigurationLoaderException(
                        "Failed to validate start url:" + urlToVerify.toString()
                                + " due to IOException");
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Returns a status below 400, or 0 when no request was made or no status line came back.
        return status;
    }

}
