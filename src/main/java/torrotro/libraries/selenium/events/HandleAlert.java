/*
 * Waits for a native browser alert in one session and then either accepts it or dismisses it.
 * Before accepting, it can type prompt text into the alert after expanding any runtime values in
 * that text. The settings live in three fields, filled by the constructors or the setters, and
 * execute reads them once per run. The session's driver comes from SessionManager.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;

import org.openqa.selenium.Alert;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Event that handles a native alert.
 */
public class HandleAlert extends SeleniumEvent {

    private static final long serialVersionUID = -2259804891096956783L;

    public enum AlertAction {
        ACCEPT, DISMISS
    }

    /**
     * Upper bound for the alert wait in execute. With the default of 0, the condition is checked
     * without waiting for an alert to appear.
     */
    private int timeoutMillis = 0;

    /**
     * Any value other than ACCEPT, including null, makes execute dismiss the alert.
     */
    private AlertAction action = null;

    /**
     * Only read on the ACCEPT path; null means nothing is typed into the prompt.
     */
    private String promptText = null;

    @SuppressWarnings("unused")
    private HandleAlert() {
        super("");
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public AlertAction getAction() {
        return action;
    }

    public String getPromptText() {
        return promptText;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setAction(AlertAction action) {
        this.action = action;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public HandleAlert(String session, AlertAction action, int timeoutMillis) {
        this(session, action, timeoutMillis, null);
    }

    public HandleAlert(String session, AlertAction action, int timeoutMillis, String promptText) {
        super("HandleAlert [session=" + session + ", action=" + action + ", timeoutMillis=" + timeoutMillis
                + "promptText=" + promptText + "]");
        this.action = action;
        this.session = session;
        this.timeoutMillis = timeoutMillis;
        this.promptText = promptText;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // The wait returns the alert once it is present. If none shows up within timeoutMillis,
        // WebDriverWait throws, and no summary is returned.
        Alert alert = new WebDriverWait(driver, Duration.ofMillis(timeoutMillis))
                .until(ExpectedConditions.alertIsPresent());
        if (action == AlertAction.ACCEPT) {
            if (promptText != null) {
                // The text goes through the current runtime values first, so stored values are
                // substituted before typing. This has to come before accept, because accepting
                // closes the alert.
                alert.sendKeys(RuntimeValuesManager.getCurrent().evaluateRtvToString(promptText));
            }
            alert.accept();
        } else {
            alert.dismiss();
        }
        return ActuationSummary.ok();
    }
}
