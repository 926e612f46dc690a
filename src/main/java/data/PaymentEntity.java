/*
 * Payment row of three numbers and three text fields, stored in PaymentDatabase's payment table.
 */
package data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The payment numbers and notes the server last sent for AddMoneyPage.
 */
@Entity(tableName = "payment")
public class PaymentEntity {
    /**
     * The constructor leaves id at 0, which Room treats as unset and replaces with a new id on
     * insert. Each insert therefore adds a row.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String bkashNumber;
    public String nagadNumber;
    public String rocketNumber;
    public String addMoney;
    public String roomId;
    public String matchJoin;

    public PaymentEntity(String bkashNumber, String nagadNumber, String rocketNumber, String addMoney, String roomId, String matchJoin) {
        this.bkashNumber = bkashNumber;
        this.nagadNumber = nagadNumber;
        this.rocketNumber = rocketNumber;
        this.addMoney = addMoney;
        this.roomId = roomId;
        this.matchJoin = matchJoin;
    }
}
