package com.velbeto.wizztour.Activity;

/**
 * The withdraw screen: nothing in the app says more of it, so it shows its label.
 */
public class MyWithdraw extends MessageScreen {
}
