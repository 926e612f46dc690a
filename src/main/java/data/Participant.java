/*
 * Immutable participant record. ParticipantAdapter shows only playerName and status of its five
 * fields.
 */
package data;

public class Participant {
    public final String playerName;
    public final int userId;
    public final String status;
    public final int wonAmount;
    public final int kills;

    public Participant(String playerName, int userId, String status, int wonAmount, int kills) {
        this.playerName = playerName;
        this.userId = userId;
        this.status = status;
        this.wonAmount = wonAmount;
        this.kills = kills;
    }
}
