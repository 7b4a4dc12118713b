package com.velnenor.helpapp7.configuration.backend;

import android.os.AsyncTask;

import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the backend configuration in a non blocking asynchronously way.
 */
public class BackendConfigurationLoaderTask extends AsyncTask<Void, Void, BackendConfiguration> {

    /* private members */
    private BackendConfigurationLoaderListener mListener;

    /**
     * To hold a generic backend exception but at the same time have the cause of
     * the failure.
     */
    private BackendConfigurationLoaderException mException = null;

    /**
     * Backend configuration API-dao, obtain the http data to parse
     */
    private BackendConfigurationHTTPDao mBackendConfigurationDao;

    /**
     * DeviceConfiguration data parsed from Xml
     */
    private DeviceConfiguration mDeviceConfiguration;

    /**
     * URLTemplate, creates the Url to open on App Startup
     */
    private BackendConfigurationURLTemplate mTemplate;

    /**
     * Constructor
     *
     * @param listener When a load is completed, the listener will be called.
     *            Listener should be registered on the main thread (postExecute
     *            call is done on the thread that called
     *            AsyncTask.execute()).
     * @param deviceConfiguration
     * @param backendConfigurationDao
     * @param template
     */
    public BackendConfigurationLoaderTask(BackendConfigurationLoaderListener listener,
            BackendConfigurationHTTPDao backendConfigurationDao,
            DeviceConfiguration deviceConfiguration, BackendConfigurationURLTemplate template) {
        // No argument is checked; a null listener or DAO fails only later, on the background or
        // the main thread.
        mListener = listener;
        mBackendConfigurationDao = backendConfigurationDao;
        mDeviceConfiguration = deviceConfiguration;
        mTemplate = template;
    }

    /**
     * Step 1: Starts the loading of the backend configuration
     */
    @Override
    protected BackendConfiguration doInBackground(Void... params)
    {
        // Created up front so that a result exists even when a later step throws.
        BackendConfiguration backendConfiguration = new BackendConfiguration();
        try {
            // The steps run in order. Each throws BackendConfigurationLoaderException, and a
            // failure skips the remaining steps.
            String configuationXml = getConfigurationXml();
            backendConfiguration = populateBackendConfiguration(
                    backendConfiguration, configuationXml);
            createAndVerifyStartURL(backendConfiguration);
        } catch (BackendConfigurationLoaderException e) {
            // Stored instead of rethrown because doInBackground has no caller to report to.
            // AsyncTask makes the field visible to onPostExecute on the main thread.
            mException = e;
        }
        // After a failure this is the configuration as filled so far, possibly without a start
        // URL.
        return backendConfiguration;
    }

    /**
     * Step 2: Getting the backend configuration XML file
     *
     * @return configurationXml is the Backend configuration parsed from the XML
     *         file
     * @throws BackendConfigurationLoaderException
     */
    private String getConfigurationXml() throws BackendConfigurationLoaderException {
        String configuationXml;
        try {
            // Timeouts and HTTP errors from the DAO all become the loader exception. The message
            // names the cause, but the original exception is not chained.
            configuationXml = mBackendConfigurationDao.getBackendConfigurationXml();
        } catch (SocketTimeoutException e) {
            throw new BackendConfigurationLoaderException(
                    "Could not get configuration xml due to SocketTimeoutException");
        } catch (IOException e) {
            throw new BackendConfigurationLoaderException(
                    "Could not get configuration xml due to IOException");
        }
        // Only null is rejected here; an empty string passes on to the parser.
        if (configuationXml == null) {
            throw new BackendConfigurationLoaderException(
                    "Received an empty configuration xml from the server");
        }
        return configuationXml;
    }

    /**
     * Step 3: Populate the Backend configuration with all defined settings
     *
     * @param backendConfiguration
     * @param configuationXml
     * @return backendConfiguration
     * @throws BackendConfigurationLoaderException
     */
    private BackendConfiguration populateBackendConfiguration(
            BackendConfiguration backendConfiguration, String configuationXml)
            throws BackendConfigurationLoaderException {
        try {
            // A fresh parser per load. PatternSyntaxException and NumberFormatException are
            // unchecked, so they are caught explicitly; other runtime exceptions from the parser
            // are not converted.
            BackendConfigurationParser backendConfigurationParser = new BackendConfigurationParserImpl();
            return backendConfigurationParser.populateBackendConfiguration(configuationXml,
                    backendConfiguration, mDeviceConfiguration);
        } catch (IOException e) {
            throw new BackendConfigurationLoaderException(
                    "Could not parse backend configuration due to IOException");
        } catch (XmlPullParserException e) {
            throw new BackendConfigurationLoaderException(
                    "Could not parse backend configuration due to XmlPullParserException");
        } catch (PatternSyntaxException e) {
            throw new BackendConfigurationLoaderException(
                    "Could not parse backend configuration due to PatternSyntaxException");
        } catch (NumberFormatException e) {
            throw new BackendConfigurationLoaderException(
                    "Could not parse backend configuration due to NumberFormatException");
        }
    }

    /**
     * Step 4: Create and verify the Url to open on App Startup
     * a: from the sub url template
     * b: fallback: from the fallback sub url template
     *
     * @param backendConfiguration
     * @throws BackendConfigurationLoaderException
     */
    private void createAndVerifyStartURL(final BackendConfiguration backendConfiguration)
            throws BackendConfigurationLoaderException {
        /**
         * Create start url, a)
         */
        URL startURL;
        try {
            // Any loader exception from building or verifying the primary URL triggers the
            // fallback template. A failure of the fallback propagates, and the start URL stays
            // unset.
            startURL = mTemplate.createStartURL(backendConfiguration,
                    backendConfiguration.getSubUrlTemplate());
            /**
             * Verify start url
             */
            mBackendConfigurationDao.verifyStartUrl(startURL);
        } catch (BackendConfigurationLoaderException e) {
            /**
             * Fallback: create start url b)
             */
            startURL = mTemplate.createStartURL(
                    backendConfiguration,
                    backendConfiguration.getFallbackSubUrlTemplate());
            /**
             * Verify start url again
             */
            mBackendConfigurationDao.verifyStartUrl(startURL);
        }
        /**
         * set start url
         */
        backendConfiguration.setStartURL(startURL);
    }

    /**
     * Step 5: Tell the listener that backend configuration is loaded
     *
     * @param result
     */
    @Override
    protected void onPostExecute(final BackendConfiguration result) {
        super.onPostExecute(result);
        // Exactly one callback fires; the failure callback still receives the partly filled
        // configuration.
        if (mException != null) {
            mListener.backEndConfigurationLoadFailed(mException, result);
        } else {
            mListener.backEndConfigurationLoaded(result);
        }
    }

    /**
     * In case a specific exception happened during the loading, the exception
     * is stored and can be retrieved here
     *
     * @return mException an exception if any error occurred.
     */
    protected BackendConfigurationLoaderException getLastException() {
        // Null after a successful load.
        return mException;
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask skips onPostExecute, so the listener is never told.
        super.onCancelled();
    }

}
