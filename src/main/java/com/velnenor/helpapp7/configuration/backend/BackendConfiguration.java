package com.velnenor.helpapp7.configuration.backend;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Contains all information needed to operate the FragmentOnline.
 */
public class BackendConfiguration implements Serializable{
    /**
     * field added to support serialization even if the class header is missing.
     */
    private static final long serialVersionUID = 6784861746645562843L;

    /**
     * List with secure urls
     */
    private List<Pattern> mSecureUrlsWhiteList = new ArrayList<Pattern>();

    /**
     * List with un-secure urls
     */
    private List<Pattern> mUnSecureUrlsWhiteList = new ArrayList<Pattern>();

    /**
     * List with pop-up urls
     */
    private List<Pattern> mPopupUrlsWhiteList = new ArrayList<Pattern>();

    /**
     * Mapping list
     */
    private Map<String, String> mMappings = new HashMap<String, String>();

    /**
     * Sub url template (online server is added to this)
     */
    private String mSubUrlTemplate;

    /**
     * Fallback sub url template (local server is added to this)
     */
    private String mFallbackSubUrlTemplate;

    /**
     * The version contact us info.
     */
    private int mContactsVersion;

    /**
     * Store back end setting for user agent modification enabling
     */
    private boolean mUserAgentModificationEnabled;

    /**
     * The start URL.
     */
    private URL mStartURL;

    /**
     * Add a secure URL to the list
     *
     * @param secureUrl secure urls
     */
    public void addSecureUrl(final Pattern secureUrl) {
        // Insertion order is kept and duplicates are not removed.
        mSecureUrlsWhiteList.add(secureUrl);
    }

    /**
     * Add an un-secure URL to the list
     *
     * @param unSecureUrl un-secure urls
     */
    public void addUnSecureUrl(final Pattern unSecureUrl) {
        mUnSecureUrlsWhiteList.add(unSecureUrl);
    }

    /**
     * Add a pop-up URL to the list
     *
     * @param popupUrlPattern pop-up urls
     */
    public void addPopupUrl(final Pattern popupUrlPattern) {
        mPopupUrlsWhiteList.add(popupUrlPattern);
    }

    /**
     * Add a mapping.
     *
     * @param mappingName  the name of the mapping
     * @param replaceValue the value that the mapping should be replaced with
     */
    public void addMapping(final String mappingName, final String replaceValue) {
        // A null name is ignored, because it could not be lowercased into a key.
        if (mappingName != null) {
            // toLowerCase() uses the default locale. A second mapping with the same lowercased
            // name overwrites the first, and a null replace value is stored as is.
            mMappings.put(mappingName.toLowerCase(), replaceValue);
        }
    }

    /**
     * Get sub-URL template
     *
     * @return subUrlTemplate
     */
    public String getSubUrlTemplate() {
        return mSubUrlTemplate;
    }

    /**
     * Set sub-URL template
     *
     * @param subUrlTemplate
     */
    public void setSubUrlTemplate(final String subUrlTemplate) {
        this.mSubUrlTemplate = subUrlTemplate;
    }

    /**
     * Get fallback-sub-URL template
     *
     * @return fallbackSubUrlTemplate
     */
    public String getFallbackSubUrlTemplate() {
        return mFallbackSubUrlTemplate;
    }

    /**
     * Set fallback-sub-URL template
     *
     * @param fallbackSubUrlTemplate
     */
    public void setFallbackSubUrlTemplate(final String fallbackSubUrlTemplate) {
        this.mFallbackSubUrlTemplate = fallbackSubUrlTemplate;
    }

    /**
     * @return list of secure urls regex.
     */
    public List<Pattern> getSecureUrlsWhiteList() {
        // Returns the internal list itself, so changes made by the caller alter this
        // configuration.
        return mSecureUrlsWhiteList;
    }

    /**
     * @return list of unsecure urls regex.
     */
    public List<Pattern> getUnSecureUrlsWhiteList() {
        return mUnSecureUrlsWhiteList;
    }

    /**
     * @return list of pop-up urls regex.
     */
    public List<Pattern> getPopupUrlsWhiteList() {
        return mPopupUrlsWhiteList;
    }

    /**
     * @return list of mappings.
     */
    public Set<String> getMappingNames() {
        // A live view of the map's keys; it holds only lowercased names.
        return mMappings.keySet();
    }

    /**
     * Retrieve the mapping value that matches on mapping name.
     *
     * @param mappingName the mapping name of the value to retrieve
     * @return replaceValue
     */
    public String getMappingValue(final String mappingName) {
        // No lowercasing is done here, so pass a name from getMappingNames() or one already in
        // lowercase. Unknown names give null.
        return mMappings.get(mappingName);
    }

    /**
     * @return version number on contacts info.
     */
    public int getContactsVersion() {
        // Stays 0 until setContactsVersion is called.
        return mContactsVersion;
    }

    /**
     * @param contactsVersion value of the contact us info.
     */
    public void setContactsVersion(final int contactsVersion) {
        this.mContactsVersion = contactsVersion;
    }

    /**
     * Set the URL to open on application startup.
     *
     * @param startURL the new start url
     */
    public void setStartURL(final URL startURL) {
        mStartURL = startURL;
    }

    /**
     * Get the URL to open on application startup.
     */
    public URL getStartURL() {
        // Null until the loader task has built and verified a start URL.
        return mStartURL;
    }

    /**
     * @return value from backend setting for user agent modification enabling
     */
    public boolean getUserAgentModificationEnabled() {
        // False unless the backend configuration sets it.
        return mUserAgentModificationEnabled;
    }

    /**
     * @param userAgentModificationEnabled value of the backend setting.
     */
    public void setUserAgentModificationEnabled(final boolean userAgentModificationEnabled) {
        this.mUserAgentModificationEnabled = userAgentModificationEnabled;
    }

    @Override
    public String toString() {
        // Lists every field; the patterns print as their regex source.
        return "BackendConfiguration [mSecureUrlsWhiteList=" + mSecureUrlsWhiteList
                + ", mUnSecureUrlsWhiteList=" + mUnSecureUrlsWhiteList + ", mPopupUrlsWhiteList="
                + mPopupUrlsWhiteList + ", mMappings=" + mMappings + ", mSubUrlTemplate="
                + mSubUrlTemplate + ", mFallbackSubUrlTemplate=" + mFallbackSubUrlTemplate
                + ", mContactsVersion=" + mContactsVersion + ", mUserAgentModificationEnabled="
                + mUserAgentModificationEnabled + ", mStartURL=" + mStartURL + "]";
    }

}
