/*
 * Plain JUnit checks of the static URL rules in PortalPolicy: which URLs count as the portal, and
 * which deep links may open as the start page, with LOGIN as the fallback.
 */
package site.galtetec.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalPolicyTest {
    @Test
    public void trustsOnlyHttpsOnThePortalWithoutUserInfoOnTheDefaultPort() {
        // The host is compared without regard to case, and an explicit default port 443 is
        // accepted.
        assertTrue(PortalPolicy.trusted("https://PORTAL.example:443/client/"));
        assertFalse(PortalPolicy.trusted("http://portal.example/client/"));
        assertFalse(PortalPolicy.trusted("https://portal.example.evil/client/"));
        // User info before the host makes the URL untrusted even when the host matches.
        assertFalse(PortalPolicy.trusted("https://user@portal.example/client/"));
        assertFalse(PortalPolicy.trusted("https://portal.example:8443/client/"));
        assertFalse(PortalPolicy.trusted(null));
    }

    @Test
    public void homeOpensOnlyTheThreeAreas() {
        // A path in an allowed area is resolved against the portal origin.
        assertEquals("https://portal.example/admin/users", PortalPolicy.home("/admin/users"));
        // A protocol-relative path names another host, so it falls back to LOGIN.
        assertEquals(PortalPolicy.LOGIN, PortalPolicy.home("//evil.example/client/"));
        // A bare area name without a following segment is not accepted.
        assertEquals(PortalPolicy.LOGIN, PortalPolicy.home("/admin"));
        assertEquals(PortalPolicy.LOGIN, PortalPolicy.home("https://portal.example"));
    }
}
