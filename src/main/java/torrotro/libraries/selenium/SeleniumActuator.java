/*
 * Executes Selenium events for the b-program and turns each outcome into an ActuationSummary,
 * returning an empty Optional for any event that is not a SeleniumEvent. When an action delay is
 * configured, it sleeps before every event except StartSession and then calls the event's execute
 * with the run options. A successful summary gets the matched selector as a remark and an optional
 * screenshot. A WebDriverException becomes a failure or an error summary, with a screenshot when
 * the session's driver is still registered and no alert is open, plus the full error text. clean
 * quits every registered driver through SessionManager.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.events.SeleniumEvent;
import torrotro.libraries.selenium.events.StartSession;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;

/**
 * Actuator of Selenium events which are distinguished from torrotro events via Java type.
 * 
 */
public class SeleniumActuator implements Actuator {
    /**
     * Run options handed to each event's execute; also read for the server address in the
     * connection warning.
     */
    private final RunOptions config;
    /**
     * Empty when ACTION_DELAY is not configured. For example, ACTION_DELAY 500 gives a 500 ms
     * Duration that is slept before each non-StartSession event.
     */
    private final Optional<Duration> defaultDelay;

    /**
     * ACTION_DELAY is read as an Integer number of milliseconds and converted to a Duration once,
     * so every actuation reuses the same value.
     */
    public SeleniumActuator(RunOptions config) {
        this.config = config;
        if (config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).isPresent()) {
            Integer delayInMs = config
                .getOptional(Config.Keys.ACTION_DELAY, Integer.class)
                .get();
            Main.log.fine(String.format("Adding implicit wait of %,d milliseconds before each Selenium action",
                    delayInMs));
            defaultDelay = Optional.of(Duration.of(delayInMs, ChronoUnit.MILLIS));
        } else {
            defaultDelay = Optional.empty();
        }
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent e) {
        if (e instanceof SeleniumEvent) {
            SeleniumEvent event = (SeleniumEvent) e;
            try {
                // The sleep blocks the calling thread before execute. If it is interrupted, the
                // interruption is logged and the event still runs.
                defaultDelay.ifPresent(d -> {
                    if (!(event instanceof StartSession)) { // No delay before starting a session.
                        try { //TODO: take the interation time into account.
                            Thread.sleep(d.toMillis());
                        } catch (InterruptedException ex) {
                            Main.log.error("Interrupted while waiting for Selenium delay").logError(ex);
                        }
                    }
                });
                // Any exception thrown here skips the remark and the screenshot and goes to the
                // matching catch below.
                ActuationSummary record = event.execute(config);
                // The remark records which of the event's selectors located the element.
                event.getUsedSelector().ifPresent(selector -> record.setRemarks("Identified using " + selector));

                // The event decides whether to supply a PNG of the page after it ran; if it
                // supplies none, no artifact is added.
                event.takePicture().ifPresent(image ->
                    record.add(new LoggerArtifact("After " + event.getName(), image, "image/png")));
                return Optional.of(record);                
            } catch (SessionNotCreatedException sessionNotCreatedException) {
                String serverAddress = config.get(Config.Keys.SELENIUM_SERVER, String.class);
                Main.log.boldLog(AdaptiveOut.Level.Warn,
                    String.format("Cannot connect to the Selenium Server at address %s. Please make sure that the Selenium server is running and that its address is reachable from this machine.",
                            serverAddress));
                String failedMessage = sessionNotCreatedException.getRawMessage();
                ActuationSummary actuationSummary =
                        new ActuationSummary(ExecutionResult.error(sessionNotCreatedException, failedMessage));
                return Optional.of(actuationSummary);                
            } catch (WebDriverException wde) {
                ActuationSummary actuationSummary;
                // Timeouts while waiting for an element to become visible are reported as a test
                // failure. Every other WebDriver problem is reported as an error that carries the
                // exception.
                if (wde.getMessage().contains("waiting for visibility of element")) {
                    actuationSummary = new ActuationSummary(ExecutionResult.fail(wde.getRawMessage()));
                } else {
                    String seleniumSimpleName = event.getClass().getSimpleName();
                    // For example, raw message "no such element" from a Click that used "#login"
                    // becomes: no such element. Selenium Event "Click" used #login.
                    String errorMessage = event.getUsedSelector().map(usedSelector ->
                       String.format("%s. Selenium Event \"%s\" used %s",
                                wde.getRawMessage(), seleniumSimpleName, usedSelector))
                        .orElse(wde.getRawMessage());
                    actuationSummary = new ActuationSummary(ExecutionResult.error(wde, errorMessage));
                }

                // The screenshot is taken only if the session still has a registered driver.
                // Looking it up when absent would throw. A broken session gives no screenshot.
                if (SessionManager.checkIfDriverExists(event.getSession())) {
                    RemoteWebDriver driver = SessionManager.getDriver(event.getSession());
                    try {
                        // No screenshot is taken while an alert is open; the check leaves the
                        // driver switched to that alert.
                        if (!switchToDialogIfPresent(driver)) {
                            byte[] res = driver.getScreenshotAs(OutputType.BYTES);
                            actuationSummary.add(new LoggerArtifact("Screen while the error occured", res,
                                    "image/png"));
                        }
                    } catch (WebDriverException screenshotError) {
                        // A failed screenshot is only logged and does not change the summary's
                        // result.
                        Main.log.fine("No screenshot of the error: " + screenshotError.getRawMessage());
                    }
                }
                // getMessage is attached here because it carries more detail than the raw message
                // used in the summary text.
                LoggerArtifact artifact =
                        new LoggerArtifact("Full Selenium Error", wde.getMessage().getBytes(), "text/plain");
                actuationSummary.add(artifact);
                return Optional.of(actuationSummary);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns true when the browser shows an alert, because switchTo().alert() throws
     * NoAlertPresentException when there is none. As a side effect, the driver stays switched to
     * the alert.
     */
    public static boolean switchToDialogIfPresent(RemoteWebDriver driver) {
        try {
            driver.switchTo().alert();
            return true;
        } catch (NoAlertPresentException ex) {
            return false;
        }
    }

    @Override
    public void clean() {
        // Quits every registered driver, so sessions that scripts never closed end here too.
        SessionManager.closeAll();
    }
}
