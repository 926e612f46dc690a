/*
 * Holds one wallet row keyed by user id. WalletDao writes it, and ApiDatabase stores it in the
 * wallet table.
 */
package app.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The user's wallet row as get_wallet_balance.php last sent it. The table holds only the newest
 * row.
 */
@Entity(tableName = "wallet")
public class WalletEntity {
    /**
     * Because userId is the key, WalletDao's REPLACE insert overwrites any earlier row for the
     * same user instead of adding one.
     */
    @PrimaryKey
    public int userId;
    public String username;
    public int amountWon;
    public int balance;
    public int bonus;
    public int kill;
    public int paid;
    public int totalPlayed;
    public int transaction;
    public int withdrawableAmount;
    public int refererId;

    /**
     * There is no no-argument constructor, so Room builds rows through this one. Each parameter
     * name must match a field name.
     */
    public WalletEntity(int userId, String username, int amountWon, int balance, int bonus, int kill, int paid,
                        int totalPlayed, int transaction, int withdrawableAmount, int refererId) {
        this.userId = userId;
        this.username = username;
        this.amountWon = amountWon;
        this.balance = balance;
        this.bonus = bonus;
        this.kill = kill;
        this.paid = paid;
        this.totalPlayed = totalPlayed;
        this.transaction = transaction;
        this.withdrawableAmount = withdrawableAmount;
        this.refererId = refererId;
    }
}
