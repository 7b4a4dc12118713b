package com.velnenor.helpapp7.configuration.contactus;

import com.velnenor.helpapp7.exception.ContactUsUpdateException;

/**
 * 
 * Interface which a class needs to implement to receive callbacks from the work going on in the contact us update class.
 */
public interface ContactUsUpdateListener {

    /**
     * Method which is called by the contact us update class when the getting of the contact us update is
     * done.
     * 
     * @param contactUsUpdate the received contact us update.
     */
    void contactUsUpdated(String contactUsUpdate);

    /**
     * Method which is called by the contact us update class when something has gone wrong with the contact us update.
     * 
     * @param exception the exception that was thrown as a result of the contact us update failing.
     */
    void contactUsUpdateFailed(ContactUsUpdateException exception);
}
