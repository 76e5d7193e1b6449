/*
 * Robolectric tests that drive MainActivity through start-up, the hand-off to OfflineActivity,
 * remote config, notifications, link routing, the page script bridge, pull-to-refresh and the back
 * button. Remote config is fed by publishTemplate, whose file
 * FirebaseRemoteConfig.fetchAndActivate reads from a JVM-wide system property. The @After hook
 * clears that property, so each test starts with no published template and a fetch that fails.
 * Tests that build the activity directly see only what happens during setup, while startAndFetch
 * also runs the work queued for the following second. The static helpers are shared with
 * StatusApiTest.
 */
package com.galdario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Publishes a remote config template, key=value lines, through the stand-in's setting. */
  static void publishTemplate(String... lines) throws IOException {
    // Each call makes a new temporary file, and deleteOnExit removes it only when the JVM exits,
    // so repeated calls leave several files until then.
    File template = File.createTempFile("remote-config", ".properties");
    template.deleteOnExit();
    Files.write(template.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    // The property is global to the JVM, which is why unpublishTemplate must run after every test.
    System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, template.getPath());
  }

  /** Starts MainActivity as Android would, and lets the delayed remote config step run. */
  static MainActivity startAndFetch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // idleFor moves the paused main looper's clock one second ahead and runs every task due by
    // then; a plain idle() would leave tasks posted with a delay still queued.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return activity;
  }

  /**
   * Presses a button of the last shown dialog, which must be an androidx AlertDialog; whichButton
   * is a DialogInterface.BUTTON_ constant. The looper is then run so the click handler and any
   * work it posts finish before the caller asserts.
   */
  static void click(int whichButton) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads the androidx alertTitle view, so it works only for androidx AlertDialogs; a dialog
   * without that view gives null and getText throws NullPointerException.
   */
  static String dialogTitle(Dialog dialog) {
    return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  /**
   * Asks the WebViewClient that MainActivity installed what to do with a tapped main-frame GET
   * link, and gives true when the client returns false, that is, when the WebView loads the URL
   * itself. A false answer may also start an activity, which later tests read back.
   */
  private static boolean staysInWebView(MainActivity activity, String url) {
    WebView webView = activity.findViewById(R.id.webView);
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return !shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
  }

  /**
   * Also called in the middle of remoteConfigDecidesTheSiteAndItsDomain, so that the second fetch
   * there fails.
   */
  @After
  public void unpublishTemplate() {
    System.clearProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY);
  }

  @Test
  public void startOnlineSetsUpTheWebView() {
    // Robolectric's connectivity manager reports a connected network by default, so the activity
    // stays open and builds its WebView.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
    WebView webView = activity.findViewById(R.id.webView);
    assertSame(swipeRefresh, webView.getParent());
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
    // Only the suffix is checked, so whatever default agent string WebView reports may stay in
    // front of it.
    assertTrue(settings.getUserAgentString().endsWith(" GaldarioApp/1.0"));
    assertTrue(shadowOf(webView).getJavascriptInterface("AndroidInterface") instanceof WebAppInterface);
  }

  @Test
  public void startOfflineOpensTheOfflineScreenAndRetries() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // The default network is saved here so that it can be restored for the final start.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // With no active network info, the activity is expected to finish at once and start
    // OfflineActivity.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(main.isFinishing());
    assertEquals(OfflineActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    // OfflineActivity is built by hand, because Robolectric only records the started intent and
    // does not launch it.
    OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
    offline.findViewById(R.id.btnRetry).performClick();
    assertTrue(offline.isFinishing());
    Intent retry = shadowOf(offline).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
    // The retry intent is replayed as a real relaunch. With still no network, MainActivity hands
    // off again, so the two screens keep alternating until a network appears.
    MainActivity stillOffline = Robolectric.buildActivity(MainActivity.class, retry).setup().get();
    assertTrue(stillOffline.isFinishing());
    assertEquals(OfflineActivity.class.getName(),
        shadowOf(stillOffline).getNextStartedActivity().getComponent().getClassName());

    shadowOf(connectivity).setActiveNetworkInfo(network);
    // The same retry intent, now with the network restored, must keep MainActivity open.
    MainActivity online = Robolectric.buildActivity(MainActivity.class, retry).setup().get();
    assertFalse(online.isFinishing());
    assertNotNull(online.findViewById(R.id.webView));
  }

  @Test
  public void remoteConfigDecidesTheSiteAndItsDomain() throws IOException {
    // The template's domain is a full URL with a www host and a path. The page loaded is that
    // exact URL, yet site.test without www counts as the site, and the built-in app.example domain
    // no longer does.
    publishTemplate("current_domain=https://www.site.test/home");
    MainActivity activity = startAndFetch();
    WebView webView = activity.findViewById(R.id.webView);
    assertEquals("https://www.site.test/home", shadowOf(webView).getLastLoadedUrl());
    assertTrue(staysInWebView(activity, "https://site.test/a"));
    assertFalse(staysInWebView(activity, "https://app.example/db"));

    unpublishTemplate();
    activity = startAndFetch();
    webView = activity.findViewById(R.id.webView);
    assertEquals("https://app.example/db", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void notificationsAreAskedForAndTheGlobalTopicSubscribed() {
    // The topic set lives in a process-wide singleton and may still hold topics from earlier
    // tests, so it is emptied first; otherwise an old subscription could make this test pass.
    FirebaseMessaging.getInstance().getSubscribedTopics().clear();
    MainActivity activity = startAndFetch();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(101, request.requestCode);
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
    assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("global_galdario_users"));
  }

  @Test
  public void siteLinksStayAndOthersGoToAndroid() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(staysInWebView(activity, "https://app.example/db/page"));
    // Host matching is expected to ignore case and accept subdomains such as m.app.example, while
    // notapp.example, which only ends in the same letters, must leave the WebView.
    assertTrue(staysInWebView(activity, "https://M.App.Example/x"));
    assertFalse(staysInWebView(activity, "https://notapp.example/"));
    // A refused link is handed to Android as an ACTION_VIEW intent for the same URL.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://notapp.example/", intent.getDataString());
    // With checkActivities(true), startActivity throws when no activity resolves the intent. The
    // unknown scheme must still be refused without that failure escaping the client.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertFalse(staysInWebView(activity, "nothing-handles-this://x"));
  }

  @Test
  public void favouriteButtonSubscribesThroughTheBridge() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
    WebView webView = activity.findViewById(R.id.webView);
    // Finishing a page load is expected to stop the refresh spinner and inject the
    // favourite-button script. The spinner is set after the callbacks and is cleared only once the
    // looper advances, so the clearing runs from queued work and not inside the callback itself.
    shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    swipeRefresh.setRefreshing(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(swipeRefresh.isRefreshing());
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(script.contains("e.target.closest('.watl-favorite')"));
    assertTrue(script.contains("AndroidInterface.subscribeToTopic('dizi_' + id)"));

    WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    // The bridge is called directly, as the page script would call it. Its toast is posted to the
    // main looper, hence the idle() before reading it.
    bridge.subscribeToTopic("dizi_42");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Bildirimler açıldı", ShadowToast.getTextOfLatestToast());
    assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("dizi_42"));
    // A space is outside the characters FirebaseMessaging accepts in a topic name, so the task
    // fails and the failure toast must show.
    bridge.subscribeToTopic("dizi 42");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Bildirim ayarı başarısız", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pullToRefreshReloads() throws ReflectiveOperationException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
    long now = SystemClock.uptimeMillis();
    // All events share one timestamp. The drag from y=10 to y=1000 in 20-pixel steps goes far
    // beyond the distance that starts a refresh.
    swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
    for (int y = 20; y <= 1000; y += 20) {
      swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
    }
    swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 1000, 0));
    assertTrue(swipeRefresh.isRefreshing());
    // SwipeRefreshLayout calls the app's listener when its spinner animation ends, a drawn frame
    // that Robolectric doesn't make: end it as that frame would
    Field spinnerListener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
    // The field is private to androidx SwipeRefreshLayout; if the library renames it,
    // getDeclaredField throws NoSuchFieldException and this test fails.
    spinnerListener.setAccessible(true);
    ((Animation.AnimationListener) spinnerListener.get(swipeRefresh)).onAnimationEnd(null);
    // A single reload shows that the app's refresh listener called WebView.reload.
    assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
  }

  @Test
  public void backGoesBackOrAsksBeforeClosing() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webView);
    // With history, a back press must go back in the WebView and show no dialog. Robolectric
    // resets the latest dialog between tests, so null here means no dialog was shown in this test.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertNull(ShadowDialog.getLatestDialog());

    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertEquals("Çıkış", dialogTitle(ShadowDialog.getLatestDialog()));
    // Cancelling keeps the activity open; the second back press shows a fresh dialog, and its
    // positive button finishes the activity.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }
}
