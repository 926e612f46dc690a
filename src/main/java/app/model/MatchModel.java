/*
 * Builds a match from one JSON object, field by field.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One match as get_matches.php and get_results.php send it.
 */
public class MatchModel {
    public int matchNo;
    public String title;
    public String gameType;
    public String map;
    public String version;
    public String entryType;
    public int entryFee;
    public int perKill;
    public int winPrize;
    public String roomId;
    public String date;
    public String time;

    public static MatchModel fromJson(JSONObject obj) throws JSONException {
        MatchModel match = new MatchModel();
        // matchno and title are read with getInt and getString, which throw JSONException when
        // absent, so the whole parse fails. The rest use opt methods, so a missing "map" gives ""
        // and a missing "entryfee" gives 0.
        match.matchNo = obj.getInt("matchno");
        match.title = obj.getString("title");
        match.gameType = obj.optString("gametype");
        match.map = obj.optString("map");
        match.version = obj.optString("version");
        match.entryType = obj.optString("entrytype");
        match.entryFee = obj.optInt("entryfee");
        match.perKill = obj.optInt("perkill");
        match.winPrize = obj.optInt("winprize");
        match.roomId = obj.optString("roomid");
        match.date = obj.optString("date");
        match.time = obj.optString("time");
        return match;
    }
}
