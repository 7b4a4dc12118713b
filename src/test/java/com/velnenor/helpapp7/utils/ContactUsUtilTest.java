/*
 * Tracks which contact-us page is current by version. A version counts as an update only when it
 * is higher than the stored one. Saving a page writes it to the app's files directory and raises
 * the stored version.
 */
package com.velnenor.helpapp7.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which contact-us page is current: the bundled one until a newer version is saved. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsUtilTest {

    @Test
    public void newerVersionsReplaceTheBundledPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactUsUtil util = new ContactUsUtil();
        // Before any save, version 0 is not an update but 1 is, and the asset page is served.
        assertFalse(util.contactUsNeedsToBeUpdate(0, context));
        assertTrue(util.contactUsNeedsToBeUpdate(1, context));
        assertFalse(util.isContactUsPageUpdate(context));
        assertEquals("file:///android_asset/contacts_page.html", util.loadContactUsPage(context));

        // Saving version 2 raises the threshold, so 2 is no longer an update while 3 is, and the
        // saved file now replaces the asset.
        util.saveContactUsPage(2, "<p>new</p>", context);
        assertFalse(util.contactUsNeedsToBeUpdate(2, context));
        assertTrue(util.contactUsNeedsToBeUpdate(3, context));
        assertTrue(util.isContactUsPageUpdate(context));
        assertEquals("file://" + context.getFilesDir() + "/contacts_page.html", util.loadContactUsPage(context));
    }
}
