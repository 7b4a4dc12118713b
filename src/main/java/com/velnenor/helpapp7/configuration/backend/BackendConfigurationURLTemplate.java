/*
 * Turns a sub-URL template into an absolute URL. Each {name} token is replaced by the
 * BackendConfiguration mapping value, the result is syntax-checked as a URI, appended to the host
 * name and parsed as a URL, and every failure is reported as BackendConfigurationLoaderException.
 */
package com.velnenor.helpapp7.configuration.backend;

import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class BackendConfigurationURLTemplate {
    
    private static final String sTOKEN_END = "}";
    private static final String sTOKEN_START = "{";
    /**
     * Prefix joined to the template with no separator, so it has to carry the scheme, and the
     * template supplies the leading slash.
     */
    String hostName;

    public BackendConfigurationURLTemplate(String hostName) {
        this.hostName = hostName;
    }
    
    public URL createStartURL(BackendConfiguration backendConfiguration, String urlTemplate) throws BackendConfigurationLoaderException {
        if(urlTemplate == null){
            throw new BackendConfigurationLoaderException("Failed to create start url: url template was null");
        }
        String completeURLString = hostName;
        try {
            
            if (null != urlTemplate) {  
                //build template url
                for(String mappingName : backendConfiguration.getMappingNames()){
                    String tokenToReplace = sTOKEN_START + mappingName + sTOKEN_END;
                    // Tokens match case-sensitively, and a token with no mapping keeps its braces;
                    // since URI rejects a brace, that template ends in the URISyntaxException
                    // branch.
                    urlTemplate = urlTemplate.replace(tokenToReplace, backendConfiguration.getMappingValue(mappingName));
                }
                //create uri so that build in encoding methods are used. String to url dont encode as expected.
                URI subUri = new URI(urlTemplate);
                completeURLString += subUri.toString();
            }            
            URL completeURL = new URL(completeURLString);                
            return completeURL;
        }catch (MalformedURLException e) {
            //should normally not happen
            throw new BackendConfigurationLoaderException("Failed to create start url:"+completeURLString+" due to MalformedURLException");
        } catch (URISyntaxException e) {
            //should normally not happen
            throw new BackendConfigurationLoaderException("Failed to parse sub url template:"+urlTemplate+" due to URISyntaxException");
        }
    }

}
