/*
 * Holds one public, non-final static game id string that any code may reassign.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId = "148280";
}
