/*
 * Room DAO for the payment table: clear it, add a row, and observe the first row as LiveData that
 * updates when the table changes.
 */
package data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface PaymentRepository {
    @Query("DELETE FROM payment")
    void deleteAll();

    @Insert
    void insert(PaymentEntity payment);

    @Query("SELECT * FROM payment LIMIT 1")
    LiveData<PaymentEntity> getApi();
}
