/*
 * Decides whether a URL belongs to the portal origin, and maps a requested target to a portal page
 * or to the login page.
 */
package site.galtetec.radio;

import java.net.URI;

/** Single trusted-origin decision used by the WebView handlers. */
public final class PortalPolicy {
    public static final String ORIGIN = "https://portal.example";
    public static final String LOGIN = ORIGIN + "/auth/login.php";

    private PortalPolicy() {}

    /**
     * Null or malformed input ends in the catch and returns false, and a URL carrying user info or
     * a port other than 443 also fails.
     */
    public static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "portal.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String home(String target) {
        // Turns "/agent/x" into ORIGIN + "/agent/x"; a "//host" target is left as is, so it then
        // fails trusted.
        if (target != null && target.startsWith("/") && !target.startsWith("//")) target = ORIGIN + target;
        if (!trusted(target)) return LOGIN;
        try {
            String path = new URI(target).getPath();
            return path.startsWith("/admin/") || path.startsWith("/agent/") || path.startsWith("/client/")
                    ? target : LOGIN;
        } catch (Exception ignored) {
            return LOGIN;
        }
    }
}
