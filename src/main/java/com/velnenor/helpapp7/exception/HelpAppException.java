package com.velnenor.helpapp7.exception;

/**
 * Base class to all known exceptions related to HelpApp.
 */
public class HelpAppException extends Exception {
    private static final long serialVersionUID = -8952883102170026961L;

    /**
     * Message cannot be null.
     * @param messageText the detailed message.
     */
    public HelpAppException(String messageText) {
        super(messageText);
    }

    /**
     * Message can be null if exception chaining.
     * @param e a cause of exception
     */
    public HelpAppException(Exception e){
        super(e);
    }
}
