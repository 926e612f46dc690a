/*
 * Builds one of the user's matches from a JSON object.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's own matches as get_my_matches.php sends it.
 */
public class Match {
    public String title;
    public String gameType;
    public String schedule;

    public static Match fromJson(JSONObject obj) throws JSONException {
        Match match = new Match();
        // A missing title throws JSONException; game type falls back to "".
        match.title = obj.getString("title");
        match.gameType = obj.optString("gametype");
        // Joins date and time with a space, so when both are missing the schedule is a single
        // space.
        match.schedule = obj.optString("date") + " " + obj.optString("time");
        return match;
    }
}
