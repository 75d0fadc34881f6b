/*
 * Locates the element through the session's selectors and clears its text, reporting ok once that
 * returns.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * Clear text of input element on page.
 * 
 */
public class Clear extends SeleniumEvent {
    private static final long serialVersionUID = 4813387230063549554L;

    private Clear() {
        super("");
    }

    public Clear(String session, List<String> selectors) {
        // The name shows the session and the selectors.
        super("Clear [session=" + session + " selectors=" + StringUtils.listToString(selectors) + "]"); 
        this.session = session;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // A locate or clear failure is thrown as is and is summarized by the actuator.
        getElement(driver, selectors).clear();
        return ActuationSummary.ok();
    }
}
