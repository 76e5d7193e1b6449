/*
 * Hosts one WebView that shows a site whose address comes from Firebase Remote Config, with
 * pull-to-refresh and back navigation through the page history. On start it checks connectivity
 * and sets up the WebView, then after a one-second delay fetches the config; only when that
 * finishes does it load the page and query the site's status endpoint. The status JSON then
 * toggles pull-to-refresh, colours the status bar, injects CSS, and may show a blocking update
 * dialog or a one-time announcement. Links stay in the WebView only for the configured host and
 * its subdomains; all other links open in an external app.
 */
package com.galdario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public
class MainActivity extends AppCompatActivity {
  /**
   * Stays null when onCreate takes the offline path, which is why onBackPressed checks it.
   */
  private WebView webView;

  private SwipeRefreshLayout swipeRefresh;

  private FirebaseRemoteConfig mFirebaseRemoteConfig;

  /**
   * Page to load and base of the status endpoint; the fetched remote value replaces it when that
   * value is non-empty.
   */
  private String currentSiteUrl = "https://app.example/db";

  private String currentDomainOnly = "app.example";

  @Override
  protected
  void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // With no connection the offline screen replaces this activity before any view is inflated.
      if (!isNetworkAvailable()) {
        goToOfflinePage();
        return ;
      }
      setContentView(R.layout.activity_main);
      webView = findViewById(R.id.webView);
      swipeRefresh = findViewById(R.id.swipeRefresh);
      setupWebView();
      // No page is loaded here; the first load happens in the fetchRemoteConfig completion
      // callback.
      webView.postDelayed(this::fetchRemoteConfig, 1000);
      swipeRefresh.setOnRefreshListener(() -> {
        // Default refresh logic: Refresh WebView
        webView.reload();
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads the page and checks the status endpoint whether or not the fetch succeeds, so the app
   * still opens with the default URL when the fetch fails.
   */
  private
  void fetchRemoteConfig() {
    mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    // With a one-hour minimum interval, launches within an hour of a successful fetch reuse cached
    // values instead of contacting the server.
    FirebaseRemoteConfigSettings configSettings =
        new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build();
    mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    // The default matches the field's initial value, so getString returns a usable URL even if
    // nothing has ever been fetched.
    mFirebaseRemoteConfig.setDefaultsAsync(
        java.util.Collections.singletonMap("current_domain", "https://app.example/db"));
    try {
      // Because the listener is registered with this activity, it is removed if the activity stops
      // before the task completes.
      mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
        if (task.isSuccessful()) {
          String fetchedUrl = mFirebaseRemoteConfig.getString("current_domain");
          // An empty remote value keeps the previous URL rather than loading a blank page.
          if (!fetchedUrl.isEmpty()) {
            currentSiteUrl = fetchedUrl;
          }
        }
        // Notification izinleri ve abonelik işlemleri...
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          // The notification permission must be requested at runtime only from API 33 onward.
          if (androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                101);
          }
        }
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("global_galdario_users");
        try {
          Uri uri = Uri.parse(currentSiteUrl);
          currentDomainOnly = uri.getHost();
          if (currentDomainOnly != null && currentDomainOnly.startsWith("www.")) {
            currentDomainOnly = currentDomainOnly.substring(4);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The domain is updated before loading, so redirects on the first page are judged against
        // the new host.
        webView.loadUrl(currentSiteUrl);
        checkApiStatus();
      });
    } catch (Exception e) {
      // If fetchAndActivate throws synchronously, the page still loads with the current URL.
      e.printStackTrace();
      webView.loadUrl(currentSiteUrl);
      checkApiStatus();
    }
  }

  private
  void setupWebView() {
    WebSettings webSettings = webView.getSettings();
    // JavaScript is needed for the click listener injected in onPageFinished and for the bridge
    // registered below.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    String defaultUA = webSettings.getUserAgentString();
    // Appends a marker to the default user agent, so the site can tell app traffic apart while
    // still receiving the normal engine string.
    webSettings.setUserAgentString(defaultUA + " GaldarioApp/1.0");
    // Page scripts reach this object as AndroidInterface; the onPageFinished script calls its
    // subscribeToTopic.
    webView.addJavascriptInterface(new com.galdario.app.WebAppInterface(this), "AndroidInterface");
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String host = request.getUrl().getHost();
        // Example: with site host "site.test", both "site.test" and "m.site.test" return false and
        // load in place, while "othersite.test" fails both checks and goes to an external app.
        // Lowercasing with ROOT keeps the check independent of the device locale.
        if (host != null && currentDomainOnly != null) {
          String requestHost = host.toLowerCase(java.util.Locale.ROOT);
          String siteHost = currentDomainOnly.toLowerCase(java.util.Locale.ROOT);
          if (requestHost.equals(siteHost) || requestHost.endsWith("." + siteHost)) {
            return false;
          }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          // Returning true afterwards cancels the WebView's own load, even when no app could
          // handle the link.
          startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
          e.printStackTrace();
        }
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Stops the spinner that a pull-to-refresh reload started.
        swipeRefresh.setRefreshing(false);
        // Adds a document-level click listener on each finished page; a click inside an element
        // with the favourite class and a data-id of 42 subscribes to topic "dizi_42".
        view.evaluateJavascript(
                "document.addEventListener('click', function(e) {" +
                        "   var btn = e.target.closest('.watl-favorite');" +
                        "   if(btn) {" +
                        "       var id = btn.getAttribute('data-id');" +
                        "       if(id) { AndroidInterface.subscribeToTopic('dizi_' + id); }" +
                        "   }" +
                        "});",
                null);
      }
    });
  }

  private void checkApiStatus() {
      String apiUrl = currentSiteUrl;
      if (!apiUrl.endsWith("/")) {
          apiUrl += "/";
      }
      apiUrl += "wp-json/galdario-apk/v1/status";

      com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
      com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(
          com.android.volley.Request.Method.GET, apiUrl, null,
          response -> {
              // Each field has a fallback, so missing keys keep pull-to-refresh on, paint the
              // status bar black, and skip the CSS, the update and the announcement.
              try {
                  // Pull to Refresh Kontrolü
                  boolean pullToRefresh = response.optBoolean("pull_to_refresh", true);
                  swipeRefresh.setEnabled(pullToRefresh);

                  // Tema Rengini Ayarla
                  String themeColor = response.optString("theme_color", "#000000");
                  if (!themeColor.isEmpty()) {
                      setStatusBarColor(themeColor);
                  }

                  // Duyuru Kontrolü
                  String annTitle = response.optString("announcement_title", "");
                  String annMessage = response.optString("announcement_message", "");
                  int annVersion = response.optInt("announcement_version", 0);

                  // Özel CSS Enjeksiyonu
                  String customCss = response.optString("custom_css", "");
                  if (!customCss.isEmpty()) {
                      // CSS içeriğindeki ters eğik çizgileri ve tekli tırnakları kaçışla ki JS stringi bozulmasın
                      String cleanCss = customCss.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", "");
                      String jsCode = "javascript:(function() {" +
                              "var style = document.createElement('style');" +
                              "style.type = 'text/css';" +
                              "style.innerHTML = '" + cleanCss + "';" +
                              "document.head.appendChild(style);" +
                              "})()";
                      // Queued on the WebView's message queue rather than evaluated inside the
                      // Volley callback.
                      webView.post(() -> webView.evaluateJavascript(jsCode, null));
                  }

                  // Güncelleme Kontrolü
                  String apiVersion = response.optString("version_code", "");
                  boolean forceUpdate = response.optBoolean("force_update", false);
                  String downloadUrl = response.optString("download_url", "");

                  // The update dialog appears only for a forced update that comes with both a
                  // version and a link; an optional update never shows a dialog.
                  if (forceUpdate && !apiVersion.isEmpty() && !downloadUrl.isEmpty()) {
                      // versionName is the dotted string that isVersionOlder compares, not the
                      // integer version code.
                      String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                      if (isVersionOlder(appVersion, apiVersion)) {
                          new AlertDialog.Builder(MainActivity.this)
                                  .setTitle("Güncelleme Gerekli")
                                  .setMessage("Uygulamanın yeni bir sürümü mevcut. Kesintisiz bir deneyim için güncellemeniz gerekmektedir.")
                                  .setPositiveButton("Hemen İndir", (dialog, which) -> {
                                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                                      try {
                                          startActivity(intent);
                                      } catch (android.content.ActivityNotFoundException e) {
                                          e.printStackTrace();
                                      }
                                      // The activity finishes after the link opens, so a forced
                                      // update leaves the app instead of returning to the page.
                                      finish();
                                  })
                                  .setCancelable(false)
                                  .show();
                          return; // Güncelleme varsa duyuruyu gösterme
                      }
                  }

                  // Duyuruyu Göster (Sadece yeni sürüm varsa)
                  if (!annMessage.isEmpty() && annVersion > 0) {
                      android.content.SharedPreferences prefs = getSharedPreferences("GaldarioPrefs", Context.MODE_PRIVATE);
                      int lastSeenVersion = prefs.getInt("last_seen_announcement", 0);
                      if (annVersion > lastSeenVersion) {
                          new AlertDialog.Builder(MainActivity.this)
                                  .setTitle(annTitle.isEmpty() ? "Duyuru" : annTitle)
                                  .setMessage(annMessage)
                                  .setPositiveButton("Tamam", (dialog, which) -> {
                                      prefs.edit().putInt("last_seen_announcement", annVersion).apply();
                                  })
                                  .setCancelable(false)
                                  .show();
                      }
                  }
              } catch (Exception e) {
                  e.printStackTrace();
              }
          },
          error -> {
              // API erişilemese bile sessizce devam et, özellikle offline durumda çökmesin
          });

      queue.add(jsonObjectRequest);
  }

  /**
   * Compares dot-separated integer parts from left to right and pads the shorter version with
   * zeros: "1.2" against "1.10" compares 2 with 10 and returns true, while "1.0" against "1" is
   * equal and returns false.
   */
  private boolean isVersionOlder(String currentVersion, String apiVersion) {
      if (currentVersion == null || apiVersion == null) return false;
      try {
          String[] currentParts = currentVersion.split("\\.");
          String[] apiParts = apiVersion.split("\\.");
          
          int length = Math.max(currentParts.length, apiParts.length);
          for (int i = 0; i < length; i++) {
              int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
              int api = i < apiParts.length ? Integer.parseInt(apiParts[i]) : 0;
              
              if (current < api) return true;
              if (current > api) return false;
          }
      } catch (Exception e) {
          // When any part is not an integer, such as "1.2-beta", any textual difference counts as
          // older.
          e.printStackTrace();
          return !currentVersion.equals(apiVersion);
      }
      return false;
  }


  private
  void setStatusBarColor(String colorHex) {
    // Sistem çubuklarının arka planını pencere çizsin ki durum çubuğu rengi uygulansın
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    try {
      // An unparseable colour string is logged and the bar keeps its current colour.
      window.setStatusBarColor(Color.parseColor(colorHex));
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  private
  boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // A network that is still connecting counts as available.
      return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    return false;
  }

  private void goToOfflinePage() {
    Intent intent = new Intent(this, OfflineActivity.class);
    startActivity(intent);
    // Finishing removes this activity from the back stack, so leaving the offline screen does not
    // return here.
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back first walks the WebView history; an exit confirmation appears only when no earlier page
    // remains.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      new AlertDialog.Builder(this)
          .setTitle("Çıkış")
          .setMessage("Uygulamadan çıkmak istediğinize emin misiniz?")
          .setPositiveButton("Evet", (dialog, which) -> finish())
          .setNegativeButton("Hayır", null)
          .show();
    }
  }

  public
  class WebAppInterface {
    Context mContext;

    WebAppInterface(Context c) {
      mContext = c;
    }

    @JavascriptInterface
    public void subscribeToTopic(String topic) {
      com.google.firebase.messaging.FirebaseMessaging.getInstance()
          .subscribeToTopic(topic)
          .addOnCompleteListener(task -> task.isSuccessful());
    }
  }
}
