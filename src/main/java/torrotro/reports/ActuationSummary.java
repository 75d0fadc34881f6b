/*
 * Holds the outcome of acting on one event. The ExecutionResult is fixed at construction, while
 * remarks and artifacts such as screenshots can be added afterwards. The factories separate ok,
 * meaning an action was done, from success, meaning a check passed. fail and error build FAIL and
 * ERROR results with a message.
 */
package torrotro.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of acting on one event, with remarks and artifacts.
 */
public class ActuationSummary implements ExecutionSummary {
    private final ExecutionResult result;
    private String remarks;
    private final List<LoggerArtifact> artifacts = new ArrayList<>();

    public ActuationSummary(ExecutionResult result) {
        this.result = result;
    }

    /**
     * The action was done.
     */
    public static ActuationSummary ok() {
        // Builds a new OK result on every call, whereas success reuses the shared
        // ExecutionResult.SUCCESS instance; ExecutionResult has only final fields.
        return new ActuationSummary(new ExecutionResult(ExecutionResult.RESULT.OK, null, null));
    }

    /**
     * The check passed.
     */
    public static ActuationSummary success() {
        return new ActuationSummary(ExecutionResult.SUCCESS);
    }

    public static ActuationSummary fail(String message) {
        return new ActuationSummary(ExecutionResult.fail(message));
    }

    public static ActuationSummary fail(String expected, String actual) {
        // For example, fail("Home", "Login") gives the message Expected "Home" but found "Login".
        return fail(String.format("Expected \"%s\" but found \"%s\"", expected, actual));
    }

    public static ActuationSummary error(Exception exception) {
        return new ActuationSummary(ExecutionResult.error(exception));
    }

    public static ActuationSummary error(Exception exception, String message) {
        return new ActuationSummary(ExecutionResult.error(exception, message));
    }

    @Override
    public ExecutionResult getResult() {
        return result;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void add(LoggerArtifact artifact) {
        artifacts.add(artifact);
    }

    public List<LoggerArtifact> getArtifacts() {
        // Returns the live list, so adding to it has the same effect as add.
        return artifacts;
    }
}
