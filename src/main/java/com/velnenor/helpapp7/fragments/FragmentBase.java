package com.velnenor.helpapp7.fragments;

/**
 * This interface is related to fragments used in different tabs that can
 * contain other fragments that need to process the back press event.
 */
public interface FragmentBase {

    /**
     * Tells if the last fragment recursively can go back or not.
     *
     * @return True if it can go back, false otherwise.
     */
    boolean goBack();
}
