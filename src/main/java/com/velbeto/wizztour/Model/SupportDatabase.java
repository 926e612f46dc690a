/*
 * Room database file support_database holding the support table, built once on first request.
 */
package com.velbeto.wizztour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.SupportDao;
import app.data.SupportEntity;

@Database(entities = {SupportEntity.class}, version = 1, exportSchema = false)
public abstract class SupportDatabase extends RoomDatabase {
    private static SupportDatabase instance;

    public abstract SupportDao supportDao();

    // synchronized guards the null check, so concurrent first calls share one instance. The
    // application context avoids holding an activity.
    public static synchronized SupportDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), SupportDatabase.class, "support_database").build();
        }
        return instance;
    }
}
