/*
 * Clicks the element found through the selectors in the named session. When a timeout is given, it
 * first waits for the element to become clickable.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * Click on element on session.
 * 
 */
public class Click extends SeleniumEvent {
    private static final long serialVersionUID = 4813387230063549554L;

    /**
     * Null skips the clickable wait and clicks as soon as the element is located.
     */
    Integer timeout;

    private Click() {
        super("");
    }

  public Click(String session, List<String> selectors, Integer timeout) {
        super("Click [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
        this.session = session;
        this.selectors = selectors;
        this.timeout = timeout;
    }


    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        if (timeout != null) {
          // A wait that fails throws before the element is looked up, so no click happens.
          waitForElementToBeClickable(driver, timeout);
        }

        // The element is looked up again after the wait, using the event's own selectors.
        getElement(driver, selectors).click();
        return ActuationSummary.ok();
    }
}
