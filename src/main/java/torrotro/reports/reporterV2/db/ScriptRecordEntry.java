/*
 * Holds one row of the scripts table, with the script's raw output bytes, and renders it as JSON.
 */
package torrotro.reports.reporterV2.db;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A script that was run in a suite or a run.
 */
public class ScriptRecordEntry implements DbEntry {
    private final int id;
    private final String headline;
    private final String script;
    private final byte[] output;
    private final int exitCode;
    private final String result;

    public ScriptRecordEntry(int id, String headline, String script, byte[] output, int exitCode, String result) {
        this.id = id;
        this.headline = headline;
        this.script = script;
        this.output = output;
        this.exitCode = exitCode;
        this.result = result;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public JSONObject toJson() {
        // The output is kept as bytes and decoded as UTF-8 only here. A null headline or result
        // leaves its key out, because org.json drops null values.
        return new JSONObject().put("id", id).put("headline", headline).put("script", script)
                .put("output", new String(output, StandardCharsets.UTF_8)).put("exitCode", exitCode)
                .put("result", result);
    }
}
