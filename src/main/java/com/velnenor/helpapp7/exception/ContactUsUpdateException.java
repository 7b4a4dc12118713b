package com.velnenor.helpapp7.exception;

/**
 * Thrown if loading a Update for contact file first time is failed
 *
 */
public class ContactUsUpdateException extends HelpAppException {

    private static final long serialVersionUID = -8952883102170026961L;

    /**
     * Chains the underlying failure as the cause so callers can still inspect it.
     */
    public ContactUsUpdateException(Exception e){
        super(e);
    }

    public ContactUsUpdateException(String message) {
        super(message);
    }

}
