/*
 * Room database file api_database holding the wallet table, reached through WalletDao from one
 * lazily built instance.
 */
package com.velbeto.wizztour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.WalletDao;
import app.data.WalletEntity;

@Database(entities = {WalletEntity.class}, version = 1, exportSchema = false)
public abstract class ApiDatabase extends RoomDatabase {
    private static ApiDatabase instance;

    public abstract WalletDao walletDao();

    // synchronized keeps two threads from each building a database. The application context keeps
    // the singleton from holding an activity.
    public static synchronized ApiDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), ApiDatabase.class, "api_database").build();
        }
        return instance;
    }
}
