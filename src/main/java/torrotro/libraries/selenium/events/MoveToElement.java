/*
 * Moves the pointer of one session's browser onto the element matched by the inherited selectors,
 * as a hover, and reports ok.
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

public class MoveToElement extends SeleniumEvent {

    private static final long serialVersionUID = 48131723006973922L;

    @SuppressWarnings("unused")
    private MoveToElement() {
        super("");
    }

    public MoveToElement(String session, List<String> selectors) {
        super("MoveToElement [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
        this.session = session;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);

        Actions actions = new Actions(driver);
        WebElement target = getElement(driver, selectors);
        // Actions only collects steps until perform sends them to the browser, so without perform
        // the pointer never moves. The target is looked up before the action is built.
        actions.moveToElement(target).perform();

        return ActuationSummary.ok();
    }

}
