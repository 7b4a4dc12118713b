package com.velnenor.helpapp7.fragments;

/**
 * Listener for listening events in {@link FragmentAlertDialog}.
 */
public interface FragmentAlertDialogListener {

    /**
     * Called when cancel button clicked, intended for dismiss the dialog.
     * @param tag the tag for show() method.
     */
    void onCancelButtonClicked(String tag);

    /**
     * Called when OK button clicked, intended for dismiss the dialog.
     * @param tag the tag for show() method.
     */
    void onOkButtonClicked(String tag);
}
