/*
 * Opens a remote browser session for one model event and navigates it to a URL. execute first
 * builds the capabilities: browserName comes from the event, or chrome when none is given, and
 * then every entry of the optional JSON capabilities text is added. It next reads the Selenium
 * server address from the run options and creates the RemoteWebDriver. The driver is registered
 * with SessionManager under the session name, so later events of that session can find it, and
 * only then is the URL opened.
 */
package torrotro.libraries.selenium.events;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Opens a browser session at the Selenium server, with the WebDriver capabilities that the model
 * gives, and opens the URL in it.
 */
public class StartSession extends SeleniumEvent {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_BROWSER = "chrome";

    private String url;
    private String browser;
    /**
     * The capabilities as a JSON object text; may be null.
     */
    private String capabilities;

    @SuppressWarnings("unused")
    private StartSession() {
        super("");
    }

    public StartSession(String session, String url, String browser, String capabilities) {
        // The name carries the session, URL and browser, and toString shows it in logs;
        // capabilities are left out. Equality compares name, session and selectors (null here), so
        // two events that differ only in capabilities are equal.
        super("StartSession [session=" + session + " url=" + url + " browser=" + browser + "]");
        this.session = session;
        this.url = url;
        this.browser = browser;
        this.capabilities = capabilities;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        MutableCapabilities caps = new MutableCapabilities();
        caps.setCapability("browserName", browser != null ? browser : DEFAULT_BROWSER);
        if (capabilities != null) {
            // The JSON entries are applied after browserName, so a browserName key in the text
            // overrides the browser field.
            new JSONObject(capabilities).toMap().forEach(caps::setCapability);
        }
        String server = runOptions.get(Config.Keys.SELENIUM_SERVER, String.class);
        URL serverUrl;
        try {
            serverUrl = new URL(server);
        } catch (MalformedURLException e) {
            // A malformed address becomes an error summary instead of an exception, and no driver
            // is created.
            return ActuationSummary.error(e, "Bad Selenium server address: " + server);
        }
        RemoteWebDriver driver = new RemoteWebDriver(serverUrl, caps);
        // Registered before the URL is opened, so the session is reachable by name even if opening
        // the URL throws.
        SessionManager.setDriver(session, driver);
        driver.get(url);
        return ActuationSummary.ok();
    }
}
