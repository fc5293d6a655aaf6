/*
 * Drives the install half of the update flow through BridgeHarness, which each test builds fresh
 * in start and closes in stop. The tests act as Android in two ways: they flip
 * canRequestPackageInstalls on the shadow package manager, and they send installer results through
 * the IntentSender that ShadowRecordingSession captured at commit. They then read the outcome back
 * through getInstalledVersion, the activities the app started, or the events the web layer
 * received. The harness starts every test with installs blocked, so tests that need a committed
 * session grant the permission first.
 */
package com.telmerel.invoicedesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * requestInstallPermission, installUpdate, InstallStatusReceiver, cancelPendingUpdate, the
 * reconciled state and updateStateChanged, called through the bridge. The tests do Android's
 * part: the unknown-sources permission and the installer's answers to a committed session.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
  /**
   * The intent the installer attaches to STATUS_PENDING_USER_ACTION; tests compare it with
   * filterEquals against what the app starts, so the same action and data are enough, not the same
   * object.
   */
  private static final Intent CONFIRMATION = new Intent("android.content.pm.action.CONFIRM_INSTALL");

  private BridgeHarness app;
  /**
   * getNextStartedActivity consumes started activities in order, so each check takes the next one
   * and null means nothing more was started.
   */
  private ShadowActivity screens;
  private ShadowPackageManager device;
  private PackageInstaller installer;

  @Before
  public void start() throws Exception {
    // A new harness per test also clears the static script list, so callback ids that restart at 1
    // can't match answers left from an earlier test.
    app = new BridgeHarness();
    screens = shadowOf(app.activity);
    device = shadowOf(app.activity.getPackageManager());
    installer = app.activity.getPackageManager().getPackageInstaller();
  }

  @After
  public void stop() {
    // Stops the HTTPS server so the next test's harness can bind port 443 again.
    app.close();
  }

  private void assertOpenedUnknownSourcesSettings() {
    // The settings screen must be scoped to this package through a package: URI, not the global
    // unknown-sources list.
    Intent settings = screens.getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:com.telmerel.invoicedesk"), settings.getData());
  }

  @Test
  public void requestInstallPermissionOpensSettingsOnlyWhileInstallsAreBlocked() throws Exception {
    // Installs start blocked, so the first request opens settings; after the grant the same call
    // reports false and starts nothing.
    assertTrue(app.call("requestInstallPermission", new JSONObject()).getJSONObject("data").getBoolean("settingsOpened"));
    assertOpenedUnknownSourcesSettings();

    device.setCanRequestPackageInstalls(true);
    assertFalse(app.call("requestInstallPermission", new JSONObject()).getJSONObject("data").getBoolean("settingsOpened"));
    assertNull(screens.getNextStartedActivity());
  }

  @Test
  public void installUpdateWithoutPermissionAsksForItUnlessAutomatic() throws Exception {
    // An automatic install never opens a screen; it reports needsInstallPermission so the web
    // layer can ask later.
    JSONObject automatic = app.call("installUpdate", new JSONObject().put("versionCode", 2).put("automatic", true));
    assertTrue(automatic.getJSONObject("data").getBoolean("needsInstallPermission"));
    assertNull(screens.getNextStartedActivity());

    app.call("installUpdate", new JSONObject().put("versionCode", 2));
    assertOpenedUnknownSourcesSettings();
    assertEquals("waiting", app.installState().getString("installPermissionState"));
    // Pausing and resuming acts as the user returning from settings; the permission is still
    // blocked, so "waiting" turns into "denied".
    app.controller.pause().resume();
    assertEquals("denied", app.installState().getString("installPermissionState"));

    app.call("installUpdate", new JSONObject().put("versionCode", 2));
    // The grant happens while settings is open, so the next resume records "granted".
    device.setCanRequestPackageInstalls(true);
    app.controller.pause().resume();
    assertEquals("granted", app.installState().getString("installPermissionState"));
  }

  @Test
  public void installUpdateCommitsOneSessionWithTheReleaseApk() throws Exception {
    device.setCanRequestPackageInstalls(true);
    // install asserts installing is true and returns the session id the plugin stored, or -1 if
    // none was stored.
    int sessionId = app.install();

    assertEquals("installing", app.installState().getString("installState"));
    assertArrayEquals(BridgeHarness.releaseApk(), app.session(sessionId).written.toByteArray());
    assertEquals("com.telmerel.invoicedesk", installer.getSessionInfo(sessionId).getAppPackageName());

    // A second install while one is in progress returns the same session and creates no second
    // one.
    assertEquals(sessionId, app.install());
    assertEquals(1, installer.getAllSessions().size());
  }

  @Test
  public void installStatusReceiverRecordsAndroidsAnswers() throws Exception {
    device.setCanRequestPackageInstalls(true);
    int sessionId = app.install();
    // The answer names sessionId + 1, as a stray broadcast would, so the state must stay
    // "installing".
    app.answer(sessionId, sessionId + 1, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("installing", app.installState().getString("installState"));

    app.answer(sessionId, sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, CONFIRMATION);
    assertEquals("confirmationRequired", app.installState().getString("installState"));
    assertTrue(CONFIRMATION.filterEquals(screens.getNextStartedActivity()));
    // Resuming must not start the confirmation screen a second time.
    app.controller.pause().resume();
    assertNull(screens.getNextStartedActivity());

    app.answer(sessionId, sessionId, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("installed", app.installState().getString("installState"));

    // A new install after a success opens a new session; ABORTED counts as a user cancel, while
    // CONFLICT is a plain failure whose error text carries the status number.
    sessionId = app.install();
    app.answer(sessionId, sessionId, PackageInstaller.STATUS_FAILURE_ABORTED, null);
    JSONObject aborted = app.installState();
    assertEquals("failed", aborted.getString("installState"));
    assertTrue(aborted.getBoolean("cancelled"));

    sessionId = app.install();
    app.answer(sessionId, sessionId, PackageInstaller.STATUS_FAILURE_CONFLICT, null);
    JSONObject failed = app.installState();
    assertEquals("failed", failed.getString("installState"));
    assertFalse(failed.getBoolean("cancelled"));
    assertTrue(failed.getString("installError").contains("(status " + PackageInstaller.STATUS_FAILURE_CONFLICT + ")"));
  }

  @Test
  public void cancelPendingUpdateAbandonsOnlyASessionAwaitingConfirmation() throws Exception {
    // With no session awaiting confirmation, cancelling answers with an error rather than data.
    assertEquals("UPDATE_CANCEL_FAILED", app.call("cancelPendingUpdate", new JSONObject()).getJSONObject("error").getString("code"));

    device.setCanRequestPackageInstalls(true);
    int sessionId = app.install();
    // Marks the session as installed by this app itself before it waits for confirmation, and the
    // cancel then abandons it, so getSessionInfo returns null.
    installer.getSessionInfo(sessionId).installerPackageName = "com.telmerel.invoicedesk";
    app.answer(sessionId, sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, CONFIRMATION);

    assertTrue(app.call("cancelPendingUpdate", new JSONObject()).getJSONObject("data").getBoolean("cancelled"));
    assertNull(installer.getSessionInfo(sessionId));
    JSONObject cancelled = app.installState();
    assertEquals("failed", cancelled.getString("installState"));
    assertTrue(cancelled.getBoolean("cancelled"));
  }

  @Test
  public void getInstalledVersionReconcilesTheStoredInstall() throws Exception {
    device.setCanRequestPackageInstalls(true);
    // Abandoning the session without the plugin's knowledge leaves its stored state stale;
    // getInstalledVersion notices the session is gone and reports "failed".
    installer.abandonSession(app.install());
    assertEquals("failed", app.installState().getString("installState"));

    app.install();
    // Raising the installed versionCode to the release's 2 makes the stored install reconcile to
    // "installed" without any answer from the installer.
    device.getInternalMutablePackageInfo("com.telmerel.invoicedesk").setLongVersionCode(2);
    assertEquals("installed", app.installState().getString("installState"));
  }

  @Test
  public void updateStateChangedReachesTheWebLayer() throws Exception {
    // The listener is sent without waiting for a reply; answers(listener) later gathers every
    // event delivered under its callback id.
    String listener = app.send("addListener", new JSONObject().put("eventName", "updateStateChanged"));
    device.setCanRequestPackageInstalls(true);
    int sessionId = app.install();
    app.answer(sessionId, sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, CONFIRMATION);
    app.answer(sessionId, sessionId, PackageInstaller.STATUS_SUCCESS, null);
    sessionId = app.install();
    app.answer(sessionId, sessionId, PackageInstaller.STATUS_FAILURE_ABORTED, null);

    List<String> states = new ArrayList<>();
    for (JSONObject event : app.answers(listener)) {
      states.add(event.getJSONObject("data").getString("installState"));
    }
    // One event per transition, in order, across both sessions.
    assertEquals(List.of("installing", "confirmationRequired", "installed", "installing", "failed"), states);
  }
}
