package com.velnenor.helpapp7.configuration.backend;

import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;

/**
 * This interface is used when retrieving the backend configuration.
 */
public interface BackendConfigurationLoaderListener {

    /**
     * Backend configuration is loaded
     */
    void backEndConfigurationLoaded(BackendConfiguration backendConfiguration);

    /**
     * Backend configuration load failed
     *
     * @param exception
     * @param backendConfiguration
     */
    void backEndConfigurationLoadFailed(BackendConfigurationLoaderException exception, BackendConfiguration backendConfiguration);

}
