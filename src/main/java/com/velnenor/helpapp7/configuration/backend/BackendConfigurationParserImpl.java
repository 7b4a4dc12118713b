/*
 * Reads a configuration XML string with an XmlPullParser and writes what it finds into a
 * caller-supplied BackendConfiguration. A single loop walks the parse events. A start tag records
 * the element name, and for mapping elements it tests the attributes against the
 * DeviceConfiguration right away. An end tag clears the name, and a text event is routed by that
 * name to a handler that turns the text into a regex Pattern, an int, a boolean or a raw string
 * and calls the matching setter or add method. Element names are matched ignoring case and unknown
 * elements are skipped, while parse, regex and number errors propagate and leave whatever was
 * already applied in place.
 */
package com.velnenor.helpapp7.configuration.backend;

import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for configuration XML
 */
public class BackendConfigurationParserImpl implements BackendConfigurationParser {
	
	/**
	 * Element names are compared with equalsIgnoreCase, so SecureUrl and secureurl both match; the
	 * three attribute names below are looked up by getAttributeValue with no namespace.
	 */
	private static final String sXML_TAG_SECUREURL = "secureurl";
	private static final String sXML_TAG_UNSECUREURL = "unsecureurl";
	private static final String sXML_TAG_SUBURLTEMPLATE = "suburltemplate";
	private static final String sXML_TAG_CONTACTS_VERSION = "contactsversion";
	private static final String sXML_TAG_USER_AGENT_MODIFIED = "modifyuseragent";
    private static final String sXML_TAG_FALLBACKSUBURLTEMPLATE = "fallbacksuburltemplate";
    private static final String sXML_TAG_POPUPURL = "popupurl";
	private static final String sXML_TAG_MAPPING = "mapping";
	private static final String sXML_ATTRIBUTE_MAPPING_NAME = "name";	
	private static final String sXML_ATTRIBUTE_MAPPING_VALUE = "value";
    private static final String sXML_ATTRIBUTE_MAPPING_REPLACEVALUE = "replacevalue";

	/**
	 * Populate backend configuration from xml text
	 * @param xmlConfig
	 * @param backendConfiguration
	 * @param deviceConfig 
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
    @Override
    public BackendConfiguration populateBackendConfiguration(String xmlConfig, BackendConfiguration backendConfiguration, DeviceConfiguration deviceConfig) throws XmlPullParserException, IOException {
        // The same instance passed in is filled and returned with no copy made, so a partly filled
        // configuration keeps its earlier values unless a setter here replaces them.
        parseConfigurationXml(xmlConfig, backendConfiguration, deviceConfig);
        return backendConfiguration;
    }

    private void parseConfigurationXml(String xmlConfig, BackendConfiguration backendConfiguration, DeviceConfiguration deviceConfig) throws XmlPullParserException, IOException {
        // A fresh factory and parser are created on every call, and the class has no fields
        // besides constants, so nothing carries over between parses.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        
        StringReader reader = new StringReader(xmlConfig);
        parser.setInput(reader);

        // The parser starts at START_DOCUMENT, the loop advances with next() at the bottom and
        // stops at END_DOCUMENT; malformed XML makes next() throw XmlPullParserException out of
        // this method.
        int eventType = parser.getEventType();
        String currTag = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                //Fetch current tag name
                currTag = parser.getName();
                // Mappings are read from attributes at the start tag itself because they carry no
                // text; currTag is still set, but mapping matches none of the text branches.
                if(sXML_TAG_MAPPING.equalsIgnoreCase(currTag)){
                    handleMapping(backendConfiguration,deviceConfig, parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Clearing the name stops text that follows a closing tag, such as whitespace
                // before the next sibling, from reaching the handler of the element that just
                // closed.
                currTag = null;
            } else if (eventType == XmlPullParser.TEXT) {   
                // The text goes unchanged, surrounding whitespace included, to the handler chosen
                // by the most recently opened element; text under any other element is ignored.
                if(sXML_TAG_SECUREURL.equalsIgnoreCase(currTag)){
                    handleSecureUrl(backendConfiguration, parser);
                }
                else if(sXML_TAG_UNSECUREURL.equalsIgnoreCase(currTag)){
                    handleUnsecureUrl(backendConfiguration, parser);
                }
                else if(sXML_TAG_SUBURLTEMPLATE.equalsIgnoreCase(currTag)){
                    handleSubUrlTemplate(backendConfiguration, parser);
                }
                else if(sXML_TAG_CONTACTS_VERSION.equalsIgnoreCase(currTag)){
                    handleContactsVersion(backendConfiguration, parser);
                }
                else if(sXML_TAG_USER_AGENT_MODIFIED.equalsIgnoreCase(currTag)){
                    handleUserAgentModified(backendConfiguration, parser);
                }
                else if(sXML_TAG_FALLBACKSUBURLTEMPLATE.equalsIgnoreCase(currTag)){
                    handleFallbackSubUrlTemplate(backendConfiguration, parser);
                }
                else if(sXML_TAG_POPUPURL.equalsIgnoreCase(currTag)){
                    handlePopupUrl(backendConfiguration, parser);
                }
            }
            eventType = parser.next();
        }  
    }
    
    private void handleUserAgentModified(BackendConfiguration backendConfiguration,  XmlPullParser parser) {
       String userAgentModifiedString = parser.getText();
       // Only the text true, in any case, enables the flag; yes, 1, or true with padding spaces
       // all give false.
       boolean userAgentModified = "true".equalsIgnoreCase(userAgentModifiedString);
       backendConfiguration.setUserAgentModificationEnabled(userAgentModified);
    }

    private void handleContactsVersion(BackendConfiguration backendConfiguration,  XmlPullParser parser) {
        String contactsVerionString = parser.getText();
        // Non-numeric text, padding included, throws NumberFormatException, which is unchecked
        // and escapes populateBackendConfiguration to the loader task.
        int contactsVersion = Integer.parseInt(contactsVerionString);
        backendConfiguration.setContactsVersion(contactsVersion);
    }

    private void handleSubUrlTemplate(BackendConfiguration backendConfiguration, XmlPullParser parser) {
        String subUrlTemplate = parser.getText();
        // Each occurrence calls the setter again with the raw text, which may hold {name} tokens
        // that the URL template step later replaces with mapping values.
        backendConfiguration.setSubUrlTemplate(subUrlTemplate);
    }
    
    private void handleFallbackSubUrlTemplate(BackendConfiguration backendConfiguration, XmlPullParser parser) {
        String fallbackSubUrlTemplate = parser.getText();
        backendConfiguration.setFallbackSubUrlTemplate(fallbackSubUrlTemplate);
    }
    
    private void handleUnsecureUrl(BackendConfiguration backendConfiguration, XmlPullParser parser) {
        String unSecureUrl = parser.getText();
        // Each occurrence compiles its text as a regular expression and makes its own add call,
        // the same as the secure and popup handlers; a malformed expression throws the unchecked
        // PatternSyntaxException.
        Pattern unSecureUrlPattern = Pattern.compile(unSecureUrl);
        backendConfiguration.addUnSecureUrl(unSecureUrlPattern);
    }

    private void handleSecureUrl(BackendConfiguration backendConfiguration, XmlPullParser parser) {
        String secureUrl = parser.getText();
        Pattern secureUrlPattern = Pattern.compile(secureUrl);
        backendConfiguration.addSecureUrl(secureUrlPattern);
    }
    
    private void handlePopupUrl(BackendConfiguration backendConfiguration, XmlPullParser parser) {
        String popupUrl = parser.getText();
        Pattern popupUrlPattern = Pattern.compile(popupUrl);
        backendConfiguration.addPopupUrl(popupUrlPattern);
    }

    private void handleMapping(BackendConfiguration backendConfiguration, DeviceConfiguration deviceConfig, XmlPullParser parser) {
        String mappingName = parser.getAttributeValue(null, sXML_ATTRIBUTE_MAPPING_NAME);
        String mappingValue = parser.getAttributeValue(null, sXML_ATTRIBUTE_MAPPING_VALUE);
        String replaceValue = parser.getAttributeValue(null, sXML_ATTRIBUTE_MAPPING_REPLACEVALUE);
        // Example: a mapping with name Model, value C6903 and replacevalue z1, on a device whose
        // model item is c6903, adds Model mapped to z1, so {Model} in a URL template becomes z1; a
        // missing name or value attribute reads as null and never matches.
        if(mappingMatchDeviceConfiguration(mappingName, mappingValue, replaceValue, deviceConfig)){
            backendConfiguration.addMapping(mappingName, replaceValue);
        }
    }

    /**
     * Checks whether the device configuration value for the mapping name equals the mapping value, ignoring case.
     */
    private boolean mappingMatchDeviceConfiguration(String mappingName, String mappingValue, String replceValue, DeviceConfiguration deviceConfiguration) {
        // The name is lowercased inside the lookup to reach the lowercase enum keys, while the
        // stored mapping keeps the name as written in the XML; an absent item gives false.
        String configItemValue = deviceConfiguration.getConfigurationValue(mappingName);
        return null != configItemValue && configItemValue.equalsIgnoreCase(mappingValue);
    }

}
