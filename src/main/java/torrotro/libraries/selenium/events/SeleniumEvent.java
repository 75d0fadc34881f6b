package torrotro.libraries.selenium.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SeleniumActuator;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * An event that acts on a browser session. An element is found by the first of its selectors that
 * finds a visible one: XPath for selectors that start with "/" or "(", CSS otherwise.
 */
public abstract class SeleniumEvent extends BEvent {
    private static final long serialVersionUID = 1L;

    /**
     * How long an element is waited for.
     */
    public static final Duration ELEMENT_TIMEOUT = Duration.ofSeconds(10);

    protected String session;
    protected List<String> selectors;
    private boolean takePictureAfter = true;
    private transient String usedSelector;

    public SeleniumEvent(String name) {
        super(name);
    }

    public SeleniumEvent(String name, String session, List<String> selectors) {
        super(name);
        this.session = session;
        this.selectors = selectors;
    }

    public SeleniumEvent(String name, String session, boolean takePictureAfter) {
        super(name);
        this.session = session;
        this.takePictureAfter = takePictureAfter;
    }

    public abstract ActuationSummary execute(RunOptions runOptions);

    public String getSession() {
        return session;
    }

    /**
     * The selector that found the element, once one did.
     */
    public Optional<String> getUsedSelector() {
        return Optional.ofNullable(usedSelector);
    }

    /**
     * A screenshot of the session after the action; empty when the event takes none, the session
     * is gone or an alert is open.
     */
    public Optional<byte[]> takePicture() {
        if (!takePictureAfter || !SessionManager.checkIfDriverExists(session)
                || SeleniumActuator.switchToDialogIfPresent(SessionManager.getDriver(session))) {
            return Optional.empty();
        }
        return Optional.of(SessionManager.getDriver(session).getScreenshotAs(OutputType.BYTES));
    }

    public static By getBy(String selector) {
        return selector.startsWith("/") || selector.startsWith("(") ? By.xpath(selector) : By.cssSelector(selector);
    }

    /**
     * Waits for a visible element that one of the selectors finds.
     *
     * @throws TimeoutException when none appears in time.
     */
    public WebElement getElement(RemoteWebDriver driver, List<String> selectors) {
        WebDriverWait wait = new WebDriverWait(driver, ELEMENT_TIMEOUT);
        wait.withMessage("waiting for visibility of element located by " + StringUtils.listToString(selectors));
        return wait.until(d -> {
            for (String selector : selectors) {
                List<WebElement> found = d.findElements(getBy(selector));
                for (WebElement candidate : found) {
                    if (candidate.isDisplayed()) {
                        usedSelector = selector;
                        return candidate;
                    }
                }
            }
            return null;
        });
    }

    /**
     * The elements that the first selector finding any finds; empty when none does.
     */
    public List<WebElement> getElements(RemoteWebDriver driver, List<String> selectors) {
        for (String selector : selectors) {
            List<WebElement> found = driver.findElements(getBy(selector));
            if (!found.isEmpty()) {
                usedSelector = selector;
                return found;
            }
        }
        return List.of();
    }

    /**
     * @param timeout in milliseconds
     */
    public void waitForElementToBeClickable(RemoteWebDriver driver, Integer timeout) {
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofMillis(timeout));
        wait.until(d -> {
            for (String selector : selectors) {
                if (ExpectedConditions.elementToBeClickable(getBy(selector)).apply(d) != null) {
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, session, selectors);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SeleniumEvent other = (SeleniumEvent) obj;
        return Objects.equals(name, other.name) && Objects.equals(session, other.session)
                && Objects.equals(selectors, other.selectors);
    }

    @Override
    public String toString() {
        return getName();
    }
}
