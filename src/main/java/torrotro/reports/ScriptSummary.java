/*
 * Records one script run: its headline, script text, raw output bytes, exit code and result, all
 * fixed at construction. The result is passed in separately and is not derived from the exit code
 * here. The output array is stored and returned exactly as given.
 */
package torrotro.reports;

/**
 * A script that was run, with its output and exit code.
 */
public class ScriptSummary implements ExecutionSummary {
    private final String headline;
    private final String script;
    private final byte[] scriptOutput;
    private final int exitCode;
    private final ExecutionResult result;

    public ScriptSummary(String headline, String script, byte[] scriptOutput, int exitCode, ExecutionResult result) {
        this.headline = headline;
        this.script = script;
        this.scriptOutput = scriptOutput;
        this.exitCode = exitCode;
        this.result = result;
    }

    public String getHeadline() {
        return headline;
    }

    public String getScript() {
        return script;
    }

    public byte[] getScriptOutput() {
        return scriptOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    @Override
    public ExecutionResult getResult() {
        return result;
    }
}
