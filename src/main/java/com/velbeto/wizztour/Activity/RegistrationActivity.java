package com.velbeto.wizztour.Activity;

/**
 * The registration screen: nothing in the app says more of it, so it shows its label.
 */
public class RegistrationActivity extends MessageScreen {
}
