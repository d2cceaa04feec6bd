/*
 * Formats a duration in seconds as hours and minutes: 5400 gives "1h30min", 150 gives "2min".
 */
package org.norvirix.playtv.utils;

public class Utils {
    public static String convertSeconds(int duration) {
        int hours = duration / 3600;
        int minutes = (duration - hours * 3600) / 60;

        return (hours > 0 ? hours+"h" : "") + minutes + "min";
    }
}
