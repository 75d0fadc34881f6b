/*
 * Deprecated scrolling event. With an empty selector list, it scrolls the window to the bottom of
 * the body. Otherwise, it scrolls the first matched element into view by script.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

@Deprecated
public class ScrollToBottom extends SeleniumEvent {

    private static final long serialVersionUID = -58649815723413825L;

    @SuppressWarnings("unused")
    private ScrollToBottom() {
        super("");
    }

    public ScrollToBottom(String session, List<String> selectors) {
        super("ScrollToBottom [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
        this.session = session;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);

        WebElement ele;
        // Only an empty list takes the window path; any selector leads to an element lookup
        // instead.
        if (selectors.size() == 0) {
            String js = "window.scrollTo(0, document.body.scrollHeight)";
            driver.executeScript(js);
        } else {
            ele = getElement(driver, selectors);
            String script = "arguments[0].scrollIntoView();";
            // scrollIntoView with no argument aligns the element's top with the top of its
            // scrollable ancestor, so this branch aligns the element rather than reaching the page
            // bottom.
            driver.executeScript(script, ele);
        }

        return ActuationSummary.ok();
    }

}
