/*
 * The application object also implements ObjectFactory, making it the single place where
 * fragments, data-access objects, background tasks and helper utilities are created. Fragment
 * methods delegate to each fragment's static createInstance method, and the DAO and utility
 * methods construct concrete implementations with new. The two task methods first build the parts
 * each task depends on, such as an HTTP DAO bound to the given URI, and then pass those parts with
 * the listener into the task constructor. createDownloadManager is the one method that looks up a
 * platform service instead of building an object.
 */
package com.velnenor.helpapp7;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;

import com.velnenor.helpapp7.configuration.backend.BackendConfiguration;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationHTTPDao;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationHTTPDaoImpl;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationLoaderListener;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationLoaderTask;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationURLTemplate;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateHTTPDao;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateHTTPDaoImpl;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateListener;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateTask;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.configuration.device.DeviceConfigurationDao;
import com.velnenor.helpapp7.configuration.device.DeviceConfigurationDaoImpl;
import com.velnenor.helpapp7.fragments.FragmentLocalFile;
import com.velnenor.helpapp7.fragments.FragmentOffline;
import com.velnenor.helpapp7.fragments.FragmentOnline;
import com.velnenor.helpapp7.fragments.FragmentSplash;
import com.velnenor.helpapp7.utils.ConnectionUtil;
import com.velnenor.helpapp7.utils.ContactUsUtil;
import com.velnenor.helpapp7.utils.FileTypeUtil;

import java.net.URI;
import java.net.URL;

public class MainApplication extends Application implements ObjectFactory {

    /**
     * Only calls the superclass, so no application-wide setup runs at startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public FragmentOnline createFragmentOnline(URL startURL, BackendConfiguration backendConfiguration,
            DeviceConfiguration deviceConfiguration) {
        return FragmentOnline.createInstance(startURL, backendConfiguration, deviceConfiguration);
    }

    /**
     * The return type is FragmentLocalFile, so callers asking for an error fragment get a
     * local-file fragment built from the device configuration and fileToOpen.
     */
    @Override
    public FragmentLocalFile createFragmentError(DeviceConfiguration deviceConfiguration, String fileToOpen) {
        return FragmentLocalFile.createInstance(deviceConfiguration, fileToOpen);
    }

    @Override
    public FragmentOffline createFragmentOffline(DeviceConfiguration deviceConfiguration, String fileToOpen) {
        return FragmentOffline.createInstance(deviceConfiguration, fileToOpen);
    }

    @Override
    public FragmentSplash createFragmentSplash() {
        return FragmentSplash.createInstance();
    }

    @Override
    public DeviceConfigurationDao createDeviceConfigurationDao() {
        return new DeviceConfigurationDaoImpl();
    }

    /**
     * configURI goes to the DAO that fetches the configuration xml, and backendHostName goes to
     * the URL template that later builds the start URL. Both are handed to the task with the
     * listener and device configuration. The task is only constructed here, so the caller must
     * execute it.
     */
    @Override
    public BackendConfigurationLoaderTask createBackendConfigurationLoaderTask(BackendConfigurationLoaderListener listener,
            DeviceConfiguration deviceConfiguration, URI configURI, String backendHostName) {
        BackendConfigurationHTTPDao backendConfigurationHTTPDao = new BackendConfigurationHTTPDaoImpl(configURI);
        BackendConfigurationURLTemplate template = new BackendConfigurationURLTemplate(backendHostName);
        return new BackendConfigurationLoaderTask(listener, backendConfigurationHTTPDao, deviceConfiguration, template);
    }

    /**
     * The DAO is bound to contactUsURI and injected into the task with the listener, and the task
     * is returned without being started.
     */
    @Override
    public ContactUsUpdateTask createContactUsUpdateTask(ContactUsUpdateListener listener, URI contactUsURI) {
        ContactUsUpdateHTTPDao contactUsUpdateDao = new ContactUsUpdateHTTPDaoImpl(contactUsURI);
        return new ContactUsUpdateTask(listener, contactUsUpdateDao);
    }

    @Override
    public ConnectionUtil createConnectionUtil() {
        return new ConnectionUtil();
    }

    @Override
    public ContactUsUtil createContactUsUtil() {
        return new ContactUsUtil();
    }

    @Override
    public FileTypeUtil createFileTypeUtil() {
        return new FileTypeUtil();
    }

    @Override
    public DownloadManager createDownloadManager(Context context) {
        // Nothing is constructed here, because the download service is looked up through the
        // caller's context and cast to DownloadManager.
        return (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
