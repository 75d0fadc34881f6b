package torrotro.testbooks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A scenario of a test book: its title, tags, steps and, when the model's assertion failed, the
 * violation message. A tag "name:value" goes to the header table "name"; any other tag to the
 * table "Tags".
 */
public class TestBookScenario {
    public static final String TAGS_TABLE = "Tags";

    private String title;
    private String violationMessage;
    private final List<String> tags = new ArrayList<>();
    private final List<StepElement> elements = new ArrayList<>();
    private final Map<String, List<String>> headerTables = new LinkedHashMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getViolationMessage() {
        return violationMessage;
    }

    public void setViolationMessage(String violationMessage) {
        this.violationMessage = violationMessage;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public List<String> getTags() {
        return tags;
    }

    public void addElement(StepElement element) {
        elements.add(element);
    }

    public List<StepElement> getElements() {
        return elements;
    }

    public void generateHeaderTablesFromTags() {
        headerTables.clear();
        for (String tag : tags) {
            int colon = tag.indexOf(':');
            String table = colon > 0 ? tag.substring(0, colon).trim() : TAGS_TABLE;
            String value = colon > 0 ? tag.substring(colon + 1).trim() : tag;
            headerTables.computeIfAbsent(table, t -> new ArrayList<>()).add(value);
        }
    }

    public Map<String, List<String>> getHeaderTables() {
        return headerTables;
    }
}
