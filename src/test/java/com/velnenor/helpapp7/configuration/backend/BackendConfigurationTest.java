/*
 * Checks the configuration pipeline piece by piece: the parser, the device's request parameters,
 * the URL template and the loader task. The parser turns XML into white lists, templates, mappings
 * and flags, and the template fills tokens from mappings. The loader task fetches, parses, builds
 * and verifies a start URL. A fake backend stands in for the HTTP layer, returning fixed XML or
 * throwing, and records the start URLs it verified in order. Every loader run asserts that a start
 * URL is set exactly when no exception was kept, and failure messages name the cause's simple
 * class name.
 */
package com.velnenor.helpapp7.configuration.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration.ConfigItems;
import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the configuration load rests on: parser, URL template, loader failures and fallback. */
@RunWith(RobolectricTestRunner.class)
public class BackendConfigurationTest {

    /**
     * Tag and attribute names are in mixed case: SecureUrl and secureurl both feed the secure
     * list. The Mapping for MODEL/D1 must match this device's model d1, while the d2 mapping must
     * not.
     */
    private static final String CONFIG = "<Configuration>"
            + "<SecureUrl>^http://h/help/</SecureUrl><secureurl>^http://h/faq/</secureurl>"
            + "<unsecureurl>^http://h/open/</unsecureurl><popupurl>^http://h/popup/</popupurl>"
            + "<suburltemplate>/help/{model}/{locale}/</suburltemplate>"
            + "<fallbacksuburltemplate>/help/</fallbacksuburltemplate>"
            + "<Mapping name=\"MODEL\" value=\"D1\" replacevalue=\"device-one\"/>"
            + "<mapping name=\"model\" value=\"d2\" replacevalue=\"device-two\"/>"
            + "<mapping name=\"locale\" value=\"en_US\" replacevalue=\"en\"/>"
            + "<contactsversion>3</contactsversion><modifyuseragent>TRUE</modifyuseragent>"
            + "</Configuration>";

    /**
     * A device with version, model and locale set; other items stay unset and are left out of the
     * request parameters.
     */
    private static DeviceConfiguration device() {
        DeviceConfiguration device = new DeviceConfiguration();
        device.addConfigurationValues(ConfigItems.helpappversion, "1.1.29");
        device.addConfigurationValues(ConfigItems.model, "d1");
        device.addConfigurationValues(ConfigItems.locale, "en_US");
        return device;
    }

    /**
     * Parses into a fresh BackendConfiguration with the device above, so mappings are filtered
     * against model d1 and locale en_US.
     */
    private static BackendConfiguration parse(String xml) throws Exception {
        return new BackendConfigurationParserImpl().populateBackendConfiguration(xml,
                new BackendConfiguration(), device());
    }

    @Test
    public void parserReadsPatternsTemplatesAndTheDevicesMappings() throws Exception {
        BackendConfiguration config = parse(CONFIG);
        assertEquals("[^http://h/help/, ^http://h/faq/]", config.getSecureUrlsWhiteList().toString());
        assertEquals("[^http://h/open/]", config.getUnSecureUrlsWhiteList().toString());
        assertEquals("[^http://h/popup/]", config.getPopupUrlsWhiteList().toString());
        assertEquals("/help/{model}/{locale}/", config.getSubUrlTemplate());
        assertEquals("/help/", config.getFallbackSubUrlTemplate());
        assertEquals(3, config.getContactsVersion());
        assertTrue(config.getUserAgentModificationEnabled());
        // only the mappings that match this device, names and values in any case
        assertEquals("device-one", config.getMappingValue("model"));
        assertEquals("en", config.getMappingValue("locale"));
        // Two names, model and locale, because the d2 mapping was dropped.
        assertEquals(2, config.getMappingNames().size());

        // Values are not trimmed: " true" with a leading space reads as false.
        assertFalse(parse("<c><modifyuseragent> true</modifyuseragent></c>").getUserAgentModificationEnabled());
        try {
            // Patterns are compiled while parsing, so an invalid regex such as "(" surfaces at
            // once as PatternSyntaxException.
            parse("<c><secureurl>(</secureurl></c>");
            fail();
        } catch (PatternSyntaxException expected) {
        }
    }

    @Test
    public void deviceRequestParametersSkipUnsetItems() {
        // Parameters follow in the order version, model, locale. A device with nothing set yields
        // an empty string, not a lone "?".
        assertEquals("?helpappversion=1.1.29&model=d1&locale=en_US", device().getRequestParamString());
        assertEquals("", new DeviceConfiguration().getRequestParamString());
        assertTrue(device().getUserAgentString().endsWith("-App/1.1.29"));
    }

    @Test
    public void templateFillsTokensFromTheMappings() throws Exception {
        BackendConfigurationURLTemplate template = new BackendConfigurationURLTemplate("http://h");
        BackendConfiguration config = parse(CONFIG);
        assertEquals(new URL("http://h/help/device-one/en/"),
                template.createStartURL(config, config.getSubUrlTemplate()));
        assertTemplateFails(template, config, null, "Failed to create start url: url template was null");
        // CONFIG has no mapping for operator. This template ends in a URISyntaxException, wrapped
        // in the loader's exception with the template in its message.
        assertTemplateFails(template, config, "/help/{operator}/",
                "Failed to parse sub url template:/help/{operator}/ due to URISyntaxException");
    }

    private static void assertTemplateFails(BackendConfigurationURLTemplate template,
            BackendConfiguration config, String urlTemplate, String message) {
        try {
            template.createStartURL(config, urlTemplate);
            fail();
        } catch (BackendConfigurationLoaderException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** A backend that answers with the given XML, or throws, and refuses the given start URLs. */
    private static class FakeBackend implements BackendConfigurationHTTPDao {
        /**
         * XML to return when no failure is set; null here makes the loader report an empty
         * configuration.
         */
        final String mXml;
        final IOException mFailure;
        final List<String> mRefused = new ArrayList<>();
        /**
         * Every start URL passed to verifyStartUrl, in call order, whether refused or not.
         */
        final List<String> mVerified = new ArrayList<>();

        FakeBackend(String xml, IOException failure, String... refused) {
            mXml = xml;
            mFailure = failure;
            mRefused.addAll(List.of(refused));
        }

        @Override
        public String getBackendConfigurationXml() throws IOException {
            if (mFailure != null) {
                throw mFailure;
            }
            return mXml;
        }

        @Override
        public int verifyStartUrl(URL url) throws BackendConfigurationLoaderException {
            mVerified.add(url.toString());
            // Refusal compares whole URL strings, so a refused URL must be written exactly as the
            // loader builds it.
            if (mRefused.contains(url.toString())) {
                throw new BackendConfigurationLoaderException("refused " + url);
            }
            return 200;
        }
    }

    private static BackendConfigurationLoaderTask load(FakeBackend backend) {
        // The first constructor argument is null, and doInBackground is called directly on the
        // test thread.
        BackendConfigurationLoaderTask task = new BackendConfigurationLoaderTask(null, backend, device(),
                new BackendConfigurationURLTemplate("http://h"));
        BackendConfiguration config = task.doInBackground();
        // The loader ends either with a start URL or with a kept exception, never both and never
        // neither.
        assertEquals(task.getLastException() == null, config.getStartURL() != null);
        return task;
    }

    @Test
    public void loaderFallsBackToTheFallbackTemplateThenFails() throws Exception {
        FakeBackend backend = new FakeBackend(CONFIG, null, "http://h/help/device-one/en/");
        assertNull(load(backend).getLastException());
        // The template's URL is refused, so the loader next tries the fallback template /help/,
        // which passes; both appear in that order.
        assertEquals(List.of("http://h/help/device-one/en/", "http://h/help/"), backend.mVerified);

        backend = new FakeBackend(CONFIG, null, "http://h/help/device-one/en/", "http://h/help/");
        // With both refused, the kept exception is the fallback's refusal.
        assertEquals("refused http://h/help/", load(backend).getLastException().getMessage());
    }

    @Test
    public void loaderNamesTheCauseOfAFailedFetchOrParse() {
        // A fetch exception is reported by its simple class name, so the timeout and the plain
        // IOException give different messages.
        assertEquals("Could not get configuration xml due to SocketTimeoutException",
                load(new FakeBackend(null, new SocketTimeoutException())).getLastException().getMessage());
        assertEquals("Could not get configuration xml due to IOException",
                load(new FakeBackend(null, new IOException())).getLastException().getMessage());
        // Null XML with no exception counts as an empty response rather than a parse failure.
        assertEquals("Received an empty configuration xml from the server",
                load(new FakeBackend(null, null)).getLastException().getMessage());
        assertEquals("Could not parse backend configuration due to XmlPullParserException",
                load(new FakeBackend("<c><secureurl <", null)).getLastException().getMessage());
        assertEquals("Could not parse backend configuration due to PatternSyntaxException",
                load(new FakeBackend("<c><secureurl>(</secureurl></c>", null)).getLastException().getMessage());
        // The newlines around the number reach parsing untrimmed, which gives
        // NumberFormatException.
        assertEquals("Could not parse backend configuration due to NumberFormatException",
                load(new FakeBackend("<c><contactsversion>\n3\n</contactsversion></c>", null)).getLastException().getMessage());
    }
}
