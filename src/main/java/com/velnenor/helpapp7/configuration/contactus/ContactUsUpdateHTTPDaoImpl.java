package com.velnenor.helpapp7.configuration.contactus;

import com.velnenor.helpapp7.configuration.backend.BackendConfigurationHTTPDaoImpl;

import java.io.IOException;
import java.net.URI;

/**
 * This class implements the basic HTTP access for the contact us update
 */
public class ContactUsUpdateHTTPDaoImpl implements ContactUsUpdateHTTPDao {

    /**
     * The URI of the contact us page
     */
    private URI mContactUsURI;

    public ContactUsUpdateHTTPDaoImpl(URI contactUsURI) {
        mContactUsURI = contactUsURI;
    }

    @Override
    public String getContactUsUpdate() throws IOException {
        // The same GET, timeouts and response handling as for the configuration xml.
        return new BackendConfigurationHTTPDaoImpl(mContactUsURI).getBackendConfigurationXml();
    }
}
