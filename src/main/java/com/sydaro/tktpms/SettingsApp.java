package com.sydaro.tktpms;

/**
 * The app's settings kept by SettingsJsonSerializer. No setting is kept in it yet.
 */
public class SettingsApp {
}
