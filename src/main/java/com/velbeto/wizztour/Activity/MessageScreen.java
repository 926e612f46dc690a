package com.velbeto.wizztour.Activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velbeto.wizztour.R;

/**
 * A screen that shows one text: its label from the manifest, unless a subclass hands another.
 */
public class MessageScreen extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_text)).setText(message());
    }

    public CharSequence message() {
        return getTitle();
    }
}
