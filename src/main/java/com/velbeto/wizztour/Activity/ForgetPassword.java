package com.velbeto.wizztour.Activity;

/**
 * The forgot-password screen: nothing in the app says more of it, so it shows its label.
 */
public class ForgetPassword extends MessageScreen {
}
