/*
 * Checks two rules that need no Android screen: a channel's id and stream URL come from the digits
 * after the uuid's last dash, and durations are written as hours and minutes.
 */
package org.norvirix.playtv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.norvirix.playtv.utils.Utils;

/** The rules under the features that need no screen. */
public class RulesTest {

    @Test
    public void idIsTheNumberAfterTheUuidsLastDashAndEndsTheStreamUrl() {
        Chaine chaine = new Chaine("Info");
        chaine.setUuid("uuid-webtv-201");

        assertEquals(Integer.valueOf(201), chaine.getId());
        assertEquals("rtsp://mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=201", chaine.getUrl());
    }

    @Test
    public void durationsAreShownInHoursAndMinutesWithoutTheLeftoverSeconds() {
        assertEquals("1h30min", Utils.convertSeconds(5400));
        assertEquals("45min", Utils.convertSeconds(2700));
        // 7259 s is 2 h, 0 min and 59 s, so the leftover seconds are expected to be dropped rather
        // than rounded up.
        assertEquals("2h0min", Utils.convertSeconds(7259));
    }
}
