/*
 * Right-clicks an element in the named session. After locating it, the element first receives a
 * JavaScript click and then a native context click through Actions.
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
 * Context (right) click on element on session.
 * 
 */
public class ContextClick extends SeleniumEvent {
    private static final long serialVersionUID = 3387293428721300635L;

    private ContextClick() {
        super("");
    }

    public ContextClick(String session, List<String> selectors) {
        super("ContextClick [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]"); 
        this.session = session;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement ele = getElement(driver, selectors);
        // The script fires the element's click directly in the page, without the pointer
        // simulation that Actions uses.
        driver.executeScript("arguments[0].click();", ele);

        Actions actions = new Actions(driver);
        // The context click is built and performed against the same located element.
        actions.contextClick(ele).perform();
        return ActuationSummary.ok();
    }

}
