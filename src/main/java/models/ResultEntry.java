/*
 * Immutable result record. ResultAdapter shows the name, kills and winnings; userId, status and
 * winner go unused there.
 */
package models;

public class ResultEntry {
    public final int userId;
    public final String playerName;
    public final int wonAmount;
    public final int totalKill;
    public final String status;
    public final int winner;

    public ResultEntry(int userId, String playerName, int wonAmount, int totalKill, String status, int winner) {
        this.userId = userId;
        this.playerName = playerName;
        this.wonAmount = wonAmount;
        this.totalKill = totalKill;
        this.status = status;
        this.winner = winner;
    }
}
