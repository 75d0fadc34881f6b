/*
 * Writes an attribute on every element matched by the selectors, using injected JavaScript in one
 * browser session. execute first waits for the first match to become clickable, then resolves the
 * full list of matches and runs setAttribute on each, logging every write. equals and hashCode add
 * the attribute name to the inherited comparison.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class PutPropertyInDom extends SeleniumEvent {

    private static final long serialVersionUID = 3976187230031549554L;

    /**
     * Attribute name handed to setAttribute; it also takes part in equals and hashCode.
     */
    private String property;

    @SuppressWarnings("unused")
    private PutPropertyInDom() {
        super("");
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public PutPropertyInDom(String session, List<String> selectors, String property) {
        super("PutPropertyInDom [session=" + session + " selectors=" + StringUtils.listToString(selectors)
                + " property=" + property + "]");
        this.session = session;
        this.property = property;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        ExpectedCondition<WebElement> cond = ExpectedConditions.elementToBeClickable(getElement(driver, selectors));
        // The wait is fixed at 15 seconds and only checks the first matched element. The loop
        // below then acts on every match.
        new WebDriverWait(driver, Duration.ofSeconds(15)).until(cond);

        List<WebElement> elements = getElements(driver, selectors);
        for (WebElement e : elements) {
            String cmd = "arguments[0].setAttribute(arguments[1], arguments[2])";
            Main.log.info(String.format("Setting property %s.%s in DOM to %s.", e, property, e.getAttribute(property)));
            // The script receives the element, the attribute name and the value getAttribute
            // returns at this moment, as arguments[0] to arguments[2]. The log line above reads
            // that same value.
            driver.executeScript(cmd, e, property, e.getAttribute(property));
        }

        return ActuationSummary.ok();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Example: with property null, Objects.hashCode gives 0, so hash is 97 * 7 = 679 before it
        // is multiplied by the inherited hash.
        hash = 97 * hash + Objects.hashCode(this.property);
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
        final PutPropertyInDom other = (PutPropertyInDom) obj;
        return Objects.equals(this.property, other.property) && super.equals(obj);
    }
}
