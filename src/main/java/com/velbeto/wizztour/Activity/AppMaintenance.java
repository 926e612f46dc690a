package com.velbeto.wizztour.Activity;

/**
 * Shown while the server is in maintenance: the server's message.
 */
public class AppMaintenance extends MessageScreen {

    @Override
    public CharSequence message() {
        return getIntent().getStringExtra("Message");
    }
}
