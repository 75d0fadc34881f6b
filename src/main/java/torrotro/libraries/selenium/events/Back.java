/*
 * Moves the browser of the named session one step back in its history and always reports ok once
 * the navigation call returns.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Go to previous page if exists on session
 *
 */
public class Back extends SeleniumEvent {

  private static final long serialVersionUID = 4813387213223121998L;

  private Back() {
    super("");
  }

  public Back(String session) {
    super("Back [session=" + session + "]");
    this.session = session;
  }

  @Override
  public ActuationSummary execute(RunOptions runOptions) {

    // Throws a RuntimeException if the session is not registered.
    RemoteWebDriver driver = SessionManager.getDriver(session);
    driver.navigate().back();
    return ActuationSummary.ok();
  }
}
