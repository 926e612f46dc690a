package app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The support link get_support.php sends. Room needs one entity for SupportDatabase.
 */
@Entity(tableName = "support")
public class SupportEntity {
    @PrimaryKey
    @NonNull
    public String supportNumber = "";
}
