package com.velnenor.helpapp7.onlinewebview;

/**
 * Exception that may be thrown from an OnlineWebViewSecurityHandler.
 */
public class OnlineWebViewSecurityHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

}
