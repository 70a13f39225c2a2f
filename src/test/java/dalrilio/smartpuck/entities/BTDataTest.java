/*
 * Feeds BTData one reply string at a time and checks both the text updateWithBytes returns and the
 * type getType reads, joined as text/type by parse. The one BTData keeps state across calls, so
 * the same reply can parse differently: "3 3.8" gives empty text before any good type-3 reply and
 * 70 after "3 3.80".
 */
package dalrilio.smartpuck.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTDataTest {

    private final BTData data = new BTData();

    /** What BTConnector hands its listener: the parsed text and the reply's type. */
    private String parse(String reply) {
        return data.updateWithBytes(reply.getBytes()) + "/" + data.getType(reply.getBytes());
    }

    @Test
    public void parsesEachReplyTypeAndSurvivesBadOnes() {
        // Before a well-formed type-3 reply, short or unreadable ones give empty text; 4.50 maps
        // to 100 and 2.50 to 0.
        assertEquals("/3", parse("3 3.8"));
        assertEquals("/3", parse("3 x.xx"));
        assertEquals("100/3", parse("3 4.50"));
        assertEquals("0/3", parse("3 2.50"));
        assertEquals("70/3", parse("3 3.80"));
        assertEquals("70/3", parse("3 3.8"));
        assertEquals("70/3", parse("3 x.xx"));

        assertEquals("7/4", parse("4 07"));
        assertEquals("12/4", parse("4 12"));
        assertEquals(Integer.valueOf(12), data.currentPressure);
        // A one-digit pressure gives empty text.
        assertEquals("/4", parse("4 1"));

        assertEquals("12/6", parse("6 1 12"));
        assertTrue(data.puck_on);
        assertEquals(Integer.valueOf(12), data.pressureSetting);
        assertEquals("05/6", parse("6 0 05"));
        assertFalse(data.puck_on);
        assertEquals("/6", parse("6 1"));

        assertEquals("reconnected/7", parse("7"));
        assertTrue(data.connected);
        // Any other leading digit echoes the whole reply; a reply that is empty or starts with a
        // non-digit has type -1.
        assertEquals("9ab/9", parse("9ab"));
        assertEquals("/-1", parse("x12"));
        assertEquals("/-1", parse(""));
    }
}
