/*
 * Moves the browser of the named session one step forward in its history and always reports ok
 * once the navigation call returns.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Forward extends SeleniumEvent {

  private static final long serialVersionUID = -2597810466696997436L;

  private Forward() {
    super("");
  }

  public Forward(String session) {
    super("Forward [session=" + session + "]");
    this.session = session;
  }

  @Override
  public ActuationSummary execute(RunOptions runOptions) {

    // Throws a RuntimeException if the session is not registered.
    RemoteWebDriver driver = SessionManager.getDriver(session);
    driver.navigate().forward();
    return ActuationSummary.ok();
  }

}
