/*
 * Tests how MainActivity applies the site's status JSON. The JSON is served by a JDK HttpServer on
 * a free loopback port, and the remote config template names that server as the current domain.
 * Each test sets the answer through the statusCode and status fields, which the server thread
 * reads on every request. startWithStatus then starts the app and waits until the response reaches
 * the main looper. The server and the template setting are created before and removed after every
 * test, so each test begins with a reachable site at /db.
 */
package com.galdario.app;

import static com.galdario.app.MainActivityTest.click;
import static com.galdario.app.MainActivityTest.dialogTitle;
import static com.galdario.app.MainActivityTest.publishTemplate;
import static com.galdario.app.MainActivityTest.startAndFetch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 8: the site's status API, served from a local HTTP server that remote config points at. */
@RunWith(RobolectricTestRunner.class)
public class StatusApiTest {
  private HttpServer server;

  /**
   * Both answer fields are volatile because the server's handler thread reads them while the test
   * thread writes them. By default the server answers 200 with an empty JSON object.
   */
  private volatile int statusCode = 200;

  private volatile String status = "{}";

  @Before
  public void serveTheSite() throws IOException {
    // Port 0 asks the system for a free port, which is read back when the template is published; a
    // backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only this path is served: the domain's /db path plus the REST route. The test therefore
    // expects the app to build the status URL from current_domain.
    server.createContext("/db/wp-json/galdario-apk/v1/status", exchange -> {
      byte[] body = status.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      // The body length is passed up front, so the response has a fixed Content-Length, and a 500
      // status still carries the body. A zero length would make HttpServer send the body chunked.
      exchange.sendResponseHeaders(statusCode, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    publishTemplate("current_domain=http://127.0.0.1:" + server.getAddress().getPort() + "/db");
  }

  @After
  public void stopTheSite() {
    // stop(0) closes the server at once, without waiting for open exchanges.
    server.stop(0);
    System.clearProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY);
  }

  /** Starts the app against the site and lets Volley's answer, or its error, reach the main looper. */
  private MainActivity startWithStatus(String json) throws InterruptedException {
    // The body is written before the start, so the request made during start-up already sees it.
    status = json;
    MainActivity activity = startAndFetch();
    ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    // Volley answers on its own threads and then posts to the main looper. This loop polls for up
    // to 250 × 20 ms, about five seconds, until a task is queued, and idle() then runs it. If
    // nothing arrives in time, the assertions see the state left by start-up.
    for (int i = 0; i < 250 && mainLooper.isIdle(); i++) {
      Thread.sleep(20);
    }
    mainLooper.idle();
    return activity;
  }

  @Test
  public void appliesPullToRefreshThemeColourAndCss() throws InterruptedException {
    MainActivity activity = startWithStatus("{\"pull_to_refresh\":false,\"theme_color\":\"#123456\","
        + "\"custom_css\":\"body{font-family:'X'}\"}");
    // false turns pull-to-refresh off. #123456 becomes the status bar colour 0xff123456, since a
    // six-digit colour is given full alpha.
    assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isEnabled());
    assertEquals(0xff123456, activity.getWindow().getStatusBarColor());
    String script = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    assertTrue(script.contains("document.createElement('style')"));
    // The quotes in the CSS are escaped with a backslash, because the script places the CSS inside
    // a single-quoted JavaScript string.
    assertTrue(script.contains("style.innerHTML = 'body{font-family:\\'X\\'}'"));
  }

  @Test
  public void badColourFailingOrMissingApiChangesNothing() throws Exception {
    // The status bar colour of an activity that never fetched is the baseline.
    int statusBarColor = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getStatusBarColor();
    MainActivity activity = startWithStatus("{\"theme_color\":\"not a colour\"}");
    assertEquals(statusBarColor, activity.getWindow().getStatusBarColor());

    // From here the server answers 500, and a body that would otherwise disable refresh, recolour
    // the bar and show an announcement must be ignored.
    statusCode = 500;
    activity = startWithStatus("{\"pull_to_refresh\":false,\"theme_color\":\"#123456\","
        + "\"announcement_message\":\"Hi\",\"announcement_version\":1}");
    assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isEnabled());
    assertEquals(statusBarColor, activity.getWindow().getStatusBarColor());

    int closedPort;
    // Binding port 0 and then closing the socket gives a port with nothing listening, so the
    // request fails to connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    publishTemplate("current_domain=http://127.0.0.1:" + closedPort + "/db");
    activity = startWithStatus("{}");
    assertFalse(activity.isFinishing());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void forceUpdateAsksForTheNewVersionOnly() throws Exception {
    String update = "{\"force_update\":true,\"download_url\":\"https://dl.example/app.apk\","
        + "\"announcement_message\":\"Hi\",\"announcement_version\":3,\"version_code\":";
    // The test expects the installed versionName to be 1.0.0. A version_code equal to it skips the
    // update and shows the announcement instead, titled Same from announcement_title.
    startWithStatus(update + "\"1.0.0\",\"announcement_title\":\"Same\"}");
    assertEquals("Same", dialogTitle(ShadowDialog.getLatestDialog()));

    // 1.0.1 is newer, so only the update dialog is added; the earlier dialog still counts among
    // the shown ones, hence 2.
    MainActivity activity = startWithStatus(update + "\"1.0.1\"}");
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    assertEquals("Güncelleme Gerekli", dialogTitle(ShadowDialog.getLatestDialog()));
    click(DialogInterface.BUTTON_POSITIVE);
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals("https://dl.example/app.apk", download.getDataString());
    assertTrue(activity.isFinishing());

    // once 1.0.1 is installed it is not asked for again; a newer one nothing can download from closes the app
    PackageManager packageManager = activity.getPackageManager();
    PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), 0);
    installed.versionName = "1.0.1";
    // Reinstalling the package info with versionName 1.0.1 makes the app treat that version as
    // installed.
    shadowOf(packageManager).installPackage(installed);
    startWithStatus(update + "\"1.0.1\"}");
    assertEquals("Duyuru", dialogTitle(ShadowDialog.getLatestDialog()));
    // With checkActivities(true), the market link, which nothing resolves, makes startActivity
    // throw, and the positive button must still finish the activity.
    activity = startWithStatus(update.replace("https://dl.example/app.apk", "market://details") + "\"1.0.2\"}");
    shadowOf(activity.getApplication()).checkActivities(true);
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void announcementShowsOncePerVersion() throws InterruptedException {
    String announcement = "{\"announcement_message\":\"Yeni bölüm\",\"announcement_version\":2}";
    MainActivity activity = startWithStatus(announcement);
    assertEquals("Duyuru", dialogTitle(ShadowDialog.getLatestDialog()));
    click(DialogInterface.BUTTON_POSITIVE);
    // Confirming the announcement stores its version under last_seen_announcement in
    // GaldarioPrefs.
    assertEquals(2, activity.getSharedPreferences("GaldarioPrefs", Context.MODE_PRIVATE)
        .getInt("last_seen_announcement", 0));

    // The stored version matches, so no dialog is added and the count stays at the one from the
    // first start.
    startWithStatus(announcement);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }
}
