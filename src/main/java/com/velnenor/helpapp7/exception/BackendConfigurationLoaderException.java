package com.velnenor.helpapp7.exception;

/**
 * Thrown if loading a backend configuration file fails.
 */
public class BackendConfigurationLoaderException extends HelpAppException {
    private static final long serialVersionUID = -8952883102170026961L;

    /**
     * Message cannot be null.
     * @param message the detailed message.
     */
    public BackendConfigurationLoaderException(String message) {
        super(message);
    }

    /**
     * Chains the failure as the cause; its toString() becomes this exception's message.
     */
    public BackendConfigurationLoaderException(Exception e){
        super(e);
    }
}
