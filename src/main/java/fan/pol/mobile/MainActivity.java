/*
 * Hosts the site in one WebView with two account modes. Adult mode allows messaging notifications,
 * file uploads, external links and injected page scripts; player mode is confined to
 * FamilyNavigation's pages. The mode is stored in preferences as adult, player, to_player or
 * to_adult, and a to_ value marks a switch in progress during which navigation is blocked.
 * switchAccount commits the pending value first, then wipes cookies, storage, cache, notifications
 * and the messaging token, and writes the final value only after all of that succeeds. A crash
 * mid-switch therefore resumes the switch at the next start. The WebView clients consult
 * playerMode and switchingMode on every navigation.
 */
package fan.pol.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String HOME = "https://pol.fan/";
    /**
     * Request code matched in onActivityResult to route the chooser result back to fileCallback.
     */
    private static final int FILE_REQUEST = 1001;

    private WebView webView;
    private FrameLayout root;
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Pending file-chooser callback from the page. Every path that discards it first answers null,
     * so the page's chooser is not left waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * True for player and for both to_ values, so a switch in either direction runs with the
     * restricted behaviour.
     */
    private boolean playerMode;
    /**
     * True only while a to_ value is saved; it overrides both modes and blocks every load except
     * about:blank.
     */
    private boolean switchingMode;
    private SharedPreferences modePrefs;
    private Button accountModeButton;
    /**
     * Captured once before any suffix is added, so applyAccountUserAgent rebuilds from it instead
     * of stacking suffixes.
     */
    private String baseUserAgent;
    /**
     * Bumped by each token request and each switch. A token callback holding an older number is
     * discarded.
     */
    private int tokenGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(0xFF160E3A);
        getWindow().setNavigationBarColor(0xFF160E3A);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel("polfan_messages",
                    "Powiadomienia POL.FAN", NotificationManager.IMPORTANCE_DEFAULT));
        }

        modePrefs = getSharedPreferences("polfan_account_mode", MODE_PRIVATE);
        // An unset mode means adult. A saved to_adult gives playerMode true and switchingMode
        // true, so pages stay locked until the switch finishes.
        String savedMode = modePrefs.getString("mode", "adult");
        playerMode = !"adult".equals(savedMode);
        switchingMode = savedMode.startsWith("to_");

        root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        accountModeButton = new Button(this);
        accountModeButton.setAllCaps(false);
        accountModeButton.setOnClickListener(view -> {
            if (switchingMode) {
                // A pending switch is retried in its saved direction, with to_player as the
                // default when the value is unset.
                switchAccount("to_player".equals(modePrefs.getString("mode", "to_player")));
            } else {
                // Otherwise the button offers the opposite of the current mode, behind a
                // confirmation dialog.
                confirmSwitch(!playerMode);
            }
        });
        content.addView(accountModeButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the web area fill all space below the button.
        content.addView(root, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(content);
        refreshModeButton();

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted only in adult mode.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, !playerMode);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Read before applyAccountUserAgent changes it, so the stored base never contains the app
        // suffixes.
        baseUserAgent = settings.getUserAgentString();
        applyAccountUserAgent();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // During a switch, any page other than the blank page is stopped as it starts, so
                // nothing loads while data is being wiped.
                if (switchingMode && !"about:blank".equals(url)) {
                    view.stopLoading();
                } else if (playerMode && !switchingMode && !FamilyNavigation.allowed(url)
                        && !"about:blank".equals(url)) {
                    view.stopLoading();
                    view.loadUrl(FamilyNavigation.LOGIN);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Restricted modes drop history after each page, so no earlier page stays
                // reachable.
                if (playerMode || switchingMode) {
                    view.clearHistory();
                } else if (url != null && url.startsWith(HOME)) {
                    suppressInstallBanner(view);
                    registerFcmForCurrentSession(view);
                    installLogoutGuard(view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame navigations are never intercepted here.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if (switchingMode) {
                    return true;
                }
                if (playerMode) {
                    // Returning true blocks a disallowed page; allowed pages load in place.
                    return !FamilyNavigation.allowed(uri.toString());
                }
                // In adult mode, a link to the login page does not navigate; it asks to switch to
                // player mode.
                if (FamilyNavigation.isLogin(uri.toString())) {
                    confirmSwitch(true);
                    return true;
                }
                String scheme = uri.getScheme();
                String host = uri.getHost();
                // https links to the site host or any subdomain stay in the WebView.
                if ("https".equalsIgnoreCase(scheme)
                        && host != null && (host.equalsIgnoreCase("pol.fan")
                        || host.toLowerCase(Locale.ROOT).endsWith(".pol.fan"))) {
                    return false;
                }
                if ("about".equalsIgnoreCase(scheme)) {
                    return false;
                }
                // Any other scheme or host goes to the system. If no app can handle it, the link
                // is silently dropped, but it is still blocked.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Restricted modes refuse uploads by answering null at once.
                if (playerMode || switchingMode) {
                    filePathCallback.onReceiveValue(null);
                    return true;
                }
                // A still-pending earlier chooser is cancelled before being replaced, so each
                // callback gets exactly one answer.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                try {
                    startActivityForResult(fileChooserParams.createIntent(), FILE_REQUEST);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    fileCallback = null;
                    filePathCallback.onReceiveValue(null);
                    return false;
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is dismissed immediately.
                if (fullScreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreenView = view;
                fullScreenCallback = callback;
                // The WebView is hidden and the custom view is layered over it in root, with
                // immersive system-UI flags. exitFullScreen reverses all of this.
                webView.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            @Override
            public void onHideCustomView() {
                exitFullScreen();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request is denied, whatever resource it asks for.
                request.deny();
            }
        });

        // The notification permission is asked for only in settled adult mode, on Android 13 or
        // later.
        if (!playerMode && !switchingMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
        }

        if (switchingMode) {
            // A switch interrupted in an earlier run resumes in the direction recorded in the
            // saved value.
            switchAccount("to_player".equals(savedMode));
        } else if (playerMode) {
            // Messaging auto-init stays off so player mode never obtains a token.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            webView.loadUrl(FamilyNavigation.LOGIN);
        } else {
            startAdultFcm();
            // On recreation the launch intent was handled when it first arrived, so the target is
            // home and the saved page stays.
            String target = savedInstanceState == null ? verifiedDestination(getIntent()) : HOME;
            // A launch intent pointing at the login page loads home and asks to switch, instead of
            // opening login as the adult account.
            if (FamilyNavigation.isLogin(target)) {
                webView.loadUrl(HOME);
                confirmSwitch(true);
            } else if (savedInstanceState != null) {
                // On recreation the saved page is restored. The target is home then, so nothing
                // replaces it.
                webView.restoreState(savedInstanceState);
                if (!HOME.equals(target)) webView.loadUrl(target);
            } else {
                webView.loadUrl(target);
            }
        }
    }

    /**
     * Always rebuilt from baseUserAgent. The family marker is added only when settled in player
     * mode, not during a switch.
     */
    private void applyAccountUserAgent() {
        webView.getSettings().setUserAgentString(baseUserAgent
                + " POLFAN-Android-App/1.1"
                + ((playerMode && !switchingMode) ? " POLFAN-Family-Mode/1" : ""));
    }

    private void refreshModeButton() {
        // Three labels: retry during a switch, leave player mode, or enter player mode.
        accountModeButton.setText(switchingMode ? "Ponów bezpieczną zmianę konta"
                : (playerMode ? "Zmień konto" : "Konto gracza"));
    }

    /**
     * Cancelling changes nothing; only the positive button starts switchAccount.
     */
    private void confirmSwitch(boolean toPlayer) {
        new AlertDialog.Builder(this)
                .setTitle(toPlayer ? "Przejść do strefy gracza?" : "Wrócić do logowania POL.FAN?")
                .setMessage("Obecne konto zostanie odłączone od aplikacji. Kolejne konto wymaga ponownego logowania.")
                .setNegativeButton("Anuluj", null)
                .setPositiveButton("Zmień konto",
                        (dialog, which) -> switchAccount(toPlayer))
                .show();
    }

    /**
     * Fetches the messaging token asynchronously and stores it as pending_token. A result is
     * dropped if the activity is ending, the mode has changed, or the generation moved on; for
     * example, a request takes generation 3, a switch raises it to 4, and the late token is never
     * stored. If the current page is on the site, the token is registered now; otherwise
     * onPageFinished does it later.
     */
    private void startAdultFcm() {
        if (playerMode || switchingMode) return;
        int generation = ++tokenGeneration;
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (isFinishing() || isDestroyed() || playerMode || switchingMode
                    || generation != tokenGeneration) return;
            getSharedPreferences("polfan_fcm", MODE_PRIVATE).edit()
                    .putString("pending_token", token).apply();
            if (webView != null && webView.getUrl() != null
                    && webView.getUrl().startsWith(HOME)) {
                registerFcmForCurrentSession(webView);
            }
        });
    }

    private void switchAccount(boolean toPlayer) {
        // The pending value is committed synchronously before anything is wiped. If that write
        // fails, the method returns with nothing changed.
        if (!modePrefs.edit().putString("mode", toPlayer ? "to_player" : "to_adult").commit()) {
            return;
        }
        // Both flags are set so every client callback treats the app as locked, whichever
        // direction the switch goes.
        playerMode = true;
        switchingMode = true;
        // Invalidates any token request still in flight, so it cannot store a token after the
        // wipe.
        tokenGeneration++;
        refreshModeButton();
        accountModeButton.setEnabled(false);
        exitFullScreen();
        webView.stopLoading();
        webView.setVisibility(View.INVISIBLE);
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        // The blank page is the only load onPageStarted lets through while switching, and it
        // replaces the previous account's page.
        webView.loadUrl("about:blank");
        webView.clearHistory();
        webView.clearCache(true);
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancelAll();

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(false);
        // The stored token is removed synchronously, so the injected scripts cannot pick it up
        // after this point.
        getSharedPreferences("polfan_fcm", MODE_PRIVATE).edit()
                .remove("pending_token").commit();
        // Cookie removal is asynchronous. The callback flushes the store and fails the switch if
        // any cookie survives, before the token is touched.
        CookieManager.getInstance().removeAllCookies(removed -> {
            if (isFinishing() || isDestroyed()) return;
            CookieManager.getInstance().flush();
            if (CookieManager.getInstance().hasCookies()) {
                switchFailed();
                return;
            }
            // The token is deleted only after cookies are gone. A failed delete or final commit
            // leaves the to_ value saved, so the button and the next start retry.
            messaging.deleteToken().addOnCompleteListener(task -> {
                if (isFinishing() || isDestroyed()) return;
                if (!task.isSuccessful()
                        || !modePrefs.edit().putString(
                        "mode", toPlayer ? "player" : "adult").commit()) {
                    switchFailed();
                    return;
                }
                // The final mode is applied before the user agent, cookie policy and token fetch,
                // since each of those reads playerMode.
                playerMode = toPlayer;
                switchingMode = false;
                applyAccountUserAgent();
                refreshModeButton();
                accountModeButton.setEnabled(true);
                webView.clearHistory();
                webView.setVisibility(View.VISIBLE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, !playerMode);
                // A new adult token is requested only after the old one was deleted, so it cannot
                // be confused with the previous account's token.
                if (!playerMode) startAdultFcm();
                webView.loadUrl(playerMode ? FamilyNavigation.LOGIN : HOME);
            });
        });
    }

    /**
     * switchingMode stays true, so the re-enabled button shows the retry label and resumes the
     * switch.
     */
    private void switchFailed() {
        if (isFinishing() || isDestroyed()) return;
        accountModeButton.setEnabled(true);
        refreshModeButton();
        Toast.makeText(this, "Nie udało się bezpiecznie zmienić konta. Sprawdź internet i ponów.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Registers the stored token only in settled adult mode on the site host. The script reads the
     * endpoint and hash from two meta tags, posts only to the same origin and one of two endpoint
     * paths, and ignores network errors. JSONObject.quote turns the token into a JavaScript string
     * literal.
     */
    private void registerFcmForCurrentSession(WebView view) {
        if (playerMode || switchingMode || view == null || view.getUrl() == null) return;
        Uri uri = Uri.parse(view.getUrl());
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"pol.fan".equalsIgnoreCase(uri.getHost())) return;
        String token = getSharedPreferences("polfan_fcm", MODE_PRIVATE)
                .getString("pending_token", "");
        // Nothing is sent unless a stored token of at least 40 characters exists.
        if (token == null || token.length() < 40) return;
        String script = "(function(){"
                + "var u=document.querySelector('meta[name=m5-fcm-device-url]');"
                + "var h=document.querySelector('meta[name=m5-fcm-device-hash]');"
                + "if(!u||!h||!u.content||!h.content)return;"
                + "var target=new URL(u.content,location.href);"
                + "if(target.origin!==location.origin||"
                + "(target.pathname!=='/m5-pwa/fcm/device'&&"
                + "target.pathname!=='/app.php/m5-pwa/fcm/device'))return;"
                + "var p=new URLSearchParams();"
                + "p.set('action','register');"
                + "p.set('token'," + JSONObject.quote(token) + ");"
                + "p.set('hash',h.content);"
                + "fetch(target.href,{method:'POST',credentials:'same-origin',"
                + "headers:{'Content-Type':'application/x-www-form-urlencoded'},"
                + "body:p.toString()}).catch(function(){});"
                + "})();";
        view.evaluateJavascript(script, null);
    }

    /**
     * Adds a capture-phase click listener, once per page, for same-origin links whose mode
     * parameter is logout. It posts an unregister with the token read at injection time, waits for
     * the post or 1500 ms, whichever comes first, and then follows the link. Without the meta tags
     * or an allowed endpoint, the click proceeds normally.
     */
    private void installLogoutGuard(WebView view) {
        String oldToken = getSharedPreferences("polfan_fcm", MODE_PRIVATE)
                .getString("pending_token", "");
        String script = "(function(){"
                + "if(window.__polfanLogoutGuard)return;"
                + "window.__polfanLogoutGuard=true;"
                + "document.addEventListener('click',async function(e){"
                + "var a=e.target.closest&&e.target.closest('a[href]');"
                + "if(!a)return;"
                + "var href=new URL(a.href,location.href);"
                + "if(href.origin!==location.origin||href.searchParams.get('mode')!=='logout')return;"
                + "var u=document.querySelector('meta[name=m5-fcm-device-url]');"
                + "var h=document.querySelector('meta[name=m5-fcm-device-hash]');"
                + "if(!u||!h||!u.content||!h.content)return;"
                + "var target=new URL(u.content,location.href);"
                + "if(target.origin!==location.origin||"
                + "(target.pathname!=='/m5-pwa/fcm/device'&&"
                + "target.pathname!=='/app.php/m5-pwa/fcm/device'))return;"
                + "e.preventDefault();"
                + "try{var p=new URLSearchParams();"
                + "p.set('action','unregister');"
                + "p.set('token'," + JSONObject.quote(oldToken) + ");"
                + "p.set('hash',h.content);"
                + "await Promise.race([fetch(target.href,{method:'POST',credentials:'same-origin',"
                + "headers:{'Content-Type':'application/x-www-form-urlencoded'},"
                + "body:p.toString()}),new Promise(function(resolve){setTimeout(resolve,1500)})]);"
                + "}catch(err){}"
                + "location.assign(href.href);"
                + "},true);"
                + "})();";
        view.evaluateJavascript(script, null);
    }

    /**
     * Hides install prompts in two ways: a stylesheet matching id or class fragments, and clean().
     * clean() finds buttons or links with one exact label and walks up at most five ancestors. It
     * hides the first fixed or sticky box wider than 200 px, shorter than 220 px, starting below
     * 45% of the viewport and mentioning the site. A MutationObserver reruns clean() at most once
     * per animation frame.
     */
    private void suppressInstallBanner(WebView view) {
        String script = "(function(){"
                + "if(window.__polfanNativeBannerGuard)return;"
                + "window.__polfanNativeBannerGuard=true;"
                + "var css=document.createElement('style');"
                + "css.textContent='[id*=\\\"pwa-install\\\" i],[class*=\\\"pwa-install\\\" i],"
                + "[id*=\\\"install-banner\\\" i],[class*=\\\"install-banner\\\" i],"
                + "[id*=\\\"install-prompt\\\" i],[class*=\\\"install-prompt\\\" i]{display:none!important}';"
                + "(document.head||document.documentElement).appendChild(css);"
                + "function clean(){"
                + "document.querySelectorAll('button,a').forEach(function(button){"
                + "if((button.textContent||'').trim().toLowerCase()!=='zainstaluj')return;"
                + "var node=button;"
                + "for(var i=0;i<5&&node&&node!==document.body;i++,node=node.parentElement){"
                + "var style=getComputedStyle(node);"
                + "var rect=node.getBoundingClientRect();"
                + "var txt=(node.innerText||'').toLowerCase();"
                + "if((style.position==='fixed'||style.position==='sticky')&&rect.width>200&&rect.height<220&&rect.top>innerHeight*0.45&&txt.includes('pol.fan')){"
                + "node.style.setProperty('display','none','important');break;}}});"
                + "}clean();"
                + "var queued=false;"
                + "new MutationObserver(function(){"
                + "if(queued)return;queued=true;requestAnimationFrame(function(){queued=false;clean()})"
                + "}).observe(document.documentElement,{childList:true,subtree:true});"
                + "})();";
        view.evaluateJavascript(script, null);
    }

    /**
     * Returns an absolute site URL or HOME. The data string comes first; the url extra is read
     * only for non-VIEW intents without data. Root-relative values gain the site origin, so
     * /gry/znajomi becomes HOME's origin plus that path. A protocol-relative value is left as is
     * and then fails the scheme check. The path itself is not checked; player mode filters targets
     * through FamilyNavigation.allowed.
     */
    private String verifiedDestination(Intent intent) {
        if (intent == null) return HOME;
        String value = intent.getDataString();
        if (value == null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
            value = intent.getStringExtra("url");
        }
        if (value == null) return HOME;
        if (value.startsWith("/") && !value.startsWith("//")) value = HOME.substring(0, HOME.length() - 1) + value;
        try {
            Uri uri = Uri.parse(value);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && "pol.fan".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null) {
                return value;
            }
        } catch (Exception ignored) {
        }
        return HOME;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (webView != null) {
            // New intents are ignored while a switch is pending.
            if (switchingMode) return;
            String target = verifiedDestination(intent);
            if (playerMode) {
                // In player mode, only allowed targets are opened; any other target is ignored.
                if (FamilyNavigation.allowed(target)) {
                    exitFullScreen();
                    webView.stopLoading();
                    webView.loadUrl(target);
                }
                return;
            }
            if (FamilyNavigation.isLogin(target)) {
                confirmSwitch(true);
                return;
            }
            // A non-VIEW intent that resolves to HOME keeps the current page instead of reloading
            // home.
            if (HOME.equals(target) && !Intent.ACTION_VIEW.equals(intent.getAction())) return;
            exitFullScreen();
            webView.stopLoading();
            webView.loadUrl(target);
        }
    }

    private void exitFullScreen() {
        // Does nothing when no custom view is shown. Otherwise it notifies the callback once and
        // clears it.
        if (fullScreenView == null) return;
        root.removeView(fullScreenView);
        fullScreenView = null;
        webView.setVisibility(View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (fullScreenCallback != null) {
            fullScreenCallback.onCustomViewHidden();
            fullScreenCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_REQUEST) {
            if (fileCallback != null) {
                // parseResult turns the chooser result into the URI array, or null on cancel. The
                // callback is cleared either way.
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fullScreenView != null) {
            exitFullScreen();
        } else if (switchingMode) {
            // Back is swallowed during a switch, so the activity cannot be left mid-wipe.
            return;
        } else if (playerMode) {
            // In player mode, back from login or the hub leaves the activity. From any other page
            // it goes to the hub instead of through history.
            if (FamilyNavigation.isLogin(webView.getUrl())
                    || FamilyNavigation.isHub(webView.getUrl())) {
                super.onBackPressed();
            } else {
                webView.loadUrl(FamilyNavigation.HUB);
            }
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only adult mode saves WebView state, so restricted modes never restore earlier pages.
        if (!playerMode && !switchingMode) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Answers a pending chooser before the WebView goes away, then detaches and destroys the
        // WebView.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }
}
