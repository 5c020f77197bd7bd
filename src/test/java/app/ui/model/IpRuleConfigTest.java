/*
 * Checks how IpRuleConfig.parse reads JSON text. The value of ipSetMode decides which of the two
 * IP lists is filled. A successful parse also keeps the domain lists and the raw text, and a
 * failed parse returns false.
 */
package app.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpRuleConfigTest {

    /**
     * Shared tail that closes each JSON object with the domain lists and the app list mode, so the
     * cases differ only in their IP-set keys.
     */
    private static final String DOMAINS = "\"whiteDomainlist\":[\"com.a\"],\"blackDomainlist\":[],\"appListMode\":1}";

    @Test
    public void modeDecidesWhichIpSetsAreRead() {
        IpRuleConfig config = new IpRuleConfig();
        String json = "{\"ipSetMode\":1,\"whiteIpSet\":[\"10.0.0.0/8\"],\"blackIpSet\":[\"1.1.1.1/32\"]," + DOMAINS;
        assertTrue(config.parse(json));
        assertEquals(Collections.singletonList("10.0.0.0/8"), config.whiteIpSet);
        // With ipSetMode 1, blackIpSet is present in the JSON but not read, so the list stays
        // empty.
        assertTrue(config.blackIpSet.isEmpty());
        assertEquals(Arrays.asList("com.a"), config.whiteDomainList);
        assertEquals(json, config.rawJson);

        // The same config object is reused here: mode -1 reads only blackIpSet, and the whiteIpSet
        // from the earlier parse is cleared rather than carried over.
        assertTrue(config.parse("{\"ipSetMode\":-1,\"blackIpSet\":[\"1.1.1.1/32\"]," + DOMAINS));
        assertTrue(config.whiteIpSet.isEmpty());
        assertEquals(Collections.singletonList("1.1.1.1/32"), config.blackIpSet);
    }

    @Test
    public void missingKeyFailsAndKeepsTheLastGoodJson() {
        IpRuleConfig config = new IpRuleConfig();
        // Mode 0 with blackIpSet absent fails, and rawJson stays null because nothing has parsed
        // on this object yet.
        assertFalse(config.parse("{\"ipSetMode\":0,\"whiteIpSet\":[]," + DOMAINS));
        assertNull(config.rawJson);
        // A top-level array instead of an object also returns false.
        assertFalse(config.parse("[1,2]"));
    }
}
