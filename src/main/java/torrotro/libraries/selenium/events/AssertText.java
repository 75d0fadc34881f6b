/*
 * Asserts that an element's value or text satisfies a TextAssertion. At execute time it looks up
 * the session's driver, locates the element, and resolves the expected template through the
 * current RuntimeValuesManager. It then checks the element's value attribute, or its visible text
 * when that attribute is null. A null resolved expectation produces an error summary rather than a
 * failure, and a mismatch reports both the expected and the actual value.
 */
package torrotro.libraries.selenium.events;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.assertions.TextAssertion;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.CollectionHelper;
import torrotro.util.StringUtils;

/**
 * Checks if text in element satisfies assertion.
 * 
 */
public class AssertText extends SeleniumEvent {
    private static final long serialVersionUID = -58649815723413825L;

    /**
     * Built from the constructor varargs with CollectionHelper.toSet; also shown in the event
     * name.
     */
    Set<TextAssertion.Modifier> modifiers;
    /**
     * Kept unresolved so runtime values are evaluated when the event runs, not when it is created.
     * Equality therefore compares templates, not resolved values.
     */
    String expectedValueTemplate;

    private AssertText() {
        super("");
    }

  public AssertText(String session, List<String> selectors, String expectedValue,
                    TextAssertion.Modifier... someModifiers) {
        super("AssertText [session=" + session + " selectors=" + StringUtils.listToString(selectors) + ", value="
                + expectedValue + " modifiers=" + CollectionHelper.toSet(TextAssertion.Modifier.class, someModifiers)
                + "]");
        this.session = session;
        this.selectors = selectors;
        this.expectedValueTemplate = expectedValue;
        this.modifiers = CollectionHelper.toSet(TextAssertion.Modifier.class, someModifiers);
    }

    public String getExpectedValueTemplate() {
        return expectedValueTemplate;
    }

    public void setExpectedValueTemplate(String expectedValueTemplate) {
        this.expectedValueTemplate = expectedValueTemplate;
    }

    public Set<TextAssertion.Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(Set<TextAssertion.Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // Resolution happens after the element lookup, so a missing element is reported before any
        // template problem.
        String expectedValue = RuntimeValuesManager.getCurrent().evaluateRtvToString(expectedValueTemplate);
        // The two messages distinguish a template that resolved to null from a template that was
        // null to begin with.
        if (expectedValue == null) {
            if (expectedValueTemplate != null) {
                return ActuationSummary.error(new Exception(
                        String.format("Expected value \"%s\" evaluated to null", expectedValueTemplate)));
            } else {
              return ActuationSummary.error(new Exception("Expected test assertion value cannot be null"));
            }
        }
        TextAssertion te = new TextAssertion(expectedValue, modifiers);
        String valueAttr = element.getAttribute("value");
        // Form inputs hold entered text in the value attribute. Elements without that attribute
        // fall back to their visible text, for example a div containing "Hello" yields "Hello".
        String actualValue = valueAttr == null ? element.getText() : valueAttr;
        if (te.check(actualValue)) {
          return ActuationSummary.success();
        } else {
            return ActuationSummary.fail(expectedValue, actualValue);
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // For example, with the template hash h this gives 33 + h, which is then multiplied by the
        // superclass hash.
        hash = 11 * hash + Objects.hashCode(this.expectedValueTemplate);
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
        final AssertText other = (AssertText) obj;
        if (!Objects.equals(this.expectedValueTemplate, other.expectedValueTemplate)) {
            return false;
        }
        // Besides the template, equality requires identical modifier sets and equal superclass
        // state.
        return Objects.equals(this.modifiers, other.modifiers) && super.equals(obj);
    }
}
