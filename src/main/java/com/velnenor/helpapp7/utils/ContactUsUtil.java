package com.velnenor.helpapp7.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactUsUtil {

    private static final String sCONTACT_US_PAGE_NAME = "contacts_page.html";

    private static final String sPREFS_NAME = "help_app_prefs";

    private static final String sPREF_CONTACT_US_VERSION = "contact_us_version";

    private static final String ENCODING = "UTF-8";

    public boolean contactUsNeedsToBeUpdate(int backendContactUsVersion, Context context) {
        // No saved version reads as 0, so any backend version above 0 triggers an update; equal
        // versions do not.
        if (getCurrentContactUsVersion(context) < backendContactUsVersion) {
            return true;
        }
        return false;
    }

    private int getCurrentContactUsVersion(Context context) {
        SharedPreferences helpAppPrefs = context.getSharedPreferences(sPREFS_NAME,
                Context.MODE_PRIVATE);
        return helpAppPrefs.getInt(sPREF_CONTACT_US_VERSION, 0);
    }

    public void saveContactUsPage(int version, String contactUsPage, Context context)
            throws IOException {
        /* Save the page in output stream */
        FileOutputStream fos = context.openFileOutput(sCONTACT_US_PAGE_NAME, Context.MODE_PRIVATE);
        // The page is written before its version is stored, so if writing throws, the old version
        // remains and the update is tried again.
        try {
            fos.write(contactUsPage.getBytes(ENCODING));
        } finally {
            fos.close();
        }

        /* Save the version of Contact Us page */
        SharedPreferences helpAppPrefs = context.getSharedPreferences(sPREFS_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = helpAppPrefs.edit();

        // This removes every key in help_app_prefs, not only the Contact Us version.
        editor.clear();

        editor.putInt(sPREF_CONTACT_US_VERSION, version);

        editor.commit();

    }

    /**
     * Load the Contact Us page, if update is available load the updated page, else load the page
     * which was shipped with app
     */
    public String loadContactUsPage(Context context) {

        String baseUrl = "file:///";
        // The page is saved in the context's files directory (see saveContactUsPage).
        File file = new File(context.getFilesDir(), sCONTACT_US_PAGE_NAME);
        if (file.exists()) {
            baseUrl = "file://" + file.getAbsolutePath();
        } else {
            baseUrl = baseUrl + "android_asset" + File.separator +
                    sCONTACT_US_PAGE_NAME;
        }
        return baseUrl;

    }

    /**
     * Check if the updated page exists
     *
     * @param context
     */
    public boolean isContactUsPageUpdate(Context context) {
        File file = new File(context.getFilesDir(), sCONTACT_US_PAGE_NAME);
        // True only once a page has been saved in the files directory.
        return file.exists();
    }
}
