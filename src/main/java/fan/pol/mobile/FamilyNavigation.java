/*
 * Decides which URLs the restricted player mode may open. path reduces a URL to its raw path only
 * when it is https on the site host, uses the default port, has no user info, and already has a
 * normalized path. The public checks then compare that path with a fixed page set or a single
 * page. Any rejected or unparsable URL yields an empty path, which is in none of these sets.
 */
package fan.pol.mobile;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class FamilyNavigation {

    static final String HOME = "https://pol.fan/";
    static final String HUB = "https://pol.fan/gry/strefa";
    static final String LOGIN = "https://pol.fan/gry/logowanie";

    /**
     * Exact paths allowed in player mode. Query and fragment never matter because only the path is
     * compared.
     */
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "/gry/logowanie",
            "/gry/strefa",
            "/gry/wyloguj",
            "/gry/eggs",
            "/gry/znajomi",
            "/gry/zetony",
            "/m5/pets",
            "/chinczyk",
            "/m5/statki"
    ));

    private FamilyNavigation() {
    }

    private static String path(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"pol.fan".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return "";
            }
            String value = uri.getRawPath();
            // Encoded characters, backslashes, doubled slashes and dot segments are all refused,
            // since normalize would change the last of these. This stops a path from reaching
            // another page while resembling a listed one.
            if (value == null || value.contains("%") || value.contains("\\")
                    || value.contains("//") || !value.equals(uri.normalize().getRawPath())) {
                return "";
            }
            // Strips the front-controller prefix, so /app.php/gry/strefa is treated exactly like
            // /gry/strefa.
            if (value.startsWith("/app.php/")) {
                value = value.substring("/app.php".length());
            }
            return value;
        } catch (Exception error) {
            return "";
        }
    }

    static boolean allowed(String rawUrl) {
        return PAGES.contains(path(rawUrl));
    }

    static boolean isLogin(String rawUrl) {
        // Rebuilds an absolute URL from HOME without its trailing slash plus the checked path. For
        // example, a site URL with path /app.php/gry/logowanie?x=1 yields /gry/logowanie and
        // matches LOGIN.
        return LOGIN.equals(HOME.substring(0, HOME.length() - 1) + path(rawUrl));
    }

    static boolean isHub(String rawUrl) {
        return "/gry/strefa".equals(path(rawUrl));
    }

    static boolean isPlayerPage(String rawUrl) {
        return allowed(rawUrl);
    }
}
