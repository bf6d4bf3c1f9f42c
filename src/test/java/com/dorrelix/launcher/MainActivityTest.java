/*
 * Drives MainActivity under Robolectric as the home launcher and exercises its asset serving,
 * watchdog and recovery panel, error diagnostics, JavaScript bridge, app list, launching,
 * wallpaper, battery, lifecycle, back handling and bundle updates. Each test begins with start(),
 * which builds the activity from a HOME intent, waits for its resume-time update check and fetches
 * the "Native" bridge object that the page script calls. Before each test a local HTTP server is
 * started over a temporary folder and MainActivity.BASE_URL is pointed at it. After each test the
 * server is stopped and the default uncaught-exception handler is restored. Results from worker
 * threads are observed by pumping the main looper through until(), idle() and idleFor().
 */
package com.dorrelix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    HttpServer host;
    /**
     * Temporary folder the host serves; publish() writes version.json and the zips it names here.
     */
    File hostDir;
    /**
     * Default handler captured before the activity can install its own, so the crash test does not
     * leak a handler into later tests.
     */
    Thread.UncaughtExceptionHandler crashHandler;
    /**
     * Set by start(); a and n stay null until a test calls it.
     */
    MainActivity a;
    MainActivity.Bridge n;

    /**
     * BASE_URL is static, so it must be set before start() for onResume's update check to reach
     * this server rather than the real one.
     */
    @Before
    public void pointUpdatesAtTheStandIn() throws Exception {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        hostDir = Files.createTempDirectory("update-host").toFile();
        // Port 0 lets the OS choose a free port, so the URL is built from the port the server
        // actually bound.
        host = UpdateHost.start(hostDir, 0);
        MainActivity.BASE_URL = "http://127.0.0.1:" + host.getAddress().getPort() + "/";
    }

    @After
    public void stopTheStandIn() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        host.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** Starts the launcher as Android's HOME intent does, and waits out onResume's update check. */
    ActivityController<MainActivity> start() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup() runs the activity through create, start and resume, which is where the update
        // check begins.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        a = controller.get();
        // Waiting for the updating flag to clear keeps later assertions from racing the background
        // update check.
        until(() -> !a.updating);
        // Same interface name the bundled page calls, as the Native.painted() check in the first
        // test shows.
        n = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Native");
        return controller;
    }

    /**
     * Runs only tasks already due; idleFor also advances the clock, which fires delayed posts such
     * as the watchdog.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until worker threads have delivered what the condition waits for. */
    static void until(BooleanSupplier condition) {
        // 1000 rounds with a 10 ms sleep allow roughly ten seconds of wall time. Each round idles
        // first, so results a worker posted to the main thread run before the condition is
        // checked.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /**
     * Child 4 of the panel is the diagnostic TextView; its second line holds the reason and later
     * lines hold extra detail such as a recorded crash.
     */
    String diagLine() { return ((TextView) ((ViewGroup) a.panel).getChildAt(4)).getText().toString(); }

    /**
     * Tests use index 2, which opens home settings, and index 3, which hides the panel and
     * reloads.
     */
    View panelButton(int index) { return ((ViewGroup) a.panel).getChildAt(index); }

    Intent nextStarted() { return shadowOf(a).getNextStartedActivity(); }

    static String body(WebResourceResponse r) throws Exception {
        // readAllBytes drains the stream, so each response body can be read only once.
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void write(File f, byte[] data) throws Exception {
        // mkdirs lets nested paths such as www/index.html be written into a fresh files dir.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }

    /**
     * Minimal request for the client callbacks: mainFrame decides whether an error counts as a
     * page failure, and the headers are null.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Installs a launchable activity, found both in the app list and by getLaunchIntentForPackage. */
    void addApp(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        // nonLocalizedLabel supplies the label without needing a resource lookup.
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        // Registered twice: the null-package intent matches the app-list query, and the
        // package-specific intent matches what getLaunchIntentForPackage resolves.
        for (String only : new String[] {null, pkg}) {
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(only), ri);
        }
    }

    // ---- job 1 and 16: start as the home app and load the bundled page ----

    @Test
    public void startsAsTheHomeAppAndLoadsTheBundledPage() throws Exception {
        start();
        // Resolving the activity's own HOME intent checks that the manifest declares MainActivity
        // as a home activity.
        ResolveInfo home = a.getPackageManager().resolveActivity(a.getIntent(), 0);
        assertEquals(MainActivity.class.getName(), home.activityInfo.name);
        assertEquals("https://appassets.local/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        // The page is answered by request interception rather than the network, and its body must
        // call Native.painted() to reveal itself.
        WebResourceResponse page = shadowOf(a.web).getWebViewClient()
                .shouldInterceptRequest(a.web, request("https://appassets.local/index.html", true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("Native.painted()"));
    }

    // ---- job 2: serving ----

    @Test
    public void servesBundledOrUpdatedFilesAndLeavesOthersAlone() throws Exception {
        start();
        // Other hosts yield null so the WebView loads them itself, and a ".." path is refused the
        // same way instead of reaching app-private files.
        assertNull(a.serve(Uri.parse("https://example.org/index.html")));
        assertNull(a.serve(Uri.parse("https://appassets.local/../shared_prefs/shashati.xml")));
        // A missing file on the asset host gives 404 rather than null. The host match ignores
        // case, and mimeFor matches extensions case-insensitively, falling back to octet-stream.
        assertEquals(404, a.serve(Uri.parse("https://appassets.local/missing.css")).getStatusCode());
        assertEquals("image/jpeg", a.serve(Uri.parse("https://APPASSETS.local/backdrops/night.jpg")).getMimeType());
        assertEquals("text/css", MainActivity.mimeFor("a/B.CSS"));
        assertEquals("font/woff2", MainActivity.mimeFor("f.woff2"));
        assertEquals("application/octet-stream", MainActivity.mimeFor("data.bin"));

        // The updated file alone changes nothing; only after useUpdated is set and load() runs
        // again is the copy in files/www served.
        write(new File(a.getFilesDir(), "www/index.html"), "updated".getBytes(StandardCharsets.UTF_8));
        a.load();
        assertFalse(body(a.serve(Uri.parse("https://appassets.local/"))).equals("updated"));
        a.prefs.edit().putBoolean("useUpdated", true).apply();
        a.load();
        assertEquals("updated", body(a.serve(Uri.parse("https://appassets.local/"))));
        // a file the update lacks still comes from the bundle
        assertEquals(200, a.serve(Uri.parse("https://appassets.local/backdrops/pine.jpg")).getStatusCode());
        // With the updated index.html deleted, load() falls back to the bundle even though
        // useUpdated is still true.
        new File(a.getFilesDir(), "www/index.html").delete();
        a.load();
        assertFalse(a.fromFiles);
    }

    // ---- job 3: paint and ready ----

    @Test
    public void readyStopsTheWatchdogAndPaintRevealsThePage() {
        start();
        // ready() cancels the watchdog, so no panel appears after 7 s, but the page stays at alpha
        // 0 until painted() reveals it and hides the splash.
        n.ready();
        idleFor(7000);
        assertNull(a.panel);
        assertEquals(0f, a.web.getAlpha(), 0f);
        n.painted();
        idle();
        assertEquals(1f, a.web.getAlpha(), 0f);
        assertEquals(View.GONE, a.splash.getVisibility());
    }

    // ---- job 4: watchdog and the recovery panel ----

    @Test
    public void watchdogRetriesTheUpdatedBundleOnceThenShowsThePanel() throws Exception {
        // Written before the activity exists, so the first load picks the updated bundle.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "www/index.html"), new byte[] {'x'});
        RuntimeEnvironment.getApplication().getSharedPreferences("shashati", 0)
                .edit().putBoolean("useUpdated", true).commit();
        start();
        assertTrue(a.fromFiles);
        // The first timeout at 6 s does not show the panel: it clears useUpdated and reloads the
        // bundle. The second timeout, 10.5 s in total, shows the panel with a watchdog diagnostic.
        idleFor(6000);
        assertFalse(a.fromFiles);
        assertFalse(a.prefs.getBoolean("useUpdated", true));
        assertNull(a.panel);
        idleFor(4500);
        assertTrue(diagLine().contains("watchdog"));

        // Button 3 hides the panel and reloads, which re-arms the watchdog; the panel returns 6 s
        // later unless painted() removes it.
        panelButton(2).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
        panelButton(3).performClick();
        assertNull(a.panel);
        idleFor(6000);
        assertTrue(a.panel.getParent() != null);
        n.painted();
        idle();
        assertNull(a.panel);
        assertEquals(1f, a.web.getAlpha(), 0f);
    }

    // ---- job 5: errors and the diagnostic line ----

    @Test
    public void errorsShowThePanelWithTheirDiagnostic() {
        start();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // A failed subresource is ignored; only a main-frame failure shows the panel.
        client.onReceivedError(a.web, request("https://appassets.local/x.png", false), null);
        assertNull(a.panel);
        client.onReceivedError(a.web, request("https://appassets.local/index.html", true), null);
        assertTrue(diagLine().contains("load error:"));
        a.hidePanel();
        client.onReceivedHttpError(a.web, request("https://appassets.local/index.html", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertTrue(diagLine().contains("http error: 500"));
        a.hidePanel();
        WebView dead = a.web;
        // Returning true marks the render crash as handled. On retry the dead WebView is destroyed
        // and detached, and a new one is attached to root and loads the index.
        assertTrue(client.onRenderProcessGone(dead, null));
        assertEquals("render process gone", diagLine().split("\n")[1]);
        panelButton(3).performClick();
        assertTrue(shadowOf(dead).wasDestroyCalled() && dead.getParent() == null && a.web.getParent() == a.root);
        assertEquals("https://appassets.local/index.html", shadowOf(a.web).getLastLoadedUrl());
        // jsError reaches the panel through a main-thread post, hence the idle.
        n.jsError("boom");
        idle();
        assertTrue(diagLine().endsWith("js: boom"));
        // A console error only updates lastDiag, which shows up in the next diagnostic.
        shadowOf(a.web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("bad", "a.js", 1, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("console: bad", a.lastDiag);
    }

    @Test
    public void aCrashIsTheNextRunsDiagnosticUntilAPaint() {
        // Cleared so the handler read back afterwards is the one the activity installs.
        Thread.setDefaultUncaughtExceptionHandler(null);
        start();
        // The crash is recorded in prefs under lastCrash. The next start() shows it in the
        // diagnostic until a paint clears it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                Thread.currentThread(), new IllegalStateException("boom"));
        start();
        a.showPanel("x");
        assertTrue(diagLine().endsWith("crash: java.lang.IllegalStateException: boom"));
        n.painted();
        idle();
        assertFalse(a.prefs.contains("lastCrash"));
    }

    // ---- job 6: the app list ----

    @Test
    public void listsAppsSortedOncePerPackageWithoutTheLauncherThenPushesIcons() throws Exception {
        start();
        // Added out of label order, with com.a twice and the launcher itself included. The result
        // has two entries, one per package, sorted so that ألبوم comes before بريد.
        addApp("com.b", "بريد");
        addApp("com.a", "ألبوم");
        addApp("com.a", "ألبوم تاني");
        addApp(a.getPackageName(), "شاشتي");
        JSONArray quick = new JSONArray(n.apps());
        assertEquals(2, quick.length());
        assertEquals("com.a", quick.getJSONObject(0).getString("p"));
        assertEquals("بريد", quick.getJSONObject(1).getString("l"));
        // The first answer has empty icons; icons arrive later through window.__setApps.
        assertEquals("", quick.getJSONObject(0).getString("i"));

        // After the push, the full JSON with data-URI icons is cached in prefs, alongside a
        // fastJson copy stripped of them.
        until(() -> String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript()).startsWith("window.__setApps"));
        String full = a.prefs.getString("appsJson", "");
        assertTrue(full.contains("\"i\":\"data:image/png;base64,"));
        assertEquals(MainActivity.fastJson(full), a.prefs.getString("appsFast", null));
        assertFalse(MainActivity.fastJson(full).contains("data:"));
        assertEquals(full, n.apps());
        addApp("com.c", "تقويم");
        // The cached answer is returned even after com.c is installed; the new app appears only
        // through a later background push.
        assertEquals(full, n.apps());
        until(() -> String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript()).contains("com.c"));
    }

    // ---- jobs 7 and 8: launching and settings ----

    @Test
    public void launchesAppsAndOpensTheirInfo() {
        start();
        addApp("com.a", "ألبوم");
        // Launching runs through a main-thread post, hence the idle before checking the started
        // activity.
        n.launch("com.a");
        idle();
        assertEquals("com.a", nextStarted().getComponent().getPackageName());
        // An unknown package produces a toast instead of a launch.
        n.launch("com.none");
        idle();
        assertEquals("مش لاقي التطبيق ده", ShadowToast.getTextOfLatestToast());
        n.appInfo("com.a");
        idle();
        Intent info = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.a", info.getDataString());
    }

    @Test
    public void homeSettingsFallBackToBroaderScreens() {
        start();
        n.homeSettings();
        idle();
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
        // Once checkActivities is on, startActivity throws for unresolvable intents. Home settings
        // then falls back to a toast, and to ACTION_SETTINGS once that intent resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        n.homeSettings();
        idle();
        assertEquals("افتح الإعدادات ← التطبيقات ← التطبيقات الافتراضية", ShadowToast.getTextOfLatestToast());
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        n.homeSettings();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }

    // ---- job 9: wallpaper ----

    @Test
    public void setsABundledBackdropAsTheWallpaper() {
        start();
        // The wallpaper is set in the background and confirmed by a toast; an empty backdrop name
        // produces the failure toast.
        n.setWallpaper("night");
        until(() -> "اتغيّرت خلفية الموبايل".equals(ShadowToast.getTextOfLatestToast()));
        n.setWallpaper("");
        until(() -> "مش قادر أغيّر الخلفية".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- jobs 10, 11 and 15: prefs, insets, battery, toast, version ----

    @Test
    public void bridgeKeepsPrefsAndReportsInsetsBatteryAndVersion() {
        start();
        n.setPrefs("{\"bg\":\"pine\"}");
        assertEquals("{\"bg\":\"pine\"}", n.prefs());
        // An empty prefs string reads back as "{}".
        n.setPrefs("");
        assertEquals("{}", n.prefs());
        assertTrue(n.insetTop() > 0);
        // 150 out of 200 reports 75 percent.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200));
        idle();
        assertEquals(75, n.battery());
        n.toast("أهلا");
        idle();
        assertEquals("أهلا", ShadowToast.getTextOfLatestToast());
        // Version is reported as name, then the build code in parentheses.
        assertEquals("1.0.3 (4)", n.version());
    }

    // ---- job 12: resume, pause, destroy ----

    @Test
    public void resumeNudgesThePageAndPauseAndDestroyRelease() throws Exception {
        ActivityController<MainActivity> c = start();
        // Stamped by the first resume; an immediate second resume leaves it unchanged, so no new
        // check runs.
        long checked = a.lastUpdateCheck;
        assertTrue(checked > 0);
        // While paused, battery broadcasts are not taken in, so batteryPct keeps its -1 default.
        c.pause();
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        assertEquals(-1, a.batteryPct);
        c.resume();
        assertEquals("window.__refreshApps&&window.__refreshApps();", shadowOf(a.web).getLastEvaluatedJavascript());
        assertEquals(checked, a.lastUpdateCheck);
        // A full teardown also destroys the WebView.
        c.pause().stop().destroy();
        assertTrue(shadowOf(a.web).wasDestroyCalled());
    }

    // ---- job 13: back ----

    @Test
    public void backOpensHomeSettingsUntilPaintedThenGoesToThePage() {
        start();
        // Before a paint, back opens home settings. After one, it is handed to the page through
        // window.__back, and the activity never finishes.
        a.onBackPressed();
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
        n.painted();
        idle();
        a.onBackPressed();
        assertEquals("window.__back&&window.__back();", shadowOf(a.web).getLastEvaluatedJavascript());
        assertNull(nextStarted());
        assertFalse(a.isFinishing());
    }

    // ---- job 14: updates through the stand-in host ----

    static byte[] zip(String... namesAndTexts) throws Exception {
        // Takes alternating entry names and texts, so it expects an even number of arguments.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    void publish(int build, byte[] zip, String sha) throws Exception {
        // The manifest records the zip's name, its hash and its byte length.
        write(new File(hostDir, "www-" + build + ".zip"), zip);
        write(new File(hostDir, "version.json"), ("{\"build\":" + build + ",\"zip\":\"www-" + build
                + ".zip\",\"sha256\":\"" + sha + "\",\"size\":" + zip.length + "}").getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff treats each byte as unsigned, giving two lower-case hex digits per
        // byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test
    public void manualCheckSwapsInANewerBundleAndReloads() throws Exception {
        start();
        byte[] zip = zip("index.html", "<p>v5</p>", "js/app.js", "go()");
        // Build 5 is newer than the app's build 4, so the zip is unpacked into files/www and used
        // for both index.html and js/app.js.
        publish(5, zip, sha256(zip));
        n.checkUpdate();
        until(() -> "اتحدّثت الشاشة".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, a.prefs.getInt("build", 0));
        assertTrue(a.prefs.getBoolean("useUpdated", false));
        assertTrue(a.fromFiles);
        assertEquals("<p>v5</p>", body(a.serve(Uri.parse("https://appassets.local/index.html"))));
        assertEquals("go()", body(a.serve(Uri.parse("https://appassets.local/js/app.js"))));
    }

    @Test
    public void manualCheckSaysUpToDateAndRefusesABadChecksum() throws Exception {
        start();
        byte[] zip = zip("index.html", "<p>v6</p>");
        // Build 4 matches the app's own build, so the check reports that it is up to date.
        publish(4, zip, sha256(zip));
        n.checkUpdate();
        until(() -> "إنت على أحدث نسخة".equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the first check to finish before starting the second.
        until(() -> !a.updating);
        // The published hash does not match the zip, so nothing is unpacked and no build or
        // useUpdated value is stored.
        publish(6, zip, sha256(new byte[] {1}));
        n.checkUpdate();
        until(() -> "التحديث مش متاح دلوقتي".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(a.getFilesDir(), "www").exists());
        assertFalse(a.prefs.contains("build"));
        assertFalse(a.prefs.getBoolean("useUpdated", false));
    }
}
