package com.teltelio.android.tools;

/**
 * Marker interface shared by the map classes.
 */
public interface TeltelioDefs {
}
