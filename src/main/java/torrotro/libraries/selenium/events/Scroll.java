/*
 * Scrolls the page of one browser session in one of five ways chosen by type: to the top or the
 * bottom by script, by a wheel delta, by a wheel delta from an origin, or to an element. The
 * shorter constructors chain to the full one, defaulting selectors to null and every distance to
 * 0. A selector equal to "viewport" makes the viewport the origin; otherwise the element matched
 * by the selectors is used.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class Scroll extends SeleniumEvent {

    public enum Type {

        TOP, BOTTOM, TO_ELEMENT, BY_AMOUNT, FROM_ORIGIN,
    };

    /**
     * serial version UID
     */
    private static final long serialVersionUID = -1443433658630305432L;

    /**
     * Every field is final and set only in constructors, so an instance's scroll request never
     * changes after construction.
     */
    private final Type type;
    private final int deltaX;
    private final int deltaY;
    /**
     * Offsets are read only by FROM_ORIGIN, where they shift the origin point away from the
     * element or the viewport.
     */
    private final int offsetX;
    private final int offsetY;

    /**
     * Java requires final fields to be assigned in every constructor, which is why this one sets
     * explicit defaults.
     */
    @SuppressWarnings("unused")
    private Scroll() {
        super("");
        this.type = null;
        this.deltaX = 0;
        this.deltaY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public Type getType() {
        return this.type;
    }

    public int getDeltaX() {
        return this.deltaX;
    }

    public int getDeltaY() {
        return this.deltaY;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public Scroll(String session, Type type) {
        this(session, type, null);
    }

    public Scroll(String session, Type type, List<String> selectors) {
        this(session, type, selectors, 0, 0);
    }

    public Scroll(String session, Type type, List<String> selectors, int deltaX, int deltaY) {
        this(session, type, selectors, deltaX, deltaY, 0, 0);
    }

    public Scroll(String session, Type type, List<String> selectors, int deltaX, int deltaY, int offsetX, int offsetY) {
        super(
                "Scroll [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " type=" + type + " x=" + deltaX + " y=" + deltaY + " offsetX=" + offsetX + " offsetY=" + offsetY + "]");

        this.session = session;
        this.selectors = selectors;
        this.type = type;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // The element is looked up only when selectors exist and none of them is "viewport";
        // otherwise it stays null. Example: selectors ["viewport"] give null here and send
        // FROM_ORIGIN down its viewport branch.
        WebElement element = (this.selectors != null && !this.selectors.isEmpty() && !this.selectors.stream().anyMatch(selector -> "viewport".equals(selector)))
                ? this.getElement(driver, this.selectors)
                : null;

        switch (this.type) {
            case TOP:
                driver.executeScript("window.scrollTo(0, 0)");
                break;

            case BOTTOM:
                // document.body.scrollHeight is the full height of the body, so the window ends at
                // its lowest scroll position.
                driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
                break;

            case BY_AMOUNT:
                // The deltas are wheel amounts relative to the current position; a positive deltaY
                // scrolls down.
                new Actions(driver).scrollByAmount(this.deltaX, this.deltaY).perform();
                break;

            case FROM_ORIGIN:
                if (selectors.stream().anyMatch(selector -> "viewport".equals(selector))) {
                    new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(this.offsetX, this.offsetY), this.deltaX, this.deltaY).perform();
                } else {
                    // Offsets here are measured from the element that was resolved above.
                    new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(element, this.offsetX, this.offsetY), this.deltaX, this.deltaY).perform();
                }
                break;

            case TO_ELEMENT:
                // Uses the element resolved above, so this type needs a selector other than
                // "viewport".
                new Actions(driver).scrollToElement(element).perform();
                break;

            default:
                break;
        }

        return ActuationSummary.ok();
    }

}
