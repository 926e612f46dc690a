/*
 * Inflates activity_wallet_landing and wires its two buttons to their screens.
 */
package com.velbeto.wizztour.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velbeto.wizztour.R;

/**
 * The wallet entry: opens AddMoneyPage and AllHistory.
 */
public class WalletLandingView extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_landing);
        // Inside the lambda, "this" is the activity, which serves as the Context for the Intent.
        // Each tap calls startActivity again.
        findViewById(R.id.add_money_button).setOnClickListener(v -> startActivity(new Intent(this, AddMoneyPage.class)));
        findViewById(R.id.history_button).setOnClickListener(v -> startActivity(new Intent(this, AllHistory.class)));
    }
}
