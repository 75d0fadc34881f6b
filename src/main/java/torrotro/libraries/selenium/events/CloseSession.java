/*
 * Quits the named session's browser and unregisters it through SessionManager.
 */
package torrotro.libraries.selenium.events;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Close and remove the Session.
 *
 */
public class CloseSession extends SeleniumEvent {
  private static final long serialVersionUID = 237637231263549554L;

  private CloseSession() {
    super("");
  }

  public CloseSession(String session) {
    // Uses the superclass constructor that sets the session directly.
    super("CloseSession [id=" + session + "]", session, false);
  }

  @Override
  public ActuationSummary execute(RunOptions runOptions) {
    // An unregistered session throws a RuntimeException, which is not a WebDriverException.
    SessionManager.closeSession(session);
    return ActuationSummary.ok();
  }

  @Override
  public String getSession() {
    return session;
  }

}
