package com.velnenor.helpapp7.configuration.contactus;

import android.os.AsyncTask;

import com.velnenor.helpapp7.exception.ContactUsUpdateException;

import java.io.IOException;

/**
 * The <code>AsyncTask</code> that is responsible for fetching the contact us page from the server.
 */
public class ContactUsUpdateTask extends AsyncTask<Void, Void, String> {

    /**
     * mException is written in doInBackground on the worker thread and read in onPostExecute on
     * the UI thread. AsyncTask orders those two calls.
     */
    private ContactUsUpdateListener mListener;
    private ContactUsUpdateException mException = null;
    private ContactUsUpdateHTTPDao mContactUsUpdateHTTPDao;

    /**
     * Constructor
     * @param listener the listener for contact us updates. 
     * @param contactUsUpdateHTTPDao the http dao for contact us update
     */
    public ContactUsUpdateTask(ContactUsUpdateListener listener, ContactUsUpdateHTTPDao contactUsUpdateHTTPDao) {
        mContactUsUpdateHTTPDao = contactUsUpdateHTTPDao;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        String contactUsUpdate = null;

        // Failures are kept rather than thrown so that they reach the listener on the UI thread.
        try {
            contactUsUpdate = getContactUsUpdate();
        } catch (ContactUsUpdateException e) {
            mException = e;
        }

        return contactUsUpdate;
    }

    /**
     * Do the actual getting of the contact us page from remote.
     * 
     * @throws ContactUsUpdateException which might occur from getting the contact us update.
     */
    private String getContactUsUpdate() throws ContactUsUpdateException {

        String contactUsUpdate;

        try {
            contactUsUpdate = mContactUsUpdateHTTPDao.getContactUsUpdate();
        } catch (IOException e) {
            throw new ContactUsUpdateException("Could not get contact us update due to IOException");
        }
        
        // A null body counts as a failure, but an empty string does not.
        if (contactUsUpdate == null) {
            throw new ContactUsUpdateException("Received an empty contact us page from the server");
        }

        return contactUsUpdate;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // At most one callback is made per finished run. After cancellation onPostExecute is not
        // called, so the listener hears nothing.
        if (mException != null) {
            mListener.contactUsUpdateFailed(mException);
        } else if (result != null) {
            mListener.contactUsUpdated(result);
        }
    }

    protected ContactUsUpdateException getLastException() {
        return mException;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
