package com.velbeto.wizztour.Activity;

import resources.R;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.o1_2;
import androidx.core.view.z0_2;

import b0.l_2;

public class AllHistory extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_all_history);
        z0_2.P1(findViewById(R.id.main), AllHistory::applyInsetPadding);
    }
    public static o1_2 applyInsetPadding(View v, o1_2 insets) {
        l_2 systemBars = insets.getInsets(o1_2.m_2.i());
        v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
        return insets;
    }
}
