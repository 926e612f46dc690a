package app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface WalletDao {
    @Query("DELETE FROM wallet")
    void deleteAll();

    // Two screens may store the same user's row at once, so the later write wins.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WalletEntity wallet);

    @Query("SELECT * FROM wallet LIMIT 1")
    LiveData<WalletEntity> getApi();
}
