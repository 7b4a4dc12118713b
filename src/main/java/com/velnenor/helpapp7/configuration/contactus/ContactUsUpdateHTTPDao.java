package com.velnenor.helpapp7.configuration.contactus;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * The interface of the object which handles http communication for the contact us update.
 */
public interface ContactUsUpdateHTTPDao {

    /**
     * Do an http get from remote url.
     * 
     * @return status returns a string containing the entire contact us update page.
     * @throws ClientProtocolException
     *             thrown if client protocol exception occurs
     * @throws IOException
     *             thrown if IO Exception occurs.
     */
    String getContactUsUpdate() throws ClientProtocolException, IOException;
}
