/*
 * Stores suite runs, test runs, selected events, their artifacts and scripts as rows of five
 * tables in one SQLite database, and reads a run back with its events and scripts. The constructor
 * opens the connection and creates the tables. Every writer then goes through insert, which binds
 * the values and returns the generated id. The caller passes that id on to later rows: the suite
 * run id to addRun and addScript, and the run id to addEventSelection and completeRun. One
 * connection is shared by every call and stays open until close.
 */
package torrotro.reports.reporterV2.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;

/**
 * The store in one SQLite file under the project's reports folder.
 */
public class SqliteStorageDriver implements StorageDriver {
    /**
     * This is the database file inside the reports folder, so opening the same folder again opens
     * the same file.
     */
    public static final String DB_FILE_NAME = "runs.db";

    /**
     * Tables link only through id columns (runs.suite_run_id, event_selections.run_id,
     * artifacts.event_selection_id, scripts.suite_run_id and run_id), with no declared foreign
     * keys. IF NOT EXISTS keeps the rows of an existing file.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS suite_runs (id INTEGER PRIMARY KEY AUTOINCREMENT, project TEXT,"
                + " start_time TEXT, run_source TEXT)",
        "CREATE TABLE IF NOT EXISTS runs (id INTEGER PRIMARY KEY AUTOINCREMENT, suite_run_id INTEGER,"
                + " start_time TEXT, duration_ms INTEGER, result TEXT, description TEXT)",
        "CREATE TABLE IF NOT EXISTS event_selections (id INTEGER PRIMARY KEY AUTOINCREMENT, run_id INTEGER,"
                + " event TEXT, result TEXT, description TEXT, remarks TEXT)",
        "CREATE TABLE IF NOT EXISTS artifacts (id INTEGER PRIMARY KEY AUTOINCREMENT, event_selection_id INTEGER,"
                + " title TEXT, mime_type TEXT, data BLOB)",
        "CREATE TABLE IF NOT EXISTS scripts (id INTEGER PRIMARY KEY AUTOINCREMENT, suite_run_id INTEGER,"
                + " run_id INTEGER, headline TEXT, script TEXT, output BLOB, exit_code INTEGER, result TEXT)"
    };

    private final Connection connection;

    public SqliteStorageDriver(RunOptions options) throws TorrotroException {
        Path folder = options.getLocation(RunOptions.ProjectLocation.Reports);
        try {
            // The folder is created first so that opening the connection can create the database
            // file inside it.
            Files.createDirectories(folder);
            connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve(DB_FILE_NAME));
            try (Statement statement = connection.createStatement()) {
                // These statements run on every construction and change nothing for a table that
                // already exists.
                for (String sql : SCHEMA) {
                    statement.execute(sql);
                }
            }
        } catch (IOException | SQLException e) {
            throw new TorrotroException("Cannot open the run store in " + folder + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs an insert with the values as parameters and returns the new row's id.
     */
    private int insert(String sql, Object... values) throws TorrotroException {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // JDBC parameters are 1-based, so values[0] binds to the first question mark.
            for (int i = 0; i < values.length; i++) {
                // A null is bound explicitly as SQL NULL. For example, addScript with a null runId
                // stores NULL in run_id.
                if (values[i] == null) {
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    statement.setObject(i + 1, values[i]);
                }
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // The AUTOINCREMENT key of the new row comes back here as the id. The method
                // returns -1 only when the driver reports no generated key.
                return keys.next() ? keys.getInt(1) : -1;
            }
        } catch (SQLException e) {
            throw new TorrotroException("Cannot store in the run store: " + e.getMessage(), e);
        }
    }

    @Override
    public int addSuiteRun(String project, LocalDateTime start, String runSource) throws TorrotroException {
        // The start is stored as LocalDateTime's ISO text, the form getRun parses back.
        return insert("INSERT INTO suite_runs (project, start_time, run_source) VALUES (?, ?, ?)",
                project, start.toString(), runSource);
    }

    @Override
    public int addRun(int suiteRunId, LocalDateTime start) throws TorrotroException {
        // Only the suite link and the start are set; duration_ms, result and description stay NULL
        // until completeRun.
        return insert("INSERT INTO runs (suite_run_id, start_time) VALUES (?, ?)", suiteRunId, start.toString());
    }

    @Override
    public void completeRun(int runId, Duration duration, ExecutionResult result) throws TorrotroException {
        // An id that matches no row updates nothing and raises no error.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE runs SET duration_ms = ?, result = ?, description = ? WHERE id = ?")) {
            statement.setLong(1, duration.toMillis());
            // The result enum is stored by its toString text, such as FAIL.
            statement.setString(2, result.getResult().toString());
            statement.setString(3, result.getMessage());
            statement.setInt(4, runId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new TorrotroException("Cannot store in the run store: " + e.getMessage(), e);
        }
    }

    @Override
    public void addEventSelection(int runId, String eventJson, ActuationSummary summary) throws TorrotroException {
        // With a null summary, the result, description and remarks columns are NULL and no
        // artifact is stored.
        int id = insert("INSERT INTO event_selections (run_id, event, result, description, remarks) VALUES (?, ?, ?, ?, ?)",
                runId, eventJson,
                summary == null ? null : summary.getResult().getResult().toString(),
                summary == null ? null : summary.getResult().getMessage(),
                summary == null ? null : summary.getRemarks());
        // Each artifact row points at the event row through the id just returned. The inserts are
        // separate statements, so a failure partway keeps the event and any artifacts already
        // written.
        if (summary != null) {
            for (LoggerArtifact artifact : summary.getArtifacts()) {
                insert("INSERT INTO artifacts (event_selection_id, title, mime_type, data) VALUES (?, ?, ?, ?)",
                        id, artifact.getTitle(), artifact.getMimeType(), artifact.getData());
            }
        }
    }

    @Override
    public void addScript(int suiteRunId, Integer runId, String headline, String script, byte[] output, int exitCode,
                          ExecutionResult result) throws TorrotroException {
        // A null runId marks a suite script, and insert stores it as NULL.
        insert("INSERT INTO scripts (suite_run_id, run_id, headline, script, output, exit_code, result)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                suiteRunId, runId, headline, script, output, exitCode, result.getResult().toString());
    }

    @Override
    public SingleRunEntry getRun(int runId) throws TorrotroException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT suite_run_id, start_time, duration_ms, result, description FROM runs WHERE id = ?")) {
            statement.setInt(1, runId);
            SingleRunEntry run;
            // The result set is closed before the trace and the scripts are read by their own
            // queries on the same connection.
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // A run not yet completed has a NULL duration_ms, which getLong returns as 0. Its
                // duration is then zero, and its result and description are null.
                run = new SingleRunEntry(runId, rs.getInt(1), LocalDateTime.parse(rs.getString(2)),
                        Duration.ofMillis(rs.getLong(3)), rs.getString(4), rs.getString(5));
            }
            run.setEvents(getRunTrace(runId));
            run.setScriptsRecord(getRunScripts(runId));
            return run;
        } catch (SQLException e) {
            throw new TorrotroException("Cannot read the run store: " + e.getMessage(), e);
        }
    }

    @Override
    public List<EventSelectionEntry> getRunTrace(int runId) throws TorrotroException {
        List<EventSelectionEntry> events = new ArrayList<>();
        // The subquery counts each event's artifacts without reading their data. Ordering by id
        // gives the order in which the events were stored.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT e.id, e.event, e.result, e.description, e.remarks,"
                        + " (SELECT COUNT(*) FROM artifacts a WHERE a.event_selection_id = e.id)"
                        + " FROM event_selections e WHERE e.run_id = ? ORDER BY e.id")) {
            statement.setInt(1, runId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    events.add(new EventSelectionEntry(rs.getInt(1), runId, rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getInt(6)));
                }
            }
        } catch (SQLException e) {
            throw new TorrotroException("Cannot read the run store: " + e.getMessage(), e);
        }
        return events;
    }

    /**
     * Scripts are matched on run_id only, so suite scripts, stored with a NULL run_id, are not in
     * this list. Any SQLException is left to getRun, which wraps it.
     */
    private List<ScriptRecordEntry> getRunScripts(int runId) throws SQLException {
        List<ScriptRecordEntry> scripts = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, headline, script, output, exit_code, result FROM scripts WHERE run_id = ? ORDER BY id")) {
            statement.setInt(1, runId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    scripts.add(new ScriptRecordEntry(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.getBytes(4), rs.getInt(5), rs.getString(6)));
                }
            }
        }
        return scripts;
    }

    @Override
    public void close() {
        try {
            // close declares no exception, so a failed close is swallowed here.
            connection.close();
        } catch (SQLException e) {
            // Nothing is left to write.
        }
    }
}
