/*
 * Holds allergy readings for a set of titled columns, a current column index and a per-row trend,
 * and converts them to and from a JSON string. serialize writes four keys (titles, current, values
 * and trend) and the JSON constructor reads the same four back, so both must change together. JSON
 * failures are rethrown as PreferenceSerializationException. A null string or object maps to null
 * in both directions.
 */
package com.zallalin.meteoallergie.data;

import com.zallalin.meteoallergie.Allergies;
import com.zallalin.meteoallergie.PreferenceSerializationException;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergyData implements Serializable {
    public static final double MISSING = -1.0d;

    public static final int TREND_DECR = -1;
    public static final int TREND_STABLE = 0;
    public static final int TREND_INCR = 1;

    public String[] titles;
    public int current;
    public float[][] values; // 13 rows, one column per title
    public int[] trend;

    public AllergyData(String[] titles, int current) {
        this.titles = titles;
        this.current = current;
        // Rows come from Allergies.COUNT_ALLERGY and columns from the number of titles; trend gets
        // one entry per row, each starting at 0, which equals TREND_STABLE.
        values = new float[Allergies.COUNT_ALLERGY][titles.length];
        trend = new int[Allergies.COUNT_ALLERGY];
    }

    public AllergyData(JSONObject json) throws JSONException {
        titles = toStringArray(json.getJSONArray("titles"));
        current = json.getInt("current");
        // Dimensions are taken from the JSON as stored and are not checked against
        // Allergies.COUNT_ALLERGY or the titles, so rows may differ in length.
        values = toFloatArrayArray(json.getJSONArray("values"));
        trend = toIntArray(json.getJSONArray("trend"));
    }

    public static AllergyData deserialize(String string) {
        try {
            return string != null ? new AllergyData(new JSONObject(string)) : null;
        } catch (JSONException e) {
            // Malformed text and missing keys both end here, because getJSONArray and getInt throw
            // JSONException.
            throw new PreferenceSerializationException(e);
        }
    }

    public static String serialize(AllergyData allergyData) {
            return allergyData != null ? allergyData.serialize() : null;
    }

    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("titles", toJsonArray(titles));
            json.put("current", current);
            json.put("values", toJsonArray(values));
            json.put("trend", toJsonArray(trend));
            return json.toString();
        } catch (JSONException e) {
            throw new PreferenceSerializationException(e);
        }
    }

    private static String[] toStringArray(JSONArray json) throws JSONException {
        String[] array = new String[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = json.getString(i);
        }
        return array;
    }

    private static int[] toIntArray(JSONArray json) throws JSONException {
        int[] array = new int[json.length()];
        for (int i = 0; i < array.length; i ++) {
            array[i] = json.getInt(i);
        }
        return array;
    }

    private static float[][] toFloatArrayArray(JSONArray json) throws JSONException {
        float[][] array = new float[json.length()][];
        for (int i = 0; i < array.length; i++) {
            JSONArray arr = json.getJSONArray(i);
            array[i] = new float[arr.length()];
            for (int j = 0; j < array[i].length; j++) {
                // Numbers are read as double and narrowed to float. A float written by serialize,
                // e.g. 0.1f stored as 0.10000000149011612, comes back as the same float.
                array[i][j] = (float)arr.getDouble(j);
            }
        }
        return array;
    }

    private static JSONArray toJsonArray(String[] array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            json.put(array[i]);
        }
        return json;
    }

    private static JSONArray toJsonArray(int[] array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            json.put(array[i]);
        }
        return json;
    }

    private static JSONArray toJsonArray(float[][] array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            JSONArray arr = new JSONArray();
            for (int j = 0; j < array[i].length; j++) {
                // The float widens to double here. JSONArray.put(double) rejects NaN and infinite
                // values with JSONException, which serialize wraps.
                arr.put(array[i][j]);
            }
            json.put(arr);
        }
        return json;
    }
}
