package com.velbeto.wizztour.Activity;

/**
 * The refer-and-earn screen: the name it is handed.
 */
public class ReferandEarn extends MessageScreen {

    @Override
    public CharSequence message() {
        return getIntent().getStringExtra("name");
    }
}
