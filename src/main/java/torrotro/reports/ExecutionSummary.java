package torrotro.reports;

/**
 * Something that was executed, with its result.
 */
public interface ExecutionSummary {
    ExecutionResult getResult();
}
