package com.velbeto.wizztour.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velbeto.wizztour.R;

/**
 * Shown when the server has another app version: the version, its changes and date, and a
 * button that opens the download link.
 */
public class DownloadNewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_new);
        Intent extras = getIntent();
        ((TextView) findViewById(R.id.download_text)).setText("Version " + extras.getStringExtra("version") + "\n"
                + extras.getStringExtra("changelogs") + "\n" + extras.getStringExtra("date"));
        findViewById(R.id.download_button).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getStringExtra("link")))));
    }
}
