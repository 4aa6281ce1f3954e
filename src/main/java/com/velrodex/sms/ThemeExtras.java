package com.velrodex.sms;

/**
 * Extra theme object an AlertFactory may supply (DefaultDialogTheme supplies none).
 */
public class ThemeExtras {
}
