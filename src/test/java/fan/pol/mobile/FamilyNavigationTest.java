package fan.pol.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FamilyNavigationTest {

    @Test
    public void listedPagesPassWithOrWithoutTheFrontController() {
        // Each listed page is tried twice: once with a query and fragment appended, which must not
        // affect the match, and once behind the /app.php front controller.
        for (String page : new String[]{"/gry/logowanie", "/gry/strefa", "/gry/wyloguj",
                "/gry/eggs", "/gry/znajomi", "/gry/zetony", "/m5/pets", "/chinczyk", "/m5/statki"}) {
            assertTrue(page, FamilyNavigation.allowed("https://pol.fan" + page + "?a=1#b"));
            assertTrue(page, FamilyNavigation.allowed("https://pol.fan/app.php" + page));
        }
        // Host case and the default https port 443 must not matter, yet a trailing slash makes a
        // different page, so the path must match exactly.
        assertTrue(FamilyNavigation.allowed("https://POL.FAN:443/gry/strefa"));
        assertFalse(FamilyNavigation.allowed("https://pol.fan/gry/strefa/"));
        assertFalse(FamilyNavigation.allowed("https://pol.fan/forum"));
    }

    @Test
    public void disguisedOrForeignUrlsAreRefused() {
        // Each entry breaks one rule: plain http, another subdomain or host, user info, a
        // non-default port, a percent-encoded letter, a backslash, a doubled slash, dot segments,
        // unparsable text and null. Both checks must answer false for each of them without
        // throwing.
        for (String url : new String[]{"http://pol.fan/gry/strefa", "https://m.pol.fan/gry/strefa",
                "https://evil.example/gry/strefa", "https://user@pol.fan/gry/strefa",
                "https://pol.fan:8443/gry/strefa", "https://pol.fan/gry/%73trefa",
                "https://pol.fan/gry\\strefa", "https://pol.fan//gry/strefa",
                "https://pol.fan/forum/../gry/strefa", "https://pol.fan/./gry/strefa",
                "not a url", null}) {
            assertFalse(url, FamilyNavigation.allowed(url));
            assertFalse(url, FamilyNavigation.isHub(url));
        }
    }

    @Test
    public void loginAndHubMatchOnlyTheirPages() {
        // The query is ignored and the front-controller prefix accepted here as well, while the
        // foreign host below shows that the host is checked and not only the path.
        assertTrue(FamilyNavigation.isLogin("https://pol.fan/gry/logowanie?redirect=x"));
        assertTrue(FamilyNavigation.isLogin("https://pol.fan/app.php/gry/logowanie?x=1"));
        assertFalse(FamilyNavigation.isLogin("https://pol.fan/gry/strefa"));
        assertFalse(FamilyNavigation.isLogin("https://example.org/gry/logowanie"));
        assertTrue(FamilyNavigation.isHub("https://pol.fan/gry/strefa?tab=2"));
        assertFalse(FamilyNavigation.isHub("https://pol.fan/gry/logowanie"));
    }
}
