package com.telmerel.invoicedesk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import updateserver.UpdateServer;

/**
 * Starts MainActivity with the update server stand-in serving the release, and calls the plugins
 * as Capacitor's JavaScript does. The device's parts are set here: the WebView package, the
 * installed app's signer (the release key, made by build/test-fixtures.sh) and trust in the
 * stand-in's certificate.
 */
final class BridgeHarness implements AutoCloseable {
  private static final Path FIXTURES = Paths.get("target", "fixtures");
  private static final Path SERVED = Paths.get("target", "update-server");
  private static final String FEED = "InvoicedeskAndroid/updates/latest.json";
  private static final String APK = "InvoicedeskAndroid/Invoice-Desk-Android-v1.0.1.apk";
  private static final char[] PASSWORD = "fixtures".toCharArray();

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final UpdateServer server;
  private int callbackId;

  BridgeHarness() throws Exception {
    ShadowRecordingWebView.scripts.clear();
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore("server.p12"));
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    publish(release(), releaseApk());
    server = UpdateServer.start(SERVED, FIXTURES.resolve("server.p12"), PASSWORD);

    controller = Robolectric.buildActivity(MainActivity.class);
    Signature signer = new Signature(releaseCertificate());
    ShadowPackageManager device = shadowOf(controller.get().getPackageManager());
    device.getInternalMutablePackageInfo("com.telmerel.invoicedesk").signingInfo =
      new SigningInfo(3, List.of(signer), null, null);
    // Robolectric keeps this across tests; a fresh install may not install packages.
    device.setCanRequestPackageInstalls(false);
    activity = launch(controller);
  }

  /** Starts the app as Android does, on a device whose WebView is recent enough for Capacitor. */
  static MainActivity launch(ActivityController<MainActivity> controller) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return controller.setup().get();
  }

  static byte[] releaseApk() throws IOException {
    return Files.readAllBytes(FIXTURES.resolve("release.apk"));
  }

  private static byte[] releaseCertificate() throws Exception {
    return keyStore("release.p12").getCertificate("release").getEncoded();
  }

  private static KeyStore keyStore(String name) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(FIXTURES.resolve(name))) {
      store.load(input, PASSWORD);
    }
    return store;
  }

  private static String sha256(byte[] bytes) throws Exception {
    return UpdateValidation.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /** The feed entry that the publisher writes for the release APK. */
  static JSONObject release() throws Exception {
    byte[] apk = releaseApk();
    return new JSONObject()
      .put("schemaVersion", 1)
      .put("applicationId", "com.telmerel.invoicedesk")
      .put("version", "1.0.1")
      .put("versionCode", 2)
      .put("minSdk", 24)
      .put("url", "https://downloads.example/" + APK)
      .put("filename", "Invoice-Desk-Android-v1.0.1.apk")
      .put("bytes", apk.length)
      .put("sha256", sha256(apk))
      .put("certificateSha256", sha256(releaseCertificate()))
      .put("releasedAt", "2026-12-01T09:30:00Z")
      .put("notes", new JSONArray().put("Invoices open faster.").put("Totals round correctly."));
  }

  /** What the stand-in serves: the feed and the APK at the app's fixed addresses. */
  static void publish(JSONObject feed, byte[] apk) throws IOException {
    Files.createDirectories(SERVED.resolve(FEED).getParent());
    Files.write(SERVED.resolve(FEED), feed.toString().getBytes(UTF_8));
    Files.write(SERVED.resolve(APK), apk);
  }

  /** Sends a call to InvoiceDeskUpdates as Capacitor's JavaScript does; returns its callback id. */
  String send(String method, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject()
      .put("type", "message")
      .put("callbackId", id)
      .put("pluginId", "InvoiceDeskUpdates")
      .put("methodName", method)
      .put("options", options)
      .toString());
    return id;
  }

  /** Calls a method and waits for what window.Capacitor.fromNative receives for it. */
  JSONObject call(String method, JSONObject options) throws Exception {
    String id = send(method, options);
    for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
      List<JSONObject> answers = answers(id);
      if (!answers.isEmpty()) {
        return answers.get(0);
      }
    }
    throw new AssertionError("No answer to " + method);
  }

  /** Every answer the web layer received for a call so far, once the main thread has idled. */
  List<JSONObject> answers(String id) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> answers = new ArrayList<>();
    for (String script : ShadowRecordingWebView.scripts) {
      if (script.startsWith("window.Capacitor.fromNative(")) {
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        if (id.equals(answer.getString("callbackId"))) {
          answers.add(answer);
        }
      }
    }
    return answers;
  }

  /** The installed app's stored update state, as getInstalledVersion reports it. */
  JSONObject installState() throws Exception {
    return call("getInstalledVersion", new JSONObject()).getJSONObject("data");
  }

  /** Installs the release as the web layer does; returns the session that it committed. */
  int install() throws Exception {
    assertTrue(call("installUpdate", new JSONObject().put("versionCode", 2)).getJSONObject("data").getBoolean("installing"));
    return stored().getInt("sessionId", -1);
  }

  /** The update state that the plugin and its receiver keep. */
  SharedPreferences stored() {
    return activity.getSharedPreferences("invoice_desk_updates", Context.MODE_PRIVATE);
  }

  ShadowRecordingSession session(int sessionId) throws IOException {
    return Shadow.extract(activity.getPackageManager().getPackageInstaller().openSession(sessionId));
  }

  /**
   * Android's installer answering a committed session through its IntentSender; sessionId is the
   * one the answer names, which differs from the committed session for a stray broadcast.
   */
  void answer(int committedSession, int sessionId, int status, Intent confirmation) throws Exception {
    Intent result = new Intent()
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
      .putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (confirmation != null) {
      result.putExtra(Intent.EXTRA_INTENT, confirmation);
    }
    session(committedSession).statusReceiver.sendIntent(activity, 0, result, null, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Override
  public void close() {
    server.stop();
  }
}
