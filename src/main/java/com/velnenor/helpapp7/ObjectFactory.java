/*
 * Declares how the program obtains its fragments, data-access objects, background loader tasks and
 * utilities, so code holding an ObjectFactory does not need to name their concrete classes.
 * Callers pass in the listeners, URIs and configurations each object needs. MainApplication is the
 * implementation in this code.
 */
package com.velnenor.helpapp7;

import android.app.DownloadManager;
import android.content.Context;

import com.velnenor.helpapp7.configuration.backend.BackendConfiguration;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationLoaderListener;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationLoaderTask;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateListener;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateTask;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.configuration.device.DeviceConfigurationDao;
import com.velnenor.helpapp7.fragments.FragmentLocalFile;
import com.velnenor.helpapp7.fragments.FragmentOffline;
import com.velnenor.helpapp7.fragments.FragmentOnline;
import com.velnenor.helpapp7.fragments.FragmentSplash;
import com.velnenor.helpapp7.utils.ConnectionUtil;
import com.velnenor.helpapp7.utils.ContactUsUtil;
import com.velnenor.helpapp7.utils.FileTypeUtil;

import java.net.URI;
import java.net.URL;

/**
 * This class is used to create different kind of objects for example fragments
 */
public interface ObjectFactory {

    /**
     * startURL is passed separately from backendConfiguration, so the fragment's first page need
     * not be the configuration's stored start URL.
     */
    FragmentOnline createFragmentOnline(URL startURL, BackendConfiguration backendConfiguration,
            DeviceConfiguration deviceConfiguration);

    /**
     * The error case returns a FragmentLocalFile, not a dedicated error fragment type.
     */
    FragmentLocalFile createFragmentError(DeviceConfiguration deviceConfiguration, String fileToOpen);

    FragmentOffline createFragmentOffline(DeviceConfiguration deviceConfiguration, String fileToOpen);

    FragmentSplash createFragmentSplash();

    DeviceConfigurationDao createDeviceConfigurationDao();

    /**
     * Implementations are expected to bind backendConfigurationUri to the configuration fetch and
     * backendHostName to start-URL construction, returning an unstarted task.
     */
    BackendConfigurationLoaderTask createBackendConfigurationLoaderTask(BackendConfigurationLoaderListener listener,
            DeviceConfiguration deviceConfiguration, URI backendConfigUri, String backendHostName);

    /**
     * Returns a task wired to fetch contact-us data from contactUsURI and report to listener.
     */
    ContactUsUpdateTask createContactUsUpdateTask(ContactUsUpdateListener listener,
            URI contactUsURI);

    ConnectionUtil createConnectionUtil();

    ContactUsUtil createContactUsUtil();

    FileTypeUtil createFileTypeUtil();

    /**
     * The context is needed because the manager is obtained as a system service rather than built.
     */
    DownloadManager createDownloadManager(Context context);

}
