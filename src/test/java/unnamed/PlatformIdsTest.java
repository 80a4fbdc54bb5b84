/*
 * Pins PlatformIds' rules: a ten-digit id is accepted and a nine-digit one refused, and qm_ ids
 * are refused with a leading zero or with path text. Pairs are compared by platform, HLS is used
 * only for qm_ ids, and platformOf throws on unrecognised input.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PlatformIdsTest {
    @Test
    public void idsAreDigitsOrQmNumbersAndPairsMustShareAPlatform() {
        assertTrue(PlatformIds.isValidId("1234567890"));
        assertTrue(PlatformIds.isValidId("qm_42"));
        assertFalse(PlatformIds.isValidId("123456789"));
        assertFalse(PlatformIds.isValidId("qm_042"));
        assertFalse(PlatformIds.isValidId("../1234567890"));
        assertTrue(PlatformIds.isSameSource("1234567890", "9876543210"));
        assertFalse(PlatformIds.isSameSource("1234567890", "qm_7"));
        assertTrue(PlatformIds.usesHls("qm_7"));
        assertFalse(PlatformIds.usesHls("1234567890"));
        // platformOf throws for an id that no rule matches instead of returning a default
        // platform.
        try {
            PlatformIds.platformOf("x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
