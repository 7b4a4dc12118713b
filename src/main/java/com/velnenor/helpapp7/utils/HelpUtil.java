package com.velnenor.helpapp7.utils;

import android.content.Context;
import android.net.Uri;

import com.velnenor.helpapp7.R;

import java.net.URL;

public class HelpUtil {
    private static final char PATH_DELIMIER = '/';

    /**
     * Construct the Help URL based on the given Uri. Also this tries to forward all the request
     * parameters which it can handle.<br>
     * Example ex for parameters "helpCategory" and "helpTopic":<br>
     * in: app://help?helpCategory=CategoryA&helpTopic=TopicB<br>
     * out: [help url]?helpCategory=CategoryA&helpTopic=TopicB <br>
     *
     * @param context The context to use for retrieving resources.
     * @param uri Uri which was used to launch the application.
     * @return Constructed URL.
     * @throws Exception If the given {@link Uri} or context is <code>null</code>.
     */
    public static URL constructHelpUrlFromUri(Context context, Uri uri) throws Exception {
        boolean hasparamter = false;
        if (uri == null) {
            throw new Exception("Null Uri received in HelpUtil");
        }

        if (context == null) {
            throw new Exception("Null Context received in HelpUtil");
        }

        StringBuffer helpUrl = new StringBuffer(context.getString(R.string.help_url));
        String category = uri.getQueryParameter(context.getString(
                R.string.help_category_parameter_name));
        String topic = uri.getQueryParameter(context.getString(R.string.help_topic_parameter_name));

        // The path must be appended before any query so that the parameters end up after it.
        helpUrl = appendContextPath(uri, helpUrl);

        if (valdiateRequestParameter(category) != null) {
            helpUrl.append("?" + context.getString(R.string.help_category_parameter_name) + "="
                    + Uri.encode(category));
            hasparamter = true;
        }

        if (valdiateRequestParameter(topic) != null) {
            // The topic starts the query with "?" only when no category was added.
            helpUrl.append(hasparamter ? "&" : "?");
            helpUrl.append(context.getString(R.string.help_topic_parameter_name) + "=" + Uri.encode(topic));
        }

        // Throws MalformedURLException if the assembled string is not a valid URL.
        URL theUrl = new URL(helpUrl.toString());

        helpUrl.setLength(0);

        return theUrl;
    }

    /**
     * Returns null for a null or empty value, so absent and empty parameters are both skipped.
     */
    private static String valdiateRequestParameter(String parameter) {
        String validatedParameter = null;

        if (parameter != null) {
            if (parameter.length() >= 1) {
                validatedParameter = parameter;
            }
        }

        return validatedParameter;
    }

    /**
     * Method to append context path of URI(if any) to the base URL. Example :<br>
     * in: app://help/ContextPath<br>
     * out: [help url]/ContextPath/<br>
     */

    private static StringBuffer appendContextPath(Uri uri, StringBuffer url) {
        String helpContext = uri.getPath();

        if (helpContext != null) {
            if (helpContext.length() >= 1) {

                // Handle the case if base url already has "/"
                if (url.charAt(url.length() - 1) == PATH_DELIMIER) {
                    url.setLength(url.length() - 1);
                }
                url.append(helpContext + "/");
            }
        }
        return url;
    }
}
