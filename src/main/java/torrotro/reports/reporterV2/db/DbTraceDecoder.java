/*
 * Rebuilds an in-memory trace from stored event selection rows: each row's bEvent text is parsed
 * as JSON, decoded into a BEvent against the given JavaScript scope, and collected in row order
 * into a Trace.
 */
package torrotro.reports.reporterV2.db;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.bprogram.Trace;
import torrotro.runsourceio.JsonTraceCodecUtils;

public class DbTraceDecoder {

    /**
     * Converts database related format to in memory format
     */
    public static Trace convertToTrace(List<EventSelectionEntry> runEvents, Scriptable scope) throws TorrotroException {
        List<BEvent> events = new ArrayList<>();
        for (EventSelectionEntry event : runEvents) {
            try {
                // A malformed bEvent string makes JSONObject throw its unchecked JSONException,
                // which passes through here unwrapped.
                JSONObject jsonEvt = new JSONObject(event.getbEvent());
                BEvent bEvent = JsonTraceCodecUtils.jsonToEvent(jsonEvt, scope);
                events.add(bEvent);
            } catch (IOException | ClassNotFoundException e) {
                // The first event that fails to decode aborts the whole conversion, and only the
                // cause's message is kept.
                throw new TorrotroException("Event conversion failed: " + e.getMessage());
            }
        }
        return new Trace(events);
    }
}
