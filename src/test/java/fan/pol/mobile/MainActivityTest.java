package fan.pol.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Absolute forms of the player login and hub pages, compared with the last loaded URL.
     */
    private static final String LOGIN = "https://pol.fan/gry/logowanie";
    private static final String HUB = "https://pol.fan/gry/strefa";

    /**
     * Set by start; recreate replaces activity and webView because the recreated activity builds
     * its own view tree.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Test
    public void startsInAdultMode() {
        start(null);
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        assertEquals("https://pol.fan/", lastUrl());
        String agent = webView.getSettings().getUserAgentString();
        assertTrue(agent.endsWith(" POLFAN-Android-App/1.1"));
        assertFalse(agent.contains("POLFAN-Family-Mode"));
        assertEquals("Konto gracza", button().getText().toString());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("polfan_messages"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(token().length() >= 40);
    }

    @Test
    public void linksOpenOnlySitePages() {
        // A VIEW intent for an allowed site page is opened directly.
        start(view("https://pol.fan/gry/znajomi"));
        assertEquals("https://pol.fan/gry/znajomi", lastUrl());
        // After recreation, the pushed history entry is what is shown, not the launch intent
        // loaded again.
        shadowOf(webView).pushEntryToHistory("https://pol.fan/forum");
        recreate();
        assertEquals("https://pol.fan/forum", lastUrl());
        // A url extra holding a relative path is resolved against the site root.
        newIntent(new Intent().putExtra("url", "/m5/pets"));
        assertEquals("https://pol.fan/m5/pets", lastUrl());
        // A foreign link is not opened; the site root loads instead.
        newIntent(view("http://example.org/"));
        assertEquals("https://pol.fan/", lastUrl());
        // In adult mode a login link loads the root and asks whether to switch to the player zone.
        newIntent(view(LOGIN));
        assertEquals("https://pol.fan/", lastUrl());
        assertDialog("Przejść do strefy gracza?");

        // Once that dialog is declined, recreation shows the restored history and no dialog, so
        // the login link is not acted on a second time.
        start(view(LOGIN));
        clickDialog("Przejść do strefy gracza?", AlertDialog.BUTTON_NEGATIVE);
        shadowOf(webView).pushEntryToHistory("https://pol.fan/forum");
        recreate();
        assertEquals("https://pol.fan/forum", lastUrl());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void adultBrowsingKeepsSiteAndHandsOnTheRest() {
        start(null);
        // Clears the intents queued during start, so the null check below sees only what link
        // handling started.
        shadowOf(activity).clearNextStartedActivities();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Site pages and its subdomain stay in the WebView. A login load that is not in the main
        // frame also passes without a prompt.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pol.fan/forum", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://m.pol.fan/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(LOGIN, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another host is handed to the system as an ACTION_VIEW intent with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/", true)));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/", external.getDataString());

        // No dialog exists yet, so the dialog checked after the main-frame login load must have
        // come from that load.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(client.shouldOverrideUrlLoading(webView, request(LOGIN, true)));
        assertDialog("Przejść do strefy gracza?");
    }

    @Test
    public void sitePagesGetTheirScripts() {
        // A finished site page gets three scripts in order: a banner guard, the registration
        // carrying the stored token verbatim, and a logout guard.
        start(null);
        RecordingWebView page = new RecordingWebView("https://pol.fan/gry");
        shadowOf(webView).getWebViewClient().onPageFinished(page, page.getUrl());
        assertEquals(3, page.scripts.size());
        assertTrue(page.scripts.get(0).contains("__polfanNativeBannerGuard"));
        assertTrue(page.scripts.get(1).contains("p.set('action','register');p.set('token',\""
                + token() + "\")"));
        assertTrue(page.scripts.get(2).contains("__polfanLogoutGuard"));

        // A short stored value such as short-token must lead to no registration script. commit
        // writes it synchronously, before the page callback reads it.
        fcmPrefs().edit().putString("pending_token", "short-token").commit();
        page.scripts.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(page, page.getUrl());
        for (String script : page.scripts) {
            assertFalse(script.contains("'action','register'"));
        }
    }

    @Test
    public void switchesToPlayerModeAfterConfirmation() {
        // Cancelling stores no mode and leaves the button as it was. Confirming stores player,
        // drops the pending token, adds the family marker to the user agent, relabels the button
        // and loads the login page.
        start(null);
        button().performClick();
        clickDialog("Przejść do strefy gracza?", AlertDialog.BUTTON_NEGATIVE);
        assertNull(modePrefs().getString("mode", null));
        assertEquals("Konto gracza", button().getText().toString());

        button().performClick();
        clickDialog("Przejść do strefy gracza?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("player", modePrefs().getString("mode", null));
        assertFalse(fcmPrefs().contains("pending_token"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(
                " POLFAN-Android-App/1.1 POLFAN-Family-Mode/1"));
        assertEquals("Zmień konto", button().getText().toString());
        assertEquals(LOGIN, lastUrl());
    }

    @Test
    public void playerModeStaysOnItsPages() {
        // The mode is written before start, so the activity reads it on creation.
        modePrefs().edit().putString("mode", "player").commit();
        start(null);
        assertEquals(LOGIN, lastUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The hub passes with and without the front controller. The forum is refused: true means
        // the WebView must not load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HUB, true)));
        assertFalse(client.shouldOverrideUrlLoading(webView,
                request("https://pol.fan/app.php/gry/strefa", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://pol.fan/forum", true)));

        // A forbidden page that starts loading anyway is stopped and replaced by a load of the
        // login page. When it finishes, it gets none of the site scripts.
        RecordingWebView page = new RecordingWebView("https://pol.fan/forum");
        client.onPageStarted(page, page.getUrl(), null);
        assertTrue(page.stopped);
        assertEquals(Collections.singletonList(LOGIN), page.loaded);
        client.onPageFinished(page, page.getUrl());
        assertTrue(page.scripts.isEmpty());

        // Player mode refuses file uploads: the callback is answered once with null, and no
        // chooser activity starts.
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                answers::add, null));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Links follow the same rule: a forbidden page falls back to login and an allowed one
        // opens.
        newIntent(view("https://pol.fan/forum"));
        assertEquals(LOGIN, lastUrl());
        newIntent(view("https://pol.fan/gry/znajomi"));
        assertEquals("https://pol.fan/gry/znajomi", lastUrl());
        // Back from an allowed game page loads the hub and keeps the activity. A second back, at
        // the hub, finishes it.
        activity.onBackPressed();
        assertEquals(HUB, lastUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesBackToAdultMode() {
        modePrefs().edit().putString("mode", "player").commit();
        start(null);
        // No pending messaging token is kept while in player mode.
        assertFalse(fcmPrefs().contains("pending_token"));
        button().performClick();
        // Confirming the return stores adult, loads the site root, removes the family marker and
        // stores a fresh token again.
        clickDialog("Wrócić do logowania POL.FAN?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("adult", modePrefs().getString("mode", null));
        assertEquals("https://pol.fan/", lastUrl());
        assertFalse(webView.getSettings().getUserAgentString().contains("POLFAN-Family-Mode"));
        assertTrue(token().length() >= 40);
    }

    @Test
    public void interruptedSwitchIsFinishedAtTheNextStart() {
        // to_player marks a switch that was stored but never completed.
        modePrefs().edit().putString("mode", "to_player").commit();
        // Only create runs and the looper is not idled, so the state before the posted completion
        // work can be checked.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView(), WebView.class);
        // Meanwhile the button is disabled with a retry label and the WebView sits on about:blank.
        // A page that starts is stopped without any redirect, and back neither finishes nor
        // navigates.
        assertEquals("Ponów bezpieczną zmianę konta", button().getText().toString());
        assertFalse(button().isEnabled());
        assertEquals("about:blank", lastUrl());
        RecordingWebView page = new RecordingWebView("https://pol.fan/gry/strefa");
        shadowOf(webView).getWebViewClient().onPageStarted(page, page.getUrl(), null);
        assertTrue(page.stopped);
        assertTrue(page.loaded.isEmpty());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("about:blank", lastUrl());

        // Running the posted tasks completes the switch: the mode becomes player, the login page
        // loads and the button is enabled again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("player", modePrefs().getString("mode", null));
        assertEquals(LOGIN, lastUrl());
        assertTrue(button().isEnabled());
    }

    @Test
    public void uploadsAnswerEachChooserOnce() {
        start(null);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        List<Uri[]> first = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        // true tells the WebView that the app has taken the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(webView, first::add, params(chooser)));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(chooser, started.intent);
        Uri file = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[]{file}, first.get(0));

        // A cancelled chooser answers its callback with null.
        List<Uri[]> second = new ArrayList<>();
        chrome.onShowFileChooser(webView, second::add, params(chooser));
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));

        // Opening a new chooser while one is pending answers the pending callback with null, so it
        // is answered just once and not left waiting.
        List<Uri[]> pending = new ArrayList<>();
        chrome.onShowFileChooser(webView, pending::add, params(chooser));
        chrome.onShowFileChooser(webView, value -> { }, params(chooser));
        assertEquals(1, pending.size());
        assertNull(pending.get(0));
    }

    @Test
    public void fullScreenVideoCoversThePageUntilBack() {
        start(null);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Counts the hide callbacks of the first and second custom views separately.
        int[] hidden = new int[2];
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.GONE, webView.getVisibility());
        assertNotNull(video.getParent());

        // A second custom view while one is shown is refused at once through its own callback, and
        // the first is left in place.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(0, hidden[0]);

        // Back leaves fullscreen without finishing. Across back and the later onHideCustomView,
        // the first callback runs exactly once.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webPermissionRequestsAreDenied() {
        // A camera and microphone request from the site's own origin is denied and never granted.
        start(null);
        boolean[] answer = new boolean[2];
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://pol.fan/");
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = true;
            }

            @Override
            public void deny() {
                answer[1] = true;
            }
        });
        assertFalse(answer[0]);
        assertTrue(answer[1]);
    }

    @Test
    public void adultBackGoesThroughHistoryThenLeaves() {
        // Back calls goBack while history exists. Once it does not, back finishes the activity
        // without another goBack.
        start(null);
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void start(Intent intent) {
        // setup runs create through resume, and idling the looper then runs the work those steps
        // posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView(), WebView.class);
    }

    private void recreate() {
        // recreate builds a new activity, so the activity and its WebView are looked up again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView(), WebView.class);
    }

    private void newIntent(Intent intent) {
        // The same activity receives the intent; idling runs what its handling posted.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Button button() {
        // The first Button in the window is the mode switch button.
        return find(activity.getWindow().getDecorView(), Button.class);
    }

    private static AlertDialog assertDialog(String title) {
        // Only the most recently created dialog is checked. It must be showing with the given
        // title, and it is returned for clicking.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void clickDialog(String title, int which) {
        assertDialog(title).getButton(which).performClick();
        // Idles after the click so work posted by the dialog's handlers has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Preferences read by the activity. Tests write them with commit before start so they are in
     * place on creation.
     */
    private static SharedPreferences modePrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("polfan_account_mode", Context.MODE_PRIVATE);
    }

    private static SharedPreferences fcmPrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("polfan_fcm", Context.MODE_PRIVATE);
    }

    private static String token() {
        // Empty string when no token is stored.
        return fcmPrefs().getString("pending_token", "");
    }

    /**
     * Depth-first search that returns the first match in child order, or null when the tree has
     * none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A GET request with a gesture and no redirect; only the URL and the main-frame flag vary
     * between calls.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebChromeClient.FileChooserParams params(Intent intent) {
        // createIntent returns the given intent, so the test can find the started activity and
        // feed a result back for it.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public Intent createIntent() {
                return intent;
            }

            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }
        };
    }

    /** A page as the WebView hands it to its clients, recording what they do to it. */
    private static final class RecordingWebView extends WebView {
        /**
         * Scripts passed to evaluateJavascript, URLs passed to loadUrl, and whether stopLoading
         * was called. Nothing is really loaded.
         */
        final List<String> scripts = new ArrayList<>();
        final List<String> loaded = new ArrayList<>();
        final String url;
        boolean stopped;

        RecordingWebView(String url) {
            super(RuntimeEnvironment.getApplication());
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        @Override
        public void loadUrl(String target) {
            loaded.add(target);
        }

        @Override
        public void stopLoading() {
            stopped = true;
        }
    }
}
