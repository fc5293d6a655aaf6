/*
 * Checks the read-only and download calls of the update API. Each test gets a new BridgeHarness,
 * which publishes the feed entry from release() together with the release APK and launches an app
 * at version 1.0.0 (code 1) signed by the release key. Some tests republish a changed feed or APK
 * after startup and expect the next call to see the change. Those checks show that the plugin
 * fetches from the server on each call instead of keeping the first answer.
 */
package com.telmerel.invoicedesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getInstalledVersion, checkForUpdates and prepareUpdate, called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  private BridgeHarness app;

  @Before
  public void start() throws Exception {
    app = new BridgeHarness();
  }

  @After
  public void stop() {
    app.close();
  }

  @Test
  public void getInstalledVersionReportsTheInstalledApp() throws Exception {
    JSONObject installed = app.call("getInstalledVersion", new JSONObject()).getJSONObject("data");

    assertEquals("1.0.0", installed.getString("version"));
    assertEquals(1, installed.getLong("versionCode"));
    // The harness blocks installs and no permission was requested yet, so installs are off, the
    // permission state is "none" and the install state is "idle".
    assertFalse(installed.getBoolean("canInstallUpdates"));
    assertTrue(installed.getBoolean("supportsUnattendedUpdates"));
    assertEquals("none", installed.getString("installPermissionState"));
    assertEquals("idle", installed.getString("installState"));
  }

  @Test
  public void checkForUpdatesReportsTheNewerRelease() throws Exception {
    JSONObject check = app.call("checkForUpdates", new JSONObject()).getJSONObject("data");

    assertTrue(check.getBoolean("updateAvailable"));
    assertTrue(check.getBoolean("compatible"));
    JSONObject release = check.getJSONObject("release");
    JSONObject feed = BridgeHarness.release();
    // Values are compared as strings so numbers such as bytes and versionCode match whether the
    // JSON holds them as Integer or Long.
    for (String field : new String[] {"version", "versionCode", "url", "filename", "bytes", "sha256", "releasedAt"}) {
      assertEquals(field, feed.get(field).toString(), release.get(field).toString());
    }
    assertEquals(feed.getJSONArray("notes").toString(), release.getJSONArray("notes").toString());
  }

  @Test
  public void checkForUpdatesRejectsAReleaseFromAnotherSigner() throws Exception {
    // A well-formed 64-digit hash that is not the release key's hash, so only the signer
    // comparison can fail; the reason ends the message after the error's own prefix.
    BridgeHarness.publish(BridgeHarness.release().put("certificateSha256", "ab".repeat(32)), BridgeHarness.releaseApk());

    JSONObject error = app.call("checkForUpdates", new JSONObject()).getJSONObject("error");

    assertEquals("UPDATE_CHECK_FAILED", error.getString("code"));
    assertTrue(error.getString("message").endsWith("The update signing certificate differs from this installation."));
  }

  @Test
  public void prepareUpdateLeavesTheVerifiedApkInTheCache() throws Exception {
    JSONObject prepare = app.call("prepareUpdate", new JSONObject().put("versionCode", 2));

    assertTrue(prepare.getJSONObject("data").getBoolean("ready"));
    File updates = new File(app.activity.getCacheDir(), "updates");
    // The cache's updates folder holds exactly one file, named from the feed's filename, with the
    // APK's exact bytes.
    assertArrayEquals(new String[] {"Invoice-Desk-Android-v1.0.1.apk"}, updates.list());
    assertArrayEquals(BridgeHarness.releaseApk(), Files.readAllBytes(updates.toPath().resolve(updates.list()[0])));
  }

  @Test
  public void prepareUpdateRejectsAReleaseThatChangedOrFailsItsChecksum() throws Exception {
    // The feed offers versionCode 2, so asking for 3 is refused as a changed release before any
    // download.
    JSONObject changed = app.call("prepareUpdate", new JSONObject().put("versionCode", 3)).getJSONObject("error");
    assertEquals("UPDATE_PREPARE_FAILED", changed.getString("code"));
    assertTrue(changed.getString("message").contains("The available release changed."));

    byte[] corrupt = BridgeHarness.releaseApk();
    // Flipping one bit keeps the length equal to the feed's bytes value, so only the SHA-256 check
    // can catch it; the failed download must leave the updates folder empty.
    corrupt[corrupt.length / 2] ^= 1;
    BridgeHarness.publish(BridgeHarness.release(), corrupt);
    JSONObject mismatch = app.call("prepareUpdate", new JSONObject().put("versionCode", 2)).getJSONObject("error");
    assertTrue(mismatch.getString("message").endsWith("The downloaded APK failed its SHA-256 check."));
    assertEquals(0, new File(app.activity.getCacheDir(), "updates").list().length);
  }
}
