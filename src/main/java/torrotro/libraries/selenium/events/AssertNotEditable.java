/*
 * Verifies a field is not editable by trying to locate it through the selectors. If locating times
 * out, the check passes. If any element is found, it fails.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class AssertNotEditable extends SeleniumEvent {
  private static final long serialVersionUID = -5864923232338155845L;

  private AssertNotEditable() {
    super("");
  }

  public AssertNotEditable(String session, List<String> selectors) {
    super("VerifyNotEditable [session=" + session + " selectors=" + StringUtils
      .listToString(selectors) + " ]");

    this.session = session;
    this.selectors = selectors;
  }

  @Override
  public ActuationSummary execute(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    try {
      // Only a TimeoutException counts as success. Any other exception from getElement propagates
      // to the actuator.
      getElement(driver, selectors);
    } catch (TimeoutException ex) {
      return ActuationSummary.success();
    }
    // Reached only when getElement returned without throwing.
    return ActuationSummary.fail("Verification error[ field is editable ]");
  }
}
