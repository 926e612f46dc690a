/*
 * Shows the history layout edge to edge and pads its root view by the system bar insets so content
 * is not drawn under the status or navigation bars.
 */
package com.velbeto.wizztour.Activity;

import com.velbeto.wizztour.R;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.core.graphics.Insets;

public class AllHistory extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_all_history);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), AllHistory::applyInsetPadding);
    }
    /**
     * Copies each side of the system bar insets into the view's padding and returns the insets
     * unchanged, so they still reach child views.
     */
    public static WindowInsetsCompat applyInsetPadding(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }
}
