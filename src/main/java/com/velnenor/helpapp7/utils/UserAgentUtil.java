package com.velnenor.helpapp7.utils;

import android.webkit.WebSettings;

public class UserAgentUtil {

    /**
     * Update the user agent.
     *
     * @param appUserAgentString String should be your app user agent
     * @param userAgentChangeAllowed input boolean that indicates if change is allowed
     * @param webSettings The web settings to modify
     */
    public void updateUserAgentString(String appUserAgentString, boolean userAgentChangeAllowed,
            WebSettings webSettings) {

        // With a null app name or settings object the user agent is left unchanged.
        if (appUserAgentString == null || webSettings == null) {
            return;
        }

        String currentUserAgentString = webSettings.getUserAgentString();
        String changedUserAgentString;

        if (userAgentChangeAllowed) {
            // updating user agent string
            changedUserAgentString = modifyUserAgent(currentUserAgentString, appUserAgentString);
            // Validate the changes
            if (validateUserAgentFormat(changedUserAgentString, appUserAgentString)) {
                webSettings.setUserAgentString(changedUserAgentString);
                return;
            }
        }
        // Change not allowed or the modified string was invalid: prepend the app user agent
        StringBuffer builder = new StringBuffer();
        builder.append(appUserAgentString);
        builder.append(" ");
        builder.append(currentUserAgentString);
        webSettings.setUserAgentString(builder.toString());
    }

    /**
     * Keeps the text from the space before the first "(" up to the last ")", with the app name
     * placed in front. Expects a "(" after the first character; otherwise replace throws.
     */
    protected String modifyUserAgent(String originalUserAgent, String helpAppName) {
        StringBuilder modifiedUserAgent = new StringBuilder(originalUserAgent);
        // Example: "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/1
        // Mobile" with "Help/1" becomes "Help/1 (Linux; Android) AppleWebKit/537.36 (KHTML, like
        // Gecko)".
        modifiedUserAgent.replace(0,
                modifiedUserAgent.indexOf("(") - 1, helpAppName);
        modifiedUserAgent.replace(modifiedUserAgent.lastIndexOf(")") + 1,
                modifiedUserAgent.length(), "");

        return modifiedUserAgent.toString();
    }

    /**
     * Valid only if the string starts with the app name and has exactly three spaces outside
     * brackets, which makes four tokens. A "(" with no later ")" makes charAt throw.
     */
    protected boolean validateUserAgentFormat(String userAgent, String helpAppName) {
        int currentIndex = 0;
        int tokenCount = 0;
        boolean validFormat = false;

        // Start with the app name
        if (userAgent.startsWith(helpAppName)) {
            // Count spaces outside of brackets
            for (int stringIndex = currentIndex; stringIndex < userAgent.length(); stringIndex++) {
                if (userAgent.charAt(stringIndex) == ' ') {
                    tokenCount++;
                } else if (userAgent.charAt(stringIndex) == '(') {
                    // Find the next ')'
                    do {
                        stringIndex++;
                    }
                    while (userAgent.charAt(stringIndex) != ')');
                }
            }
            // Spaces separate tokens, so one is added to turn the space count into a token count.
            if (++tokenCount == 4) {
                validFormat = true;
            }
        }
        return validFormat;
    }
}
