package com.velnenor.helpapp7.configuration.backend;

import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class, implementing this BackendConfigurationParser,
 * modifies the backend configuration
 */
public interface BackendConfigurationParser {

    /**
     * Modifies the backend configuration
     *
     * @param backendConfigurationResponse
     * @param backendConfiguration
     * @param deviceConfiguration
     * @return backEndConfiguration
     * @throws XmlPullParserException
     * @throws IOException
     */
    BackendConfiguration populateBackendConfiguration(
            String backendConfigurationResponse,
            BackendConfiguration backendConfiguration,
            DeviceConfiguration deviceConfiguration) throws XmlPullParserException, IOException;

}
