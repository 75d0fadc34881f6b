/*
 * Checks that the elements named by each selector are invisible or absent. For each selector in
 * turn, a FluentWait polls every 200 ms until the element disappears or the timeout runs out. The
 * first selector that is still visible ends the check with a failure naming that selector and the
 * wait's message.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class CheckNonExistance extends SeleniumEvent {
    private static final long serialVersionUID = 1276342122323455L;

    /**
     * Milliseconds to wait for each selector. When it is null, FluentWait keeps its own default
     * timeout.
     */
    private Integer timeoutInMillis;

    private CheckNonExistance() {
        super("CheckNonExistance");
    }

  public CheckNonExistance(String session, List<String> selectors, Integer aTimeout) {
        // Uses the superclass constructor that also stores the session and the selectors.
        super(String.format("CheckNonExistance [session=%s selectors=%s timeout=%s]",
                session, StringUtils.listToString(selectors), aTimeout),
              session, selectors);
        this.timeoutInMillis = aTimeout;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        FluentWait<RemoteWebDriver> wait =
          new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));
        // The timeout is applied only when one is given.
        if (timeoutInMillis != null) {
          wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
        }

        // The same wait is reused for each selector and every until call starts its own timeout.
        // For example, three selectors with a 1000 ms timeout can take about three seconds in
        // total.
        for (String selector : selectors) {
            try {
                // Throws an exception if the element stays visible until the timeout.
                wait.until(ExpectedConditions.invisibilityOfElementLocated(getBy(selector)));
            } catch (Exception e) {
              // Any exception fails the event, including one thrown while turning the selector
              // into a By. Later selectors are then not checked.
              return ActuationSummary.fail(selector, e.getMessage());
            }
        }
        return ActuationSummary.ok();
    }

    public Integer getTimeoutInMillis() {
      return timeoutInMillis;
    }
    public void setTimeoutInMillis(Integer timeoutInMillis) {
      this.timeoutInMillis = timeoutInMillis;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.timeoutInMillis);
        // The timeout is mixed into the hash so events that differ only in timeout usually hash
        // apart; equals compares the same field.
        return hash * super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CheckNonExistance other = (CheckNonExistance) obj;
        return Objects.equals(this.timeoutInMillis, other.timeoutInMillis)
                && super.equals(obj);
    }
}
