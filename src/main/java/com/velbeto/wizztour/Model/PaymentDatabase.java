/*
 * Room database file payment_database holding the payment table, built once on first request.
 */
package com.velbeto.wizztour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import data.PaymentEntity;
import data.PaymentRepository;

@Database(entities = {PaymentEntity.class}, version = 1, exportSchema = false)
public abstract class PaymentDatabase extends RoomDatabase {
    private static PaymentDatabase instance;

    // The DAO for the payment table is named paymentRepository.
    public abstract PaymentRepository paymentRepository();

    // synchronized keeps two callers from building two instances. Using the application context
    // ties the database to the process rather than a screen.
    public static synchronized PaymentDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), PaymentDatabase.class, "payment_database").build();
        }
        return instance;
    }
}
