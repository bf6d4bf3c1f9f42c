/*
 * Runs a home-screen launcher whose interface is an HTML page in a WebView. Requests to the local
 * origin are answered by serve() from either the bundled assets or a downloaded copy under
 * files/www, and load() picks which one using the "useUpdated" preference. The page calls the
 * Bridge to list and launch apps, read insets and battery level, store its settings, set the
 * wallpaper and report that it has painted. A watchdog started in onCreate and re-armed by load()
 * shows a recovery panel if painted() never arrives. checkUpdate() downloads, verifies and unpacks
 * a newer bundle, then reloads.
 */
package com.dorrelix.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Launcher shell: the launcher UI is an HTML page shown in a WebView and served from
 * https://appassets.local/ out of the bundled assets or an auto-updated copy in the
 * app's private storage. A native bridge ("Native") exposes apps, launching, settings,
 * wallpaper and update checks to the page; an Arabic error panel replaces a blank screen.
 */
public class MainActivity extends Activity {

    /**
     * serve() answers only URLs whose host matches this value, so the page and its resources must
     * be requested under ORIGIN.
     */
    static final String HOST = "appassets.local";
    static final String ORIGIN = "https://" + HOST + "/";
    /**
     * version.json and the bundle zip are both fetched relative to this base by checkUpdate().
     */
    static String BASE_URL = "https://updates.example/";
    static final String VERSION_NAME = "1.0.3";
    /**
     * Used as the local build number until an update stores a different "build" value in prefs.
     */
    static final int VERSION_CODE = 4;

    SharedPreferences prefs;
    FrameLayout root;
    WebView web;
    View splash;
    View panel;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread. Bridge calls and
     * worker threads use it to reach views.
     */
    Handler ui = new Handler(Looper.getMainLooper());

    // ---- state ------------------------------------------------------------
    int batteryPct = -1;
    boolean pageReady = false;      // page called Native.ready() or painted
    boolean updating = false;
    boolean fromFiles = false;      // serving the auto-updated bundle
    boolean fallbackShown = false;
    long lastUpdateCheck = 0;

    boolean painted = false;    // real UI reached the screen (Native.painted())
    /**
     * Never reset, so the watchdog's automatic fallback to the bundled page happens at most once
     * per activity instance.
     */
    int loadAttempts = 0;       // auto-retry counter for the updated build

    /**
     * Starts as the stored crash marker and is then replaced by each diag() call. showPanel()
     * prints it under its own message.
     */
    String lastDiag = "";

    // =====================================================================
    // LIFECYCLE
    // =====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preference key in this class ("useUpdated", "build", "ui", "appsJson", "appsFast",
        // "lastCrash", "lastDiag") lives in this one file.
        prefs = getSharedPreferences("shashati", MODE_PRIVATE);

        // Last-resort crash trap: remember what killed us so the panel/diag can show it.
        installCrashHandler();

        // Window styling is optional. A failure here is swallowed so it cannot stop the launcher
        // from starting.
        try {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // The cutout mode exists only from API 28, so older devices keep the default layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {}

        // Views stack in the order they are added: splash first, then the WebView (kept at alpha 0
        // until a paint), then the panel on top of both.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#07080f"));
        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // A crash recorded by installCrashHandler() in an earlier run is shown in the first panel
        // of this run.
        try { lastDiag = prefs.getString("lastCrash", ""); } catch (Throwable ignored) {}

        // Watchdog: if the page has not really painted within 6 s → auto-retry the
        // updated build once, then an Arabic error panel (never a white screen).
        ui.postDelayed(watchdog, 6000);

        // Posting defers WebView creation until after onCreate returns. If startWeb() fails before
        // load() runs, the 6 s watchdog posted above is still pending.
        ui.post(new Runnable() { @Override public void run() { startWeb(); } });
    }

    /** Create/attach the WebView. Guarded so a WebView-engine failure → error panel. */
    void startWeb() {
        try {
            // Creating a WebView can throw when the system WebView package is missing or broken.
            // That case goes straight to the panel and leaves web null, so the panel's retry
            // button will call startWeb() again.
            web = new WebView(this);
        } catch (Throwable t) {
            diag("WebView create failed: " + t);
            showPanel("محرّك العرض في الموبايل مش راضي يشتغل.");
            return;
        }
        try {
            final WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            s.setTextZoom(100);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setMediaPlaybackRequiresUserGesture(true);

            web.setBackgroundColor(Color.BLACK);
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);

            // Every public @JavascriptInterface method of Bridge becomes callable from page script
            // as window.Native.
            web.addJavascriptInterface(new Bridge(), "Native");
            web.setWebViewClient(new Client());
            web.setWebChromeClient(new Chrome());

            // The WebView is added invisible. markPainted() is the only place that raises alpha to
            // 1, so the splash stays visible until the page reports a real paint.
            web.setAlpha(0f);
            root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            diag("web setup failed: " + t);
            showPanel("حصلت مشكلة في تجهيز الشاشة.");
            return;
        }
        // Reached only when both the WebView and its settings were set up without throwing.
        load();
    }

    /** Load the page. Decides updated-vs-bundled here so every (re)load stays consistent. */
    void load() {
        // Both flags are cleared on every load, so a paint from a previous page cannot hide the
        // watchdog for this one.
        pageReady = false;
        painted = false;
        File dir = new File(getFilesDir(), "www");
        // The updated bundle is used only when the preference is on and its index.html actually
        // exists. openAsset() reads fromFiles on every request, so changing it here switches all
        // later resource lookups too.
        fromFiles = prefs.getBoolean("useUpdated", false)
                && new File(dir, "index.html").isFile();
        // Removing first prevents stacked watchdogs when load() is called repeatedly by retry,
        // update or watchdog paths.
        ui.removeCallbacks(watchdog);
        try {
            if (web == null) { showPanel("محرّك العرض مش جاهز."); return; }
            // The page is hidden again during reload, so a half-rendered new page is never shown.
            web.setAlpha(0f);
            web.loadUrl(ORIGIN + "index.html");
        } catch (Throwable t) {
            diag("loadUrl failed: " + t);
            showPanel("مش قادر أفتح الشاشة.");
            return;
        }
        // Re-arm the watchdog: a real paint clears it.
        ui.postDelayed(watchdog, 6000);
    }

    /**
     * Runs on the UI thread 6 s after onCreate or load() unless markPainted() or Bridge.ready()
     * removed it first.
     */
    final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // This guard keeps a late-firing watchdog from replacing a page that did paint.
            if (painted) return;
            if (fromFiles && loadAttempts < 1) {
                loadAttempts++;
                // Auto-retry the updated build once: drop it (→ falls back to bundled) and reload.
                prefs.edit().putBoolean("useUpdated", false).apply();
                load();
                // load() has just re-armed a 6 s watchdog. This extra 4.5 s post fires first, and
                // since fromFiles is now false, the bundled page has about 4.5 s to paint before
                // the panel appears.
                ui.postDelayed(this, 4500);
                return;
            }
            // Reached when the bundled page did not paint, or when the single updated-build retry
            // was already used.
            diag("watchdog: page did not paint in time");
            showPanel("الشاشة مفتحتش في الوقت المتوقع.");
        }
    };

    // =====================================================================
    // BUILD THE LAUNCHER'S OWN UI
    // =====================================================================

    int dp(int v) {
        // Converts dp to whole pixels. For example, 8 dp at density 2.625 gives round(21.0) = 21
        // px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** The splash UI the launcher shows while the page boots. */
    View buildSplash() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Color.parseColor("#07080f"));

        TextView title = new TextView(this);
        title.setText("شاشتي");
        title.setTextSize(28);
        title.setTextColor(Color.parseColor("#f7f2e8"));
        title.setGravity(Gravity.CENTER);

        TextView sub = new TextView(this);
        sub.setText("بتفتح…");
        sub.setTextSize(14);
        sub.setTextColor(Color.parseColor("#8b8f9a"));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(8), 0, 0);

        col.addView(title);
        col.addView(sub);
        return col;
    }

    /** A visible Arabic error / fallback panel — never a blank screen. Tappable recovery. */
    void showPanel(String msg) {
        try {
            if (root == null) return;
            // At most one panel is attached at a time. While one is showing, later calls do
            // nothing, so the first message stays on screen.
            if (panel != null && panel.getParent() != null) return;

            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            col.setBackgroundColor(Color.parseColor("#07080f"));
            col.setPadding(dp(24), dp(24), dp(24), dp(24));

            TextView title = new TextView(this);
            title.setText("شاشتي");
            title.setTextSize(26);
            title.setTextColor(Color.parseColor("#f7f2e8"));
            title.setGravity(Gravity.CENTER);

            TextView body = new TextView(this);
            body.setText("الشاشة مش راضية تفتح. الزرار اللي تحت بيرجّعك لشاشة شاومي على طول.");
            body.setTextSize(15);
            body.setTextColor(Color.parseColor("#c9c3b6"));
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, dp(10), 0, dp(18));

            Button home = new Button(this);
            home.setText("رجوع لشاشة شاومي");
            home.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openHomeSettings(); }
            });

            Button retry = new Button(this);
            retry.setText("جرّب تفتح تاني");
            retry.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The retry first turns the updated bundle off, so the next load always serves
                    // the bundled assets.
                    prefs.edit().putBoolean("useUpdated", false).apply();
                    hidePanel();
                    if (web == null) startWeb(); else load();
                }
            });

            TextView diagTv = new TextView(this);
            String d = msg == null ? "" : msg;
            // The message passed in goes first, and the latest diagnostic line is appended under
            // it.
            if (lastDiag != null && lastDiag.length() > 0) d = d + "\n" + lastDiag;
            diagTv.setText(d);
            diagTv.setTextSize(10);
            diagTv.setTextColor(Color.parseColor("#5f646f"));
            diagTv.setGravity(Gravity.CENTER);
            diagTv.setPadding(0, dp(16), 0, 0);
            // Diagnostics are capped at 300 characters by diag() and further clipped here to eight
            // lines on screen.
            diagTv.setMaxLines(8);

            col.addView(title);
            col.addView(body);
            col.addView(home);
            col.addView(retry);
            col.addView(diagTv);

            panel = col;
            // Splash and WebView are hidden so that only the panel is visible. The WebView stays
            // attached and can be revealed again by markPainted().
            if (splash != null) splash.setVisibility(View.GONE);
            if (web != null) web.setAlpha(0f);
            // Added last, so the panel sits above the splash and the WebView inside the
            // FrameLayout.
            root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            // Truly last resort: nothing else to do.
        }
    }

    void hidePanel() {
        try {
            // Checking the parent makes the call harmless when no panel is showing. Clearing the
            // field lets showPanel() build a new one later.
            if (panel != null && panel.getParent() != null) root.removeView(panel);
            panel = null;
        } catch (Throwable ignored) {}
    }

    /** A real page paint happened — show the UI, hide splash/panel, clear the watchdog. */
    void markPainted() {
        // May run on a Bridge thread, so only the flags and the handler removal happen here. All
        // view changes are posted to the UI thread below.
        painted = true;
        pageReady = true;
        // Cancels every pending watchdog post, including the extra one queued by the retry path.
        ui.removeCallbacks(watchdog);
        // A successful paint also removes any panel that was showing, so recovery happens on its
        // own if the page paints after a timeout.
        ui.post(new Runnable() { @Override public void run() {
            try {
                hidePanel();
                if (splash != null) splash.setVisibility(View.GONE);
                if (web != null) web.setAlpha(1f);
                // A clean paint clears any stale crash marker.
                prefs.edit().remove("lastCrash").apply();
            } catch (Throwable ignored) {}
        }});
    }

    void diag(String s) {
        if (s == null) return;
        try {
            // Newlines are flattened so the value stays one line in the panel. For example, "a\nb"
            // is stored as "a b".
            String line = s.replace('\n', ' ');
            // Values are capped at 300 characters, both in memory and in the stored preference.
            if (line.length() > 300) line = line.substring(0, 300);
            lastDiag = line;
            prefs.edit().putString("lastDiag", line).apply();
        } catch (Throwable ignored) {}
    }

    /** The handler installCrashHandler() last set, and the handler it passes crashes on to. */
    static Thread.UncaughtExceptionHandler crashTrap, crashTrapPrev;

    void installCrashHandler() {
        try {
            // The existing handler is captured so the normal crash handling can still run after
            // the marker is recorded. A trap left by an earlier instance of this activity is
            // replaced rather than wrapped, so recreated activities neither chain nor stay alive.
            Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler prev = cur == crashTrap ? crashTrapPrev : cur;
            crashTrapPrev = prev;
            Thread.setDefaultUncaughtExceptionHandler(crashTrap = new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    try {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String s = sw.toString();
                        int nl = s.indexOf('\n');
                        // Only the first line of the trace is kept, which is the exception's own
                        // description, capped at 300 characters.
                        if (nl > 0) s = s.substring(0, nl);
                        if (s.length() > 300) s = s.substring(0, 300);
                        prefs.edit().putString("lastCrash", "crash: " + s).apply();
                    } catch (Throwable ignored) {}
                    // Passing the exception on lets the process terminate as usual. This handler
                    // only records it.
                    if (prev != null) prev.uncaughtException(t, e);
                }
            });
        } catch (Throwable ignored) {}
    }

    // =====================================================================
    // WEBVIEWCLIENT — serve the page from the bundle/assets
    // =====================================================================

    class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                // serve() returns null for anything not on HOST, so outside URLs are loaded by the
                // WebView itself.
                return serve(request == null ? null : request.getUrl());
            } catch (Throwable t) {
                diag("intercept " + t);
                return null; // let the WebView handle the request itself
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                // Only failures of the top-level page open the panel. Errors from images, scripts
                // or fonts are ignored here.
                if (request != null && request.isForMainFrame()) {
                    diag("load error: " + (error == null ? "" : error.getDescription())
                            + " " + request.getUrl());
                    showPanel("الصفحة مش موجودة أو مش قادرة تتحمّل.");
                }
            } catch (Throwable ignored) {}
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try {
                if (request != null && request.isForMainFrame()) {
                    diag("http error: " + (errorResponse == null ? "" : errorResponse.getStatusCode())
                            + " " + request.getUrl());
                    showPanel("الصفحة رجّعت خطأ.");
                }
            } catch (Throwable ignored) {}
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            diag("render process gone");
            // A WebView whose renderer is gone can't load again: it is dropped and destroyed, so
            // the panel's retry builds a fresh one through startWeb().
            try { root.removeView(web); web.destroy(); } catch (Throwable ignored) {}
            web = null;
            showPanel("محرّك العرض قفل فجأة.");
            // Returning true tells the system the app handled the renderer loss, so the app
            // process itself is not killed.
            return true; // handled — don't kill the app
        }

        // The launcher never navigates the WebView away from its own page.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true for every request cancels every navigation the page starts, such as
            // link taps or location changes.
            return true;
        }
    }

    class Chrome extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            try {
                // Only error-level console messages are recorded, so warnings and logs do not
                // overwrite the last diagnostic.
                if (cm != null && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    diag("console: " + cm.message());
                }
            } catch (Throwable ignored) {}
            // Returning false leaves the default console handling in place.
            return false;
        }
    }

    // =====================================================================
    // JS BRIDGE
    // =====================================================================

    /** Methods exposed to the page as window.Native. */
    class Bridge {

        /** JSON [{p,l,i}, …] — installed apps with a LAUNCHER activity. */
        @JavascriptInterface
        public String apps() {
            // Any failure becomes an empty JSON array, so page script can always parse the result.
            try { return appsJson(); } catch (Throwable t) { return "[]"; }
        }

        @JavascriptInterface
        public void launch(final String pkg) {
            // Bridge methods run off the UI thread, so the activity start is posted to the main
            // handler.
            ui.post(new Runnable() { @Override public void run() {
                try {
                    // Returns null when the package has no launchable activity, which shows a
                    // toast instead of starting anything.
                    Intent in = getPackageManager().getLaunchIntentForPackage(pkg);
                    if (in == null) { toastNow("مش لاقي التطبيق ده"); return; }
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(in);
                } catch (Throwable t) { toastNow("مش قادر أفتح التطبيق"); }
            }});
        }

        /** Open the system home-app settings. */
        @JavascriptInterface
        public void homeSettings() {
            ui.post(new Runnable() { @Override public void run() { openHomeSettings(); } });
        }

        @JavascriptInterface
        public void appInfo(final String pkg) {
            ui.post(new Runnable() { @Override public void run() {
                try {
                    Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    in.setData(Uri.parse("package:" + pkg));
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                } catch (Throwable t) { toastNow("مش قادر أفتح معلومات التطبيق"); }
            }});
        }

        /** Set the backdrop named <name> as the phone wallpaper (bundled asset first,
         *  then the auto-updated bundle in files/). Off-thread. */
        @JavascriptInterface
        public void setWallpaper(final String name) {
            new Thread(new Runnable() { @Override public void run() {
                InputStream is = null;
                try {
                    // A name must be 1–40 characters. Anything else throws and ends in the failure
                    // toast.
                    if (name == null || name.length() == 0 || name.length() > 40) throw new Exception("bad name");
                    // The bundled asset is tried first and the downloaded copy only if that open
                    // fails, whichever bundle is currently being served.
                    try { is = getAssets().open("www/backdrops/" + name + ".jpg"); }
                    catch (Throwable e1) {
                        is = new FileInputStream(new File(getFilesDir(), "www/backdrops/" + name + ".jpg"));
                    }
                    WallpaperManager.getInstance(MainActivity.this).setStream(is);
                    toastNow("اتغيّرت خلفية الموبايل");
                } catch (Throwable t) {
                    toastNow("مش قادر أغيّر الخلفية");
                } finally {
                    if (is != null) try { is.close(); } catch (Throwable ignored) {}
                }
            }}).start();
        }

        @JavascriptInterface
        public String prefs() {
            // The page's settings string is stored and returned as is, defaulting to "{}". Parsing
            // is left to the page.
            return prefs.getString("ui", "{}");
        }

        @JavascriptInterface
        public void setPrefs(final String json) {
            // A null value or one shorter than two characters is stored as "{}". Any other string
            // is kept unchanged, even if it is not valid JSON.
            prefs.edit().putString("ui", (json == null || json.length() < 2) ? "{}" : json).apply();
        }

        /** Status-bar height in CSS px. */
        @JavascriptInterface
        public int insetTop() { return dimenCss("status_bar_height"); }

        /** Nav-bar height in CSS px. */
        @JavascriptInterface
        public int insetBottom() { return dimenCss("navigation_bar_height"); }

        /**
         * Returns -1 until the battery receiver registered in onResume has delivered a reading.
         */
        @JavascriptInterface
        public int battery() { return batteryPct; }

        @JavascriptInterface
        public void ready() {
            // Stops the watchdog but leaves painted false, so the WebView stays invisible behind
            // the splash until painted() is also called.
            pageReady = true;
            ui.removeCallbacks(watchdog);
        }

        @JavascriptInterface
        public void painted() { markPainted(); }

        @JavascriptInterface
        public void jsError(String msg) {
            // The diagnostic is recorded right away on the calling thread. The panel itself is
            // built later on the UI thread.
            diag("js: " + msg);
            // Bridge calls arrive off the UI thread; views must be touched on it.
            ui.post(new Runnable() { @Override public void run() {
                showPanel("في مشكلة في الشاشة.");
            }});
        }

        /** Manual update check from the page. */
        @JavascriptInterface
        public void checkUpdate() { MainActivity.this.checkUpdate(true); }

        @JavascriptInterface
        public void toast(final String msg) { toastNow(msg); }

        /** "1.0.3 (4)" */
        @JavascriptInterface
        public String version() { return VERSION_NAME + " (" + VERSION_CODE + ")"; }
    }

    // =====================================================================
    // LIFECYCLE / IMMERSION / RELOAD
    // =====================================================================

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent i) {
            // Both extras default to -1, so a broadcast missing either value is ignored.
            int lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The level is scaled to a percentage. For example, level 150 with scale 200 gives
            // round(75.0) = 75.
            if (lvl >= 0 && scale > 0) batteryPct = Math.round(lvl * 100f / scale);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering for the battery-changed broadcast delivers its current sticky value
        // immediately, so batteryPct is filled soon after resume.
        try { registerReceiver(batteryReceiver, f); } catch (Throwable ignored) {}
        if (web != null) {
            web.onResume();
            web.resumeTimers();
            // Nudge the page to refresh its clock and app grid (no-ops if the hooks are absent).
            web.evaluateJavascript("window.__tick&&window.__tick();",null);
            // Each script checks that its hook exists before calling it, so a page without these
            // functions is unaffected.
            web.evaluateJavascript("window.__refreshApps&&window.__refreshApps();",null);
        }
        // Periodic update check, at most every 30 minutes.
        long now = System.currentTimeMillis();
        // lastUpdateCheck starts at 0 and is not persisted, so the first resume of each activity
        // instance always checks. After that the gap must exceed 1,800,000 ms.
        if (now - lastUpdateCheck > 30L * 60L * 1000L) {
            lastUpdateCheck = now;
            checkUpdate(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Wrapped because unregistering a receiver that is not registered throws.
        try { unregisterReceiver(batteryReceiver); } catch (Throwable ignored) {}
        if (web != null) web.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the watchdog and any pending posts before the WebView is destroyed, so none of
        // them runs against a destroyed view.
        ui.removeCallbacksAndMessages(null);
        if (web != null) { try { web.destroy(); } catch (Throwable ignored) {} }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // A launcher's Back has nowhere to go. Let the page consume it once painted;
        // otherwise open the home settings. Never exit the launcher.
        if (web != null && painted) {
            // Back goes to the page only after a paint. Before that, or if the script call throws,
            // the home settings open.
            try { web.evaluateJavascript("window.__back&&window.__back();", null); }
            catch (Throwable t) { openHomeSettings(); }
        } else {
            openHomeSettings();
        }
    }

    // =====================================================================
    // ACTIONS
    // =====================================================================

    void toastNow(final String s) {
        // Posting to the main handler lets any thread, including Bridge and worker threads, show a
        // toast.
        ui.post(new Runnable() { @Override public void run() {
            try { Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
        }});
    }

    /** Open the home-app settings. Fallback chain so it never throws. */
    void openHomeSettings() {
        // startActivity throws when no activity handles the intent. Each attempt therefore falls
        // through to a broader settings screen, and the toast is the last step.
        try {
            Intent in = new Intent(Settings.ACTION_HOME_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            return;
        } catch (Throwable ignored) {}
        try {
            Intent in = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            return;
        } catch (Throwable ignored) {}
        try {
            Intent in = new Intent(Settings.ACTION_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            return;
        } catch (Throwable ignored) {}
        toastNow("افتح الإعدادات ← التطبيقات ← التطبيقات الافتراضية");
    }

    // ---------------- apps: stale-while-revalidate -----------------------
    // appsJson() returns instantly from a cache (or a label-only list) and
    // refreshAppsAsync() builds the icon grid off-thread, caches it, and pushes it
    // to the page when it differs.

    /** Instant JSON: cached full grid → cached label-only grid → freshly built label-only list. */
    String appsJson() {
        // Strings of 10 characters or fewer, such as "[]", count as no cache.
        String full = prefs.getString("appsJson", null);
        // A cached full grid is returned at once, and the icon grid is rebuilt in the background
        // so installed or removed apps reach the page through refreshAppsAsync().
        if (full != null && full.length() > 10) { refreshAppsAsync(); return full; } // cached full grid, instant
        String light = prefs.getString("appsFast", null);
        // The label-only list is returned while icons are rebuilt in the background.
        // refreshAppsAsync() will push the full grid if it differs.
        if (light != null && light.length() > 10) { refreshAppsAsync(); return light; }
        // With no cache at all, a label-only list is built synchronously on the calling thread and
        // saved for next time.
        String quick = buildAppsJson(false); // label-only, no drawables
        prefs.edit().putString("appsFast", quick).apply();
        refreshAppsAsync();                  // icon grid built off-thread, pushed later
        return quick;
    }

    /** The app grid from the package manager as JSON, sorted by Arabic collation.
     *  withIcons=false leaves the icon field empty. */
    String buildAppsJson(boolean withIcons) {
        PackageManager pm = getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN, null);
        home.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        // If the query throws, the list stays empty and the result is "[]".
        try { list = pm.queryIntentActivities(home, 0); } catch (Throwable ignored) {}

        // Dedup by package, skipping nulls and this launcher itself.
        HashMap<String, ResolveInfo> seen = new HashMap<String, ResolveInfo>();
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo ri = list.get(i);
            if (ri == null || ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
            String pn = ri.activityInfo.packageName;
            // Only the first launcher activity of each package is kept, so a package with two
            // entry points appears once. This launcher's own package is excluded.
            if (!seen.containsKey(pn) && !pn.equals(getPackageName())) seen.put(pn, ri);
        }
        ArrayList<ResolveInfo> unique = new ArrayList<ResolveInfo>(seen.values());

        // Labels are ordered by Arabic collation rather than by raw char values.
        final Collator col = Collator.getInstance(new Locale("ar"));
        try {
            // The comparator loads both labels on every comparison. If sorting throws, the HashMap
            // order is kept.
            Collections.sort(unique, new Comparator<ResolveInfo>() {
                @Override public int compare(ResolveInfo a, ResolveInfo b) {
                    String la = String.valueOf(a.loadLabel(pm));
                    String lb = String.valueOf(b.loadLabel(pm));
                    return col.compare(la, lb);
                }
            });
        } catch (Throwable ignored) {}

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (int i = 0; i < unique.size(); i++) {
            ResolveInfo ri = unique.get(i);
            String pkg = ri.activityInfo.packageName;
            String label;
            // A label that fails to load falls back to the package name, so every entry has a
            // non-empty "l".
            try { label = String.valueOf(ri.loadLabel(pm)); } catch (Throwable t) { label = pkg; }
            String iconUri = "";
            if (withIcons) {
                // Icons only when explicitly requested (off-thread refresh path).
                try { iconUri = iconDataUri(ri.loadIcon(pm)); } catch (Throwable ignored) { iconUri = ""; }
            }
            // The separator is written before every entry except the first, so the array has no
            // trailing comma.
            if (!first) sb.append(',');
            first = false;
            // Each entry becomes {"p":pkg,"l":label,"i":icon}. Package and label pass through
            // esc(), while the icon is written raw; it is either empty or a base64 data URI.
            sb.append("{\"p\":\"").append(esc(pkg))
              .append("\",\"l\":\"").append(esc(label))
              .append("\",\"i\":\"").append(iconUri)
              .append("\"}");
        }
        sb.append(']');
        return sb.toString();
    }

    /** Renders the drawable to a 96px PNG data URI. */
    String iconDataUri(Drawable d) {
        try {
            // Every icon is drawn into a 96×96 ARGB bitmap whatever its native size, so all grid
            // entries share one resolution.
            final int SZ = 96;
            Bitmap bmp = Bitmap.createBitmap(SZ, SZ, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, SZ, SZ);
            d.draw(c);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            // The bitmap is recycled right after compression. Its pixels are no longer needed once
            // the bytes are in bos.
            bmp.recycle();
            return "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Read a system dimen and convert px → CSS px using the display density. */
    int dimenCss(String name) {
        try {
            // getIdentifier returns 0 when the system has no dimen with that name, and this method
            // then returns 0.
            int id = getResources().getIdentifier(name, "dimen", "android");
            if (id <= 0) return 0;
            int px = getResources().getDimensionPixelSize(id);
            float d = getResources().getDisplayMetrics().density;
            // Pixels are divided by density to get CSS px. For example, 63 px at density 2.625
            // gives 24.
            return Math.round(px / d);
        } catch (Throwable t) {
            return 0;
        }
    }

    static String esc(String s) {
        // A null value is written as an empty JSON string.
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quotes and backslashes are escaped, and newlines become spaces. For example, a"b
            // becomes a\"b.
            if (c == '"' || c == '\\') { o.append('\\').append(c); }
            else if (c == '\n') { o.append(' '); }
            else { o.append(c); }
        }
        return o.toString();
    }

    /**
     * Rebuild the app grid with icons off the UI thread, cache it (plus its
     * label-only copy) and, only if it changed, hand it to the page.
     */
    void refreshAppsAsync() {
        // Runs on a new thread because loading and encoding every icon is slow.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final String json = buildAppsJson(true); // icons, off the UI thread
                    // The previous full grid is read before it is overwritten, so the change test
                    // below compares old against new.
                    String prev = prefs.getString("appsJson", "");
                    prefs.edit().putString("appsJson", json).putLong("appsTs", System.currentTimeMillis()).apply();
                    // The label-only cache is derived from the same build, so both caches always
                    // describe the same app list.
                    prefs.edit().putString("appsFast", fastJson(json)).apply();
                    // The page is updated only when the grid changed and a WebView exists. The
                    // call is posted because evaluateJavascript must run on the UI thread.
                    if (!json.equals(prev) && web != null) {
                        ui.post(new Runnable() { @Override public void run() {
                            try { web.evaluateJavascript("window.__setApps&&window.__setApps("+jsStr(json)+");", null); } catch (Throwable ignored) {}
                        }});
                    }
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    /** The label-only copy: the grid JSON with every icon value emptied. */
    static String fastJson(String json) {
        // cheap strip of the "i":"data:…" value to keep the first cache paint fast.
        StringBuilder o = new StringBuilder(json.length());
        int i = 0;
        while (i < json.length()) {
            // Finds the next icon key. When none remains, the rest of the input is copied and the
            // loop ends.
            int k = json.indexOf("\"i\":\"", i);
            if (k < 0) { o.append(json, i, json.length()); break; }
            // Copies everything before the key, then writes the key with an empty value in place
            // of the original.
            o.append(json, i, k).append("\"i\":\"\"");
            // The search starts after the five-character key, so e is the quote that closes the
            // icon value. For example, "i":"data:xyz"} resumes at }, giving "i":""}.
            int e = json.indexOf('"', k + 5);
            // If the closing quote is missing, the output ends at the emptied key.
            if (e < 0) break;
            i = e + 1;
        }
        return o.toString();
    }

    /** JSON-string-escape for injecting the grid into evaluateJavascript. */
    static String jsStr(String s) {
        // Produces a quoted JavaScript string literal. For example, a"b\n becomes "a\"b\n", with
        // the newline written as the two characters \ and n.
        StringBuilder o = new StringBuilder(s.length() + 16);
        o.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Other control characters below 0x20 are replaced by a space, so the literal stays on
            // one line.
            if (c == '"' || c == '\\') o.append('\\').append(c);
            else if (c == '\n') o.append("\\n");
            else if (c < 0x20) o.append(' ');
            else o.append(c);
        }
        o.append('"');
        return o.toString();
    }

    // =====================================================================
    // ASSET RESPONDER — asset/file lookup + MIME + path traversal guard
    // =====================================================================

    /** Map an appassets.local URL to an asset/file response, or null (not ours). */
    WebResourceResponse serve(Uri url) {
        // Called from shouldInterceptRequest, which the WebView runs on a background thread.
        if (url == null) return null;
        try {
            String host = url.getHost();
            // The host comparison ignores case. Any other host returns null, so the WebView loads
            // it normally.
            if (host == null || !HOST.equalsIgnoreCase(host)) return null;
            String path = url.getPath();
            // The bare origin maps to index.html. Leading slashes are then stripped, so
            // "/css/a.css" becomes "css/a.css". A path containing ".." returns null and is not
            // served from the bundle.
            if (path == null || path.length() == 0 || "/".equals(path)) path = "/index.html";
            while (path.startsWith("/")) path = path.substring(1);
            // Path traversal guard.
            if (path.indexOf("..") >= 0) return null;
            // A missing file gets a real 404 with an empty body instead of null, so the WebView
            // does not try the network for this host.
            InputStream is = openAsset(path);
            if (is == null) { diag("asset 404: " + path); return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])); }
            return new WebResourceResponse(mimeFor(path), "utf-8", 200, "OK", null, is);
        } catch (Throwable t) {
            diag("serve failed: " + t);
            return null;
        }
    }

    /** Resolve a bundle-relative path: auto-updated files/www first (if in use), then assets/www/. */
    InputStream openAsset(String rel) {
        try {
            // Files found in the downloaded bundle take priority. A file absent there still falls
            // back to the bundled asset of the same path.
            if (fromFiles) {
                File f = new File(new File(getFilesDir(), "www"), rel);
                if (f.isFile()) return new FileInputStream(f);
            }
            // An asset that is missing throws, and the catch turns that into null, which serve()
            // reports as a 404.
            return getAssets().open("www/" + rel);
        } catch (Throwable t) {
            return null;
        }
    }

    static String mimeFor(String path) {
        // Lowercasing with Locale.US keeps the suffix checks independent of the device language,
        // so ".JS" matches ".js".
        String p = path.toLowerCase(Locale.US);
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        // Any unlisted extension is sent as generic binary.
        return "application/octet-stream";
    }

    // =====================================================================
    // AUTO-UPDATE — refresh only the web bundle in files/www/.
    //     The native shell never replaces itself.
    // =====================================================================

    void unusedShowFallbackMarker() {}

    void checkUpdate(final boolean manual) {
        // Only one update runs at a time. A second request while one is running is dropped, and
        // only a manual request gets a toast.
        if (updating) { if (manual) toastNow("بيدوّر بالفعل…"); return; }
        // Set on the caller's thread before the worker starts, so two quick calls cannot both pass
        // the check above.
        updating = true;
        new Thread(new Runnable() { @Override public void run() {
            try {
                // version.json is limited to 200,000 bytes. A larger response, an HTTP error or
                // invalid JSON all end in the catch.
                String verJson = httpGet(BASE_URL + "version.json", 200000);
                JSONObject ver = new JSONObject(verJson);
                // A missing "build" reads as 0, which never exceeds the local build, so no update
                // follows.
                int remoteBuild = ver.optInt("build", 0);
                // The stored build number wins over VERSION_CODE once an update has been
                // installed.
                int localBuild = prefs.getInt("build", VERSION_CODE);
                // For example, remote 5 against local 4 proceeds, while remote 4 or lower stops
                // here. The return still passes through the finally block, which clears updating.
                if (remoteBuild <= localBuild) {
                    if (manual) toastNow("إنت على أحدث نسخة");
                    return;
                }
                // The zip name, checksum and size all come from version.json. An empty checksum or
                // a size of 0 turns that check off in download().
                String zipName = ver.optString("zip", "www.zip");
                String sha = ver.optString("sha256", "");
                long size = ver.optLong("size", 0);

                // Download the whole bundle, checked against the advertised size/SHA-256.
                File tmp = new File(getFilesDir(), "www.zip.part");
                // Throws on a size or checksum mismatch, so nothing is unpacked from a bundle that
                // failed verification.
                download(BASE_URL + zipName, tmp, size, sha);

                // Unzip into a fresh staging dir, then swap it in.
                File stage = new File(getFilesDir(), "www-new");
                // Leftovers from an earlier failed attempt are removed first, so the staging
                // directory holds only this bundle.
                deleteTree(stage);
                unzip(tmp, stage);

                // A bundle without index.html at its root is rejected before the live copy is
                // touched.
                if (!new File(stage, "index.html").isFile()) {
                    throw new Exception("bad bundle");
                }
                File live = new File(getFilesDir(), "www");
                // The live bundle is deleted before the rename, which needs the target name to be
                // free.
                deleteTree(live);
                // If the rename fails, the live directory is already gone. load() then finds no
                // index.html and serves the bundled assets.
                if (!stage.renameTo(live)) {
                    throw new Exception("rename failed");
                }
                // The build number and the switch to the updated bundle are saved only after the
                // swap succeeded.
                prefs.edit().putInt("build", remoteBuild).putBoolean("useUpdated", true).apply();
                try { tmp.delete(); } catch (Throwable ignored) {}
                // load() runs on the UI thread and picks up the new files through fromFiles.
                ui.post(new Runnable() { @Override public void run() {
                    toastNow("اتحدّثت الشاشة");
                    load();
                }});
            } catch (Throwable t) {
                // Automatic checks fail silently. Only a manual check tells the user.
                if (manual) toastNow("التحديث مش متاح دلوقتي");
            } finally {
                // Always cleared, whether the check returned early, succeeded or threw, so later
                // checks can run.
                updating = false;
            }
        }}).start();
    }

    // ---- light primitives (no third-party HTTP/JSON/Zip libs) ------------

    String httpGet(String urlStr, int maxBytes) throws Exception {
        // The caller runs this on a worker thread. A response status of 400 or higher makes
        // getInputStream throw, which the caller catches.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        // Asks intermediate caches not to serve a stale version.json or bundle.
        c.setRequestProperty("Cache-Control", "no-cache");
        InputStream is = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n; int total = 0;
        // The read stops as soon as the running total passes maxBytes. For example, with a
        // 200,000-byte cap, a 250,000-byte response throws partway through.
        try {
            while ((n = is.read(buf)) > 0) { total += n; if (total > maxBytes) throw new Exception("too big"); bo.write(buf, 0, n); }
        } finally { is.close(); c.disconnect(); }
        // The body is decoded as UTF-8 regardless of any charset the server reports.
        return new String(bo.toByteArray(), "UTF-8");
    }

    void download(String urlStr, File out, long expected, String expectSha) throws Exception {
        // Streams the response straight into the file while hashing it, so the whole bundle is
        // never held in memory.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Cache-Control", "no-cache");
        InputStream is = c.getInputStream();
        FileOutputStream fo = new FileOutputStream(out);
        // The digest is fed the same chunks that are written, so it covers exactly the bytes in
        // the file.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[16384];
        int n; long total = 0;
        try {
            while ((n = is.read(buf)) > 0) {
                fo.write(buf, 0, n);
                md.update(buf, 0, n);
                total += n;
                // A download larger than 60 MiB is aborted with both streams closed.
                if (total > 60L * 1024L * 1024L) throw new Exception("too big");
            }
        } finally { is.close(); fo.flush(); fo.close(); c.disconnect(); }
        // The size check runs only when version.json gave a positive size.
        if (expected > 0 && total != expected) throw new Exception("size mismatch");
        // Checksums of 10 characters or fewer are treated as absent, and the hash is not compared.
        if (expectSha != null && expectSha.length() > 10) {
            StringBuilder hex = new StringBuilder();
            byte[] d = md.digest();
            // Each byte is written as two lowercase hex digits, such as 0x0a as "0a". The
            // comparison ignores case, so an uppercase checksum also matches.
            for (int i = 0; i < d.length; i++) hex.append(String.format("%02x", d[i] & 0xff));
            if (!hex.toString().equalsIgnoreCase(expectSha)) throw new Exception("sha mismatch");
        }
    }

    void unzip(File zipFile, File dest) throws Exception {
        // The destination is created if needed. Failing to create it aborts the unzip.
        if (!dest.isDirectory() && !dest.mkdirs()) throw new Exception("mkdir");
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry e; int entries = 0; byte[] buf = new byte[16384];
            while ((e = zis.getNextEntry()) != null) {
                // Archives with more than 4000 entries are rejected as a whole.
                if (++entries > 4000) throw new Exception("too many entries");
                String name = e.getName();
                // Entries whose name contains ".." are skipped and never written.
                if (name.indexOf("..") >= 0) continue; // traversal guard
                File out = new File(dest, name);
                // Directory entries only create folders. Files in folders with no directory entry
                // of their own get their parents created below.
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                // Creates any missing parent folders before the file is opened for writing.
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
                FileOutputStream fo = new FileOutputStream(out);
                try {
                    int n; long per = 0;
                    while ((n = zis.read(buf)) > 0) {
                        per += n;
                        // Each entry is limited to 40 MiB of decompressed data. Going past it
                        // aborts the whole unzip.
                        if (per > 40L * 1024L * 1024L) throw new Exception("entry too big");
                        fo.write(buf, 0, n);
                    }
                    fo.flush();
                } finally { fo.close(); }
            }
        } finally { zis.close(); }
    }

    /**
     * Deletes depth-first because File.delete removes only empty directories. listFiles can return
     * null, which is skipped, and all errors are swallowed, so a partial delete goes unreported.
     */
    static void deleteTree(File f) {
        try {
            if (f == null || !f.exists()) return;
            if (f.isDirectory()) {
                File[] kids = f.listFiles();
                if (kids != null) for (int i = 0; i < kids.length; i++) deleteTree(kids[i]);
            }
            f.delete();
        } catch (Throwable ignored) {}
    }
}
