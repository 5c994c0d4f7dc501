/*
 * Holds the app identifiers and signing key that VivoSign reads as APP_ID and APP_KEY.
 */
package com.vivo;

public  class Config {
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String CP_ID = "YOUR_CP_ID";
    public static final String APP_ID = "YOUR_APP_ID";
}
