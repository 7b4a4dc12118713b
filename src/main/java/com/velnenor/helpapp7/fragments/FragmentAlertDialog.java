package com.velnenor.helpapp7.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An in app dialog with one (ok) or two (ok and cancel) buttons. The buttons are reported to the
 * hosting activity, a {@link FragmentAlertDialogListener}, with the tag the dialog was shown with.
 */
public class FragmentAlertDialog extends DialogFragment {

    public enum DialogType {
        ok, ok_cancel
    }

    public static final String sKEY_DIALOG_TYPE = "key_dialog_type";
    public static final String sKEY_TITLE = "key_title";
    public static final String sKEY_TEXT = "key_text";
    public static final String sKEY_OK_TEXT = "key_ok_text";
    public static final String sKEY_CANCEL_TEXT = "key_cancel_text";

    /**
     * @param dialogType one or two buttons
     * @param title the title of the dialog
     * @param text the message of the dialog
     * @param okText the text of the ok button
     * @param cancelText the text of the cancel button, used by {@link DialogType#ok_cancel} only
     * @return a new dialog, to be shown with a tag
     */
    public static FragmentAlertDialog createInstance(DialogType dialogType, String title,
            String text, String okText, String cancelText) {
        FragmentAlertDialog fragmentAlertDialog = new FragmentAlertDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable(sKEY_DIALOG_TYPE, dialogType);
        arguments.putString(sKEY_TITLE, title);
        arguments.putString(sKEY_TEXT, text);
        arguments.putString(sKEY_OK_TEXT, okText);
        arguments.putString(sKEY_CANCEL_TEXT, cancelText);
        fragmentAlertDialog.setArguments(arguments);

        return fragmentAlertDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        final FragmentAlertDialogListener listener = (FragmentAlertDialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(sKEY_TITLE))
                .setMessage(arguments.getString(sKEY_TEXT))
                .setPositiveButton(arguments.getString(sKEY_OK_TEXT),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onOkButtonClicked(getTag());
                            }
                        });
        if (arguments.getSerializable(sKEY_DIALOG_TYPE) == DialogType.ok_cancel) {
            builder.setNegativeButton(arguments.getString(sKEY_CANCEL_TEXT),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onCancelButtonClicked(getTag());
                        }
                    });
        }
        return builder.create();
    }
}
