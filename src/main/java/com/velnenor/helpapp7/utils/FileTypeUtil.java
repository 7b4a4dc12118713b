package com.velnenor.helpapp7.utils;

import android.content.Context;
import android.content.Intent;

public class FileTypeUtil {

    /**
     * Checks if an installed activity can view files of the given MIME type.
     */
    public boolean deviceCanViewMimeType(Context context, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimeType);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
