/*
 * Declares an empty public class with no fields or methods.
 */
package com.teltelio.settings.configs;

public class SubwayConfig {
}
