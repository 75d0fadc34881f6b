/*
 * Reloads the current page of one browser session through the driver's navigation interface and
 * reports ok. The session id stored by the constructor selects the driver from SessionManager.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Refresh extends SeleniumEvent {

    private static final long serialVersionUID = 4813387213223332234L;

    @SuppressWarnings("unused")
    private Refresh() {
        super("");
    }

    public Refresh(String session) {
        super("Refresh [session=" + session + "]");
        this.session = session;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        driver.navigate().refresh();
        return ActuationSummary.ok();
    }
}
