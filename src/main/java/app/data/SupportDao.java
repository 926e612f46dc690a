/*
 * Declares no queries; SupportDatabase exposes it through supportDao.
 */
package app.data;

import androidx.room.Dao;

@Dao
public interface SupportDao {
}
