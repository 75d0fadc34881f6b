/*
 * Holds one test run's database record: its ids, start time, duration, result and description,
 * plus lists of script records and selected events that are attached later through setters. The
 * three constructors cover a full database row, a finished run timed from two instants, and a run
 * that has only started. toJson writes just the summary fields and leaves out both lists.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;
import torrotro.reports.goNoGo.GoNoGoKeys;
import torrotro.util.DateTimeUtils;

public class SingleRunEntry implements DbEntry {
    private int id;

    private int suiteRunId;
    private LocalDateTime startTime;
    private Duration duration;
    private ExecutionResult.RESULT result;
    private String descriptionResult;
    private List<ScriptRecordEntry> scriptsRecord;
    private List<EventSelectionEntry> events;


    public SingleRunEntry(int id, int suiteRunId, LocalDateTime startTime, Duration duration, String result, String descriptionResult) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.startTime = startTime;
        this.duration = duration;
        // A null result string, such as an empty database column, becomes TERMINATED instead of
        // being passed to getEnum.
        this.result = result != null ? ExecutionResult.RESULT.getEnum(result) : ExecutionResult.RESULT.TERMINATED;
        this.descriptionResult = descriptionResult;
    }

    /**
     * The start time and the elapsed time between the instants are kept. id and suiteRunId stay 0.
     */
    public SingleRunEntry(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult.RESULT result, String descriptionResult) {
        this.startTime = startTime;
        // Duration.between gives PT2M30S for a start of 10:00 and an end of 10:02:30, and a
        // negative duration if endTime comes before startTime.
        this.duration = calcDuration(startTime, endTime);
        this.result = result;
        this.descriptionResult = descriptionResult;
    }

    /**
     * Only startTime is set here, so duration, result and description stay null and both ids stay
     * 0 until the setters fill them.
     */
    public SingleRunEntry(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(int suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    public void setResult(ExecutionResult.RESULT result) {
        this.result = result;
    }

    @Nullable
    public String getDescriptionResult() {
        return descriptionResult;
    }

    /**
     * Counts the attached events, or returns 0 while no list has been set.
     */
    public int eventCount() {
        return this.events != null ? this.events.size() : 0;
    }


    private Duration calcDuration(LocalDateTime startTime, LocalDateTime endTime) {
        return Duration.between(startTime, endTime);
    }

    @Override
    public JSONObject toJson() {
        // Both ids are written as they are, so an entry that is not yet stored shows 0 for each.
        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("startTime", GoNoGoKeys.df.format(startTime))
                .put("duration", DateTimeUtils.format(getDuration()));
        // The result key is left out rather than written as null; result is null after the
        // start-time-only constructor.
        if (getResult() != null)
            obj.put("result", getResult().toString());
        return obj;
    }

    public List<EventSelectionEntry> getEvents() {
        // Collections.emptyList() is immutable, so adding to the returned list fails until
        // setEvents has supplied a list.
        return this.events != null ? this.events : Collections.emptyList();
    }

    public void setEvents(List<EventSelectionEntry> events) {
        this.events = events;
    }

    public List<ScriptRecordEntry> getScriptsRecord() {
        return this.scriptsRecord != null ? scriptsRecord : Collections.emptyList();
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }
}
