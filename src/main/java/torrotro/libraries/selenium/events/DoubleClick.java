/*
 * Double-clicks the element found through the selectors in the named session. When a timeout is
 * given, it first waits for the element to be clickable. The double-click is then done with the
 * Actions API so the browser receives real pointer input.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * Double-click on element on session.
 * 
 */
public class DoubleClick extends SeleniumEvent {
    private static final long serialVersionUID = 48131237633549554L;

    /**
     * Null means the element is located without waiting for it to become clickable.
     */
    Integer timeout;

    private DoubleClick() {
        super("");
    }

    public DoubleClick(String session, List<String> selectors, Integer timeout) {
        super("DoubleClick [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]"); 
        this.session = session;
        this.selectors = selectors;
        this.timeout = timeout;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        if (timeout != null) {
          // A failing wait throws before the element is looked up, so nothing is clicked.
          waitForElementToBeClickable(driver, timeout);
        }

        WebElement element = getElement(driver, selectors);
        // A new Actions instance is built each time against this session's driver; perform sends
        // the double-click immediately.
        Actions actions = new Actions(driver);
        actions.doubleClick(element).perform();

        return ActuationSummary.ok();
    }
}
