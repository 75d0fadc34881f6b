/*
 * An immutable step title and text, which the .xls book writes as its Step Name and Step
 * Description columns.
 */
package torrotro.testbooks;

/**
 * A step of a test scenario.
 */
public class StepElement {
    private final String title;
    private final String text;

    public StepElement(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
