/*
 * Holds one row of the event_selections table as the SQLite store reads it back, and renders it as
 * JSON for a report. Every field is set once in the constructor.
 */
package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

/**
 * A selected event of a run, with the result of its actuation.
 */
public class EventSelectionEntry implements DbEntry {
    private final int id;
    private final int runId;
    private final String bEvent;
    private final String result;
    private final String description;
    private final String remarks;
    /**
     * This is the number of artifacts stored for this event. The read query counts them; they are
     * not kept in a column of their own.
     */
    private final int artifactCount;

    public EventSelectionEntry(int id, int runId, String bEvent, String result, String description, String remarks,
                               int artifactCount) {
        this.id = id;
        this.runId = runId;
        this.bEvent = bEvent;
        this.result = result;
        this.description = description;
        this.remarks = remarks;
        this.artifactCount = artifactCount;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * The event's JSON text.
     */
    public String getbEvent() {
        return bEvent;
    }

    /**
     * The actuation's result; null when no actuator acted on the event.
     */
    public String getResult() {
        return result;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getArtifactCount() {
        return artifactCount;
    }

    @Override
    public JSONObject toJson() {
        // The stored event text is parsed back into an object, so it must be JSON object text.
        // org.json drops a key whose value is null, so result, description and remarks are missing
        // when no actuator acted.
        return new JSONObject().put("id", id).put("runId", runId).put("event", new JSONObject(bEvent))
                .put("result", result).put("description", description).put("remarks", remarks)
                .put("artifacts", artifactCount);
    }
}
