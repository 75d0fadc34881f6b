/*
 * Sends a Shift+Tab key combination to the element found by the inherited selectors in one browser
 * session, then reports ok.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class PressShiftTabKey extends SeleniumEvent {

    private static final long serialVersionUID = -58649815723413825L;

    @SuppressWarnings("unused")
    private PressShiftTabKey() {
        super("");
    }

    public PressShiftTabKey(String session, List<String> selectors) {
        super("PressShiftTabKey [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
        this.session = session;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);

        WebElement element = getElement(driver, selectors);
        // Both keys go in one sendKeys call. Under WebDriver key handling, the shift stays held
        // while TAB is typed and is released at the end of the call, so splitting them into
        // separate calls would type a plain tab.
        element.sendKeys(Keys.LEFT_SHIFT, Keys.TAB);

        return ActuationSummary.ok();
    }

}
