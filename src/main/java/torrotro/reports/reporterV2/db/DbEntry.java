package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

/**
 * Stored record: a numeric id plus its JSON form.
 */
public interface DbEntry {

    /**
     * Json representation of this entry.
     */
    JSONObject toJson();

    int getId();
}
