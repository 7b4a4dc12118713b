package com.velnenor.helpapp7.configuration.backend;

import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * This class implements the basic HTTP access for back end configurations
 */
public interface BackendConfigurationHTTPDao {

    /**
     * Acquires the backend configuration xml from the server
     *
     * @return The xml as a string
     * @throws ClientProtocolException
     * @throws IOException
     */
    String getBackendConfigurationXml() throws ClientProtocolException, IOException;

    /**
     * Checks if the actual baseURLStart is valid
     *
     * @param urlToVerify The URL which should be verified
     * @return The status code from the server
     * @throws BackendConfigurationLoaderException In case of invalid URL: status code, timeout
     */
    int verifyStartUrl(URL urlToVerify) throws BackendConfigurationLoaderException;

}
