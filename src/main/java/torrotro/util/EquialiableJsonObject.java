package torrotro.util;

import org.json.JSONObject;

/**
 * A JSON object that equals another of the same content.
 */
public class EquialiableJsonObject extends JSONObject {

    public EquialiableJsonObject(JSONObject source) {
        super(source.toString());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JSONObject && similar(obj);
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }
}
