/*
 * Lets the web layer update the app in place through Capacitor. It fetches a small JSON release
 * feed over HTTPS and checks that the release is newer, runs on this device and is signed by the
 * installed app's certificate. It then downloads the APK into a cache folder, verifies it again
 * and streams it into a PackageInstaller session. All network and file work runs on one
 * single-thread worker, and the operationBusy flag lets only one check, prepare, cancel or install
 * run at a time. Install progress lives in a private SharedPreferences file shared with the static
 * InstallStatusReceiver, which records Android's session results and stores any confirmation
 * intent so it can be shown on resume; every change is sent to listeners as an updateStateChanged
 * event.
 */
package com.telmerel.invoicedesk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered under the JavaScript name InvoiceDeskUpdates; each plugin method replies
 * asynchronously from the worker or the UI thread, so callers only learn the outcome when their
 * PluginCall is resolved or rejected.
 */
@CapacitorPlugin(name = "InvoiceDeskUpdates")
public class InvoiceDeskUpdatesPlugin extends Plugin {
  /**
   * Fixed feed address; because openConnection disables redirects, the feed must be served
   * directly from here.
   */
  private static final String FEED_URL =
    "https://updates.example/InvoicedeskAndroid/updates/latest.json";
  private static final String APK_MIME = "application/vnd.android.package-archive";
  private static final String STATE_PREFERENCES = "invoice_desk_updates";
  /**
   * Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000; updateDirectory deletes
   * cached files older than this.
   */
  private static final long CACHE_LIFETIME_MS = 2 * 24L * 60L * 60L * 1000L;
  /**
   * Connect and read timeouts bound each single socket wait, not the whole transfer, which is why
   * scheduled disconnects and elapsed-time checks are added on top.
   */
  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int READ_TIMEOUT_MS = 20_000;
  /**
   * Sixty seconds; besides the feed request it also caps local re-hashing in verifyFileDigest and
   * staging in commitSession.
   */
  private static final long FEED_TIMEOUT_MS = 60_000L;
  /**
   * 10 × 60,000 = 600,000 ms, the whole-download limit enforced both by a scheduled disconnect and
   * by the read loop.
   */
  private static final long DOWNLOAD_TIMEOUT_MS = 10 * 60_000L;
  /**
   * Weak static handle so the static receiver and setFailed can reach the live plugin to emit
   * events without keeping a destroyed plugin alive; load sets it and handleOnDestroy clears it
   * only if it still points at that instance.
   */
  private static WeakReference<InvoiceDeskUpdatesPlugin> activePlugin = new WeakReference<>(null);

  /**
   * A single thread makes queued calls run strictly one after another, so downloads, cache pruning
   * and session work never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Schedules a disconnect as a hard wall-clock deadline for each connection, which also unblocks
   * a read that keeps receiving bytes slowly.
   */
  private final ScheduledExecutorService networkTimeouts = Executors.newSingleThreadScheduledExecutor();
  /**
   * Set by beginOperation and cleared in each guarded method's finally block, or by launch once
   * the settings screen has been started.
   */
  private final AtomicBoolean operationBusy = new AtomicBoolean(false);
  /**
   * Keeps the stored confirmation intent from being started twice; reset when an install succeeds
   * or fails, or when starting the intent throws.
   */
  private final AtomicBoolean confirmationDisplayed = new AtomicBoolean(false);

  @Override
  public void load() {
    activePlugin = new WeakReference<>(this);
  }

  /**
   * Not guarded by operationBusy, so it can be called while another operation holds the flag; it
   * still queues behind that work on the worker thread.
   */
  @PluginMethod
  public void getInstalledVersion(PluginCall call) {
    worker.execute(() -> {
      try {
        Installed installed = installedPackage();
        JSObject result = new JSObject();
        result.put("version", installed.version);
        result.put("versionCode", installed.versionCode);
        result.put("canInstallUpdates", canInstallUpdates());
        // Unattended installs depend on SessionParams.setRequireUserAction, which exists only from
        // Android 12 (S).
        result.put("supportsUnattendedUpdates", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
        result.put(
          "installPermissionState",
          state(getContext()).getString("installPermissionState", "none")
        );
        // copyInstallState reconciles the stored state with the installed version code first, so a
        // finished or vanished session is reported correctly here.
        copyInstallState(result, installed.versionCode);
        call.resolve(result);
      } catch (Exception exception) {
        call.reject("Could not read the installed app version. " + detail(exception), "UPDATE_VERSION_FAILED", exception);
      }
    });
  }

  /**
   * Reports whether the feed's release is newer and compatible without downloading anything; the
   * returned release carries the versionCode that prepareUpdate and installUpdate expect back.
   */
  @PluginMethod
  public void checkForUpdates(PluginCall call) {
    if (!beginOperation(call)) {
      return;
    }
    worker.execute(() -> {
      try {
        Installed installed = installedPackage();
        // The installed signer fingerprint is passed on to UpdateValidation.validate together with
        // the parsed feed.
        UpdateValidation.Release release = fetchRelease(installed.certificateSha256);
        JSObject result = new JSObject();
        result.put("installedVersion", installed.version);
        result.put("installedVersionCode", installed.versionCode);
        result.put("updateAvailable", UpdateValidation.isUpdateAvailable(release.versionCode, installed.versionCode));
        result.put("compatible", UpdateValidation.isCompatible(release.minSdk, Build.VERSION.SDK_INT));
        result.put("release", releaseJson(release));
        call.resolve(result);
      } catch (Exception exception) {
        call.reject("Could not check for an Invoice Desk update. " + detail(exception), "UPDATE_CHECK_FAILED", exception);
      } finally {
        // Cleared in finally so a thrown exception never leaves the plugin permanently busy.
        operationBusy.set(false);
      }
    });
  }

  /**
   * Downloads and verifies the APK ahead of installation; the call must carry the versionCode from
   * checkForUpdates, otherwise requestedRelease rejects it.
   */
  @PluginMethod
  public void prepareUpdate(PluginCall call) {
    if (!beginOperation(call)) {
      return;
    }
    worker.execute(() -> {
      try {
        Installed installed = installedPackage();
        // The returned file is discarded here; it stays under the feed's filename in the update
        // cache, where installUpdate finds and re-verifies it.
        verifiedCandidate(requestedRelease(call, installed), installed);
        JSObject result = new JSObject();
        result.put("ready", true);
        call.resolve(result);
      } catch (Exception exception) {
        call.reject("Could not prepare the Invoice Desk update. " + detail(exception), "UPDATE_PREPARE_FAILED", exception);
      } finally {
        operationBusy.set(false);
      }
    });
  }

  /**
   * Runs on the UI thread because it may start a settings activity; unlike installUpdate it
   * neither takes the busy flag nor stores the waiting permission state.
   */
  @PluginMethod
  public void requestInstallPermission(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        boolean allowed = canInstallUpdates();
        if (!allowed) {
          getActivity().startActivity(installPermissionIntent());
        }
        JSObject result = new JSObject();
        result.put("settingsOpened", !allowed);
        result.put("canInstallUpdates", allowed);
        call.resolve(result);
      } catch (Exception exception) {
        call.reject("Android could not open its update permission setting. " + detail(exception), "UPDATE_PERMISSION_FAILED", exception);
      }
    });
  }

  /**
   * Abandons an install session that is waiting for the user's confirmation and records it as a
   * cancelled failure.
   */
  @PluginMethod
  public void cancelPendingUpdate(PluginCall call) {
    if (!beginOperation(call)) {
      return;
    }
    worker.execute(() -> {
      try {
        SharedPreferences preferences = state(getContext());
        // A session still in the installing state has no pending confirmation, so it cannot be
        // postponed here.
        if (!"confirmationRequired".equals(preferences.getString("installState", "idle"))) {
          throw new IOException("Only an update waiting for Android confirmation can be postponed.");
        }
        // -1 means no stored session; getSessionInfo returns null once Android has dropped the
        // session, and both cases end in the same error.
        int sessionId = preferences.getInt("sessionId", -1);
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = sessionId < 0 ? null : installer.getSessionInfo(sessionId);
        if (session == null) {
          throw new IOException("The pending update session is no longer available. Refresh the update status.");
        }
        // Both the target package and the installer package of the session must be this app's
        // package name before it is abandoned.
        if (
          !"com.telmerel.invoicedesk".equals(session.getAppPackageName()) ||
          !"com.telmerel.invoicedesk".equals(session.getInstallerPackageName())
        ) {
          throw new IOException("This update session does not belong to Invoice Desk.");
        }
        installer.abandonSession(sessionId);
        // cancelled=true lets the UI tell a postponement from a real failure; setFailed also drops
        // the stored confirmation and emits an event.
        setFailed(
          getContext(),
          "The update was postponed. Your current app and saved invoice remain available.",
          true
        );
        JSObject result = new JSObject();
        result.put("cancelled", true);
        call.resolve(result);
      } catch (Exception exception) {
        call.reject("Could not postpone this update. " + detail(exception), "UPDATE_CANCEL_FAILED", exception);
      } finally {
        operationBusy.set(false);
      }
    });
  }

  /**
   * Flow: refetch and match the release, obtain install permission if missing, reuse a live
   * session if one exists, else verify or download the APK and commit a new session.
   */
  @PluginMethod
  public void installUpdate(PluginCall call) {
    if (!beginOperation(call)) {
      return;
    }
    worker.execute(() -> {
      // Once the settings screen is handed to the UI thread, launch() releases the busy flag.
      boolean launched = false;
      try {
        Installed installed = installedPackage();
        UpdateValidation.Release release = requestedRelease(call, installed);
        // Defaults to false; only non-automatic calls are allowed to open the settings screen.
        boolean automatic = Boolean.TRUE.equals(call.getBoolean("automatic", false));
        if (!canInstallUpdates()) {
          // Automatic runs never open settings; they resolve with needsInstallPermission so the UI
          // can ask the user later.
          if (automatic) {
            call.resolve(installResult(false, true, false));
            return;
          }
          // The waiting value tells handleOnResume to record granted or denied when the user comes
          // back; commit is synchronous so the value exists before the screen opens.
          if (!state(getContext()).edit().putString("installPermissionState", "waiting").commit()) {
            throw new IOException("The update permission request could not be saved.");
          }
          launch(call, installPermissionIntent(), false, true);
          launched = true;
          return;
        }
        // If a session is still installing or awaiting confirmation, its stored confirmation is
        // shown again instead of creating a second session.
        if (hasLiveSession(installed.versionCode)) {
          showPendingConfirmation();
          call.resolve(installResult(true, false, true));
          return;
        }
        // Verification and any download happen only after permission is confirmed, so no download
        // is started for a user who cannot install.
        File archive = verifiedCandidate(release, installed);
        state(getContext()).edit().putString("installPermissionState", "none").commit();
        commitSession(archive, release, automatic);
        call.resolve(installResult(true, false, true));
      } catch (Exception exception) {
        call.reject("Could not open the Invoice Desk update installer. " + detail(exception), "UPDATE_INSTALL_FAILED", exception);
      } finally {
        if (!launched) {
          operationBusy.set(false);
        }
      }
    });
  }

  /**
   * Refetches the feed instead of trusting the caller: e.g. a call with versionCode 42 when the
   * feed now lists 43 is rejected and the user must check again. The newer-than-installed and SDK
   * checks are repeated against fresh data.
   */
  private UpdateValidation.Release requestedRelease(PluginCall call, Installed installed) throws Exception {
    long expected = integer(call.getData(), "versionCode");
    UpdateValidation.Release release = fetchRelease(installed.certificateSha256);
    if (release.versionCode != expected) {
      throw new IOException("The available release changed. Check for updates again before installing.");
    }
    if (!UpdateValidation.isUpdateAvailable(release.versionCode, installed.versionCode)) {
      throw new IOException("This release is already installed or is older than the installed app.");
    }
    if (!UpdateValidation.isCompatible(release.minSdk, Build.VERSION.SDK_INT)) {
      throw new IOException("This update needs a newer Android version.");
    }
    return release;
  }

  /**
   * Reuses a cached APK only if its length, SHA-256, package, version and signer still match;
   * otherwise downloads to a temporary file, verifies it and renames it into place.
   */
  private File verifiedCandidate(UpdateValidation.Release release, Installed installed) throws Exception {
    File directory = updateDirectory();
    File archive = new File(directory, release.filename);
    if (archive.isFile()) {
      try {
        verifyFileDigest(archive, release);
        verifyArchive(archive, release, installed);
        return archive;
      } catch (Exception ignored) {
        // Replace a corrupt or obsolete file instead of moving it into PackageInstaller.
        if (!archive.delete()) {
          throw new IOException("A stale update file could not be replaced.");
        }
      }
    }
    // Requires the APK size plus 8 MiB of headroom, e.g. a 40 MiB release needs at least 48 MiB
    // usable.
    if (directory.getUsableSpace() < release.bytes + 8L * 1024L * 1024L) {
      throw new IOException("There is not enough free space to download this update.");
    }
    // The .part.apk suffix marks unfinished downloads, which updateDirectory deletes on its next
    // call.
    File temporary = File.createTempFile("candidate-", ".part.apk", directory);
    try {
      downloadApk(release, temporary);
      verifyArchive(temporary, release, installed);
      // Os.rename replaces the final name in one step, so that name is written only after the
      // download's digest and package checks pass.
      Os.rename(temporary.getAbsolutePath(), archive.getAbsolutePath());
    } finally {
      // After a successful rename the temporary path no longer exists; on failure this removes the
      // partial download.
      temporary.delete();
    }
    return archive;
  }

  /**
   * Re-hashes a cached file in 32 KiB chunks; the length test rejects a size mismatch before
   * reading anything.
   */
  private void verifyFileDigest(File file, UpdateValidation.Release release) throws Exception {
    if (file.length() != release.bytes) {
      throw new IOException("The prepared APK length changed.");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[32 * 1024];
    long observed = 0;
    long start = SystemClock.elapsedRealtime();
    try (InputStream input = new FileInputStream(file)) {
      int count;
      while ((count = input.read(buffer)) != -1) {
        observed += count;
        // Stops if the file grew past the published size while being read, or if hashing runs
        // longer than 60 seconds.
        if (observed > release.bytes || SystemClock.elapsedRealtime() - start > FEED_TIMEOUT_MS) {
          throw new IOException("The prepared APK verification exceeded its limit.");
        }
        digest.update(buffer, 0, count);
      }
    }
    // Both the exact byte count and the hex digest must equal the feed's values.
    if (observed != release.bytes || !UpdateValidation.hex(digest.digest()).equals(release.sha256)) {
      throw new IOException("The prepared APK failed its SHA-256 check.");
    }
  }

  /**
   * compareAndSet means two calls arriving together cannot both proceed; the rejected caller
   * returns before its worker task, so it never clears the flag held by the other.
   */
  private boolean beginOperation(PluginCall call) {
    if (operationBusy.compareAndSet(false, true)) {
      return true;
    }
    call.reject("An update check or download is already running. Please wait.", "UPDATE_BUSY");
    return false;
  }

  /**
   * Starts an activity on the UI thread and only then resolves the call; the worker task returns
   * as soon as this is posted, so the busy flag is released here.
   */
  private void launch(
    PluginCall call,
    Intent intent,
    boolean installerOpened,
    boolean needsInstallPermission
  ) {
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(intent);
        call.resolve(installResult(installerOpened, needsInstallPermission, false));
      } catch (Exception exception) {
        // If the permission screen cannot open, the stored permission state changes from waiting
        // to denied.
        if (needsInstallPermission) {
          state(getContext()).edit().putString("installPermissionState", "denied").commit();
        }
        call.reject("Android could not open the update action. " + detail(exception), "UPDATE_INSTALL_FAILED", exception);
      } finally {
        operationBusy.set(false);
      }
    });
  }

  /**
   * Before Android 8.0 (O) there is no per-app install permission to query, so installing counts
   * as allowed.
   */
  private boolean canInstallUpdates() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      getContext().getPackageManager().canRequestPackageInstalls();
  }

  /**
   * From O the per-app unknown-sources screen for this package is opened; older versions only
   * offer the general security settings.
   */
  private Intent installPermissionIntent() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
    }
    return new Intent(Settings.ACTION_SECURITY_SETTINGS);
  }

  /**
   * Result shape shared by every installUpdate outcome.
   */
  private JSObject installResult(boolean installerOpened, boolean needsInstallPermission, boolean installing) {
    JSObject result = new JSObject();
    result.put("installerOpened", installerOpened);
    result.put("needsInstallPermission", needsInstallPermission);
    result.put("installing", installing);
    return result;
  }

  /**
   * Streams the archive into a full-install session while hashing it again, so the bytes Android
   * receives match the verified digest. It then saves recovery state and commits with a broadcast
   * to InstallStatusReceiver.
   */
  private void commitSession(File archive, UpdateValidation.Release release, boolean automatic) throws Exception {
    if (archive.getParentFile().getUsableSpace() < release.bytes + 8L * 1024L * 1024L) {
      throw new IOException("There is not enough free space for Android to stage the update.");
    }
    PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL
    );
    parameters.setAppPackageName("com.telmerel.invoicedesk");
    parameters.setAppLabel("Invoice Desk Android");
    parameters.setSize(release.bytes);
    // On S and later, automatic runs ask to skip the confirmation prompt; Android may still
    // require it, and that arrives as STATUS_PENDING_USER_ACTION.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      parameters.setRequireUserAction(
        automatic
          ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
          : PackageInstaller.SessionParams.USER_ACTION_REQUIRED
      );
    }
    // Tagging the source as a downloaded file is available only from Android 13 (TIRAMISU).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      parameters.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
    }

    int sessionId = installer.createSession(parameters);
    // Stays false on every exception path, so the finally block abandons the session and records a
    // failure.
    boolean committed = false;
    // The session is written as a single base.apk split of exactly release.bytes, with the same
    // size and time limits as verifyFileDigest.
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long observed = 0;
      long start = SystemClock.elapsedRealtime();
      try (
        InputStream input = new FileInputStream(archive);
        OutputStream output = session.openWrite("base.apk", 0, release.bytes)
      ) {
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          observed += count;
          if (observed > release.bytes || SystemClock.elapsedRealtime() - start > FEED_TIMEOUT_MS) {
            throw new IOException("Staging the update exceeded its limit.");
          }
          digest.update(buffer, 0, count);
          output.write(buffer, 0, count);
        }
        // Forces the staged bytes to storage before the session is committed.
        session.fsync(output);
      }
      // Catches a cached file that changed between its verification and staging.
      if (observed != release.bytes || !UpdateValidation.hex(digest.digest()).equals(release.sha256)) {
        throw new IOException("The APK changed while it was being staged. The install was abandoned.");
      }

      // Explicit component plus a custom action; handleResult ignores broadcasts without this
      // action.
      Intent callback = new Intent(getContext(), InstallStatusReceiver.class)
        .setAction("com.telmerel.invoicedesk.UPDATE_INSTALL_STATUS");
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From S a mutability flag is mandatory, and mutable lets the installer add its status
        // extras to the broadcast.
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      // The session ID doubles as the request code, giving each session its own PendingIntent.
      PendingIntent status = PendingIntent.getBroadcast(getContext(), sessionId, callback, flags);
      // Recovery state is written synchronously before commit, so the receiver's session match and
      // reconcileState still work if the process dies right after committing.
      if (
        !state(getContext())
          .edit()
          .putInt("sessionId", sessionId)
          .putLong("targetVersionCode", release.versionCode)
          .putString("installState", "installing")
          .remove("installError")
          .remove("confirmation")
          .putBoolean("cancelled", false)
          .commit()
      ) {
        throw new IOException("The update's recovery state could not be saved.");
      }
      // From here results arrive only through the broadcast, which is why installUpdate resolves
      // with installing=true rather than a final outcome.
      session.commit(status.getIntentSender());
      committed = true;
      emitState();
    } finally {
      if (!committed) {
        try {
          installer.abandonSession(sessionId);
        } catch (Exception ignored) {
          // The original staging error is the useful failure.
        }
        // Recorded even though the original exception still propagates to installUpdate, which
        // rejects the call.
        setFailed(getContext(), "Android could not start the update installation.", false);
      }
    }
  }

  /**
   * One private file holds all state shared by plugin and receiver: installState (idle,
   * installing, confirmationRequired, installed, failed), sessionId, targetVersionCode,
   * installError, cancelled, confirmation and installPermissionState.
   */
  private static SharedPreferences state(Context context) {
    return context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Reconciles first, so a session Android has already dropped is not treated as live.
   */
  private boolean hasLiveSession(long installedVersionCode) {
    reconcileState(installedVersionCode);
    String state = state(getContext()).getString("installState", "idle");
    return "installing".equals(state) || "confirmationRequired".equals(state);
  }

  private void copyInstallState(JSObject result, long installedVersionCode) {
    reconcileState(installedVersionCode);
    SharedPreferences stored = state(getContext());
    String state = stored.getString("installState", "idle");
    result.put("installState", state);
    result.put("installing", "installing".equals(state) || "confirmationRequired".equals(state));
    result.put("installError", stored.getString("installError", ""));
    result.put("cancelled", stored.getBoolean("cancelled", false));
  }

  /**
   * If the installed version reached the target, e.g. target 42 with 42 or 43 installed, the state
   * becomes installed. Otherwise an installing or confirmationRequired state whose session Android
   * no longer knows becomes failed.
   */
  private void reconcileState(long installedVersionCode) {
    SharedPreferences stored = state(getContext());
    long target = stored.getLong("targetVersionCode", 0);
    String state = stored.getString("installState", "idle");
    if (target > 0 && installedVersionCode >= target) {
      // targetVersionCode is kept, so later calls keep reporting installed until a new session
      // overwrites it; apply writes in the background, but reads in this process see the new
      // values at once.
      stored.edit()
        .putString("installState", "installed")
        .remove("sessionId")
        .remove("confirmation")
        .remove("installError")
        .putBoolean("cancelled", false)
        .apply();
      return;
    }
    // Only in-flight states are checked; failed, installed and idle entries are left as they are.
    if ("installing".equals(state) || "confirmationRequired".equals(state)) {
      int sessionId = stored.getInt("sessionId", -1);
      boolean active = sessionId >= 0 &&
        getContext().getPackageManager().getPackageInstaller().getSessionInfo(sessionId) != null;
      if (!active) {
        setFailed(getContext(), "The previous update did not complete. Try again.", false);
      }
    }
  }

  /**
   * Static so the receiver can use it without a plugin; commit is synchronous so emitState reads
   * the new values.
   */
  private static void setFailed(Context context, String message, boolean cancelled) {
    state(context)
      .edit()
      .putString("installState", "failed")
      .putString("installError", message)
      .putBoolean("cancelled", cancelled)
      .remove("confirmation")
      .commit();
    // Resetting the display flag lets a later session's confirmation be shown.
    InvoiceDeskUpdatesPlugin plugin = activePlugin.get();
    if (plugin != null) {
      plugin.confirmationDisplayed.set(false);
    }
    emitState();
  }

  /**
   * Builds the same fields as copyInstallState from stored state and does nothing when no plugin
   * is loaded, e.g. when the receiver runs without the UI.
   */
  private static void emitState() {
    InvoiceDeskUpdatesPlugin plugin = activePlugin.get();
    if (plugin == null) {
      return;
    }
    SharedPreferences stored = state(plugin.getContext());
    JSObject event = new JSObject();
    String state = stored.getString("installState", "idle");
    event.put("installState", state);
    event.put("installing", "installing".equals(state) || "confirmationRequired".equals(state));
    event.put("installError", stored.getString("installError", ""));
    event.put("cancelled", stored.getBoolean("cancelled", false));
    // retainUntilConsumed=true makes Capacitor keep the event for a listener that is registered
    // later.
    plugin.notifyListeners("updateStateChanged", event, true);
  }

  /**
   * Rebuilds the Intent the receiver stored as Base64 parcel bytes and starts it, but only while
   * the app is active and the activity is alive.
   */
  private void showPendingConfirmation() {
    getActivity().runOnUiThread(
      () -> {
        if (!getBridge().getApp().isActive() || getActivity().isFinishing() || getActivity().isDestroyed()) {
          return;
        }
        String encoded = state(getContext()).getString("confirmation", "");
        // The compareAndSet makes showing one-shot until a result or failure resets the flag, so
        // repeated resumes do not stack installer screens.
        if (encoded.isEmpty() || !confirmationDisplayed.compareAndSet(false, true)) {
          return;
        }
        Parcel parcel = Parcel.obtain();
        try {
          byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
          parcel.unmarshall(bytes, 0, bytes.length);
          // The parcel's position must be rewound after unmarshall before the Intent can be read
          // back.
          parcel.setDataPosition(0);
          Intent intent = Intent.CREATOR.createFromParcel(parcel);
          getActivity().startActivity(intent);
        } catch (Exception ignored) {
          // installState stays confirmationRequired and only the message changes, so a later
          // resume can try again.
          confirmationDisplayed.set(false);
          state(getContext())
            .edit()
            .putString(
              "installError",
              "Android needs update confirmation. Return to Invoice Desk and try again."
            )
            .apply();
          emitState();
        } finally {
          parcel.recycle();
        }
      }
    );
  }

  /**
   * Turns the waiting permission state from installUpdate into granted or denied when the user
   * returns from settings, then shows any pending confirmation.
   */
  @Override
  protected void handleOnResume() {
    SharedPreferences stored = state(getContext());
    if ("waiting".equals(stored.getString("installPermissionState", "none"))) {
      stored
        .edit()
        .putString("installPermissionState", canInstallUpdates() ? "granted" : "denied")
        .commit();
    }
    showPendingConfirmation();
    super.handleOnResume();
  }

  /**
   * Refuses to run under any other package name, then reads this package's version and signing
   * certificate.
   */
  private Installed installedPackage() throws Exception {
    if (!"com.telmerel.invoicedesk".equals(getContext().getPackageName())) {
      throw new IOException("This updater is only available for the Invoice Desk Android package.");
    }
    PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
      "com.telmerel.invoicedesk",
      signingFlags()
    );
    // A missing versionName is reported as Unknown.
    return new Installed(
      packageInfo.versionName == null ? "Unknown" : packageInfo.versionName,
      packageVersionCode(packageInfo),
      signerFingerprint(packageInfo)
    );
  }

  /**
   * Android 9 (P) introduced signingInfo; older versions only fill the signatures array.
   */
  private int signingFlags() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return PackageManager.GET_SIGNING_CERTIFICATES;
    }
    @SuppressWarnings("deprecation")
    int signatures = PackageManager.GET_SIGNATURES;
    return signatures;
  }

  private long packageVersionCode(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packageInfo.getLongVersionCode();
    }
    @SuppressWarnings("deprecation")
    long versionCode = packageInfo.versionCode;
    return versionCode;
  }

  /**
   * Returns the hex SHA-256 of the one signing certificate; both zero and multiple signers are
   * rejected so the fingerprint has a single meaning.
   */
  private String signerFingerprint(PackageInfo packageInfo) throws Exception {
    Signature[] signers;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) {
        throw new IOException("Android did not return the app's signing certificate.");
      }
      signers = packageInfo.signingInfo.getApkContentsSigners();
    } else {
      @SuppressWarnings("deprecation")
      Signature[] deprecatedSigners = packageInfo.signatures;
      signers = deprecatedSigners;
    }
    if (signers == null || signers.length != 1) {
      throw new IOException("The update requires one unambiguous installed signing certificate.");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return UpdateValidation.hex(digest.digest(signers[0].toByteArray()));
  }

  private UpdateValidation.Release fetchRelease(String installedCertificateSha256) throws Exception {
    HttpsURLConnection connection = openConnection(FEED_URL, "application/json");
    // The scheduled disconnect aborts a stalled exchange after 60 seconds; the elapsed-time check
    // in the read loop catches a slow but steady trickle.
    ScheduledFuture<?> timeout = networkTimeouts.schedule(
      connection::disconnect,
      FEED_TIMEOUT_MS,
      TimeUnit.MILLISECONDS
    );
    try {
      long start = SystemClock.elapsedRealtime();
      requireSuccess(connection);
      // A declared length over 64 KiB (65,536 bytes) is rejected before reading; -1 for unknown
      // passes and is bounded by the loop.
      if (connection.getContentLengthLong() > UpdateValidation.MAX_FEED_BYTES) {
        throw new IOException("The release feed is too large.");
      }

      byte[] bytes;
      try (
        InputStream input = connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream()
      ) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          if (SystemClock.elapsedRealtime() - start > FEED_TIMEOUT_MS) {
            throw new IOException("The update check timed out.");
          }
          // Counting what is already buffered keeps even bodies without a declared length within
          // 65,536 bytes.
          if (output.size() + count > UpdateValidation.MAX_FEED_BYTES) {
            throw new IOException("The release feed is too large.");
          }
          output.write(buffer, 0, count);
        }
        bytes = output.toByteArray();
      }

      // A strict decoder with REPORT throws on invalid UTF-8 instead of substituting replacement
      // characters.
      JSONObject feed = new JSONObject(
        StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
      );
      // get throws when notes is absent; the list is capped at 30 entries, each of which must be a
      // string.
      Object value = feed.get("notes");
      if (!(value instanceof JSONArray)) {
        throw new IOException("Release notes must be a list.");
      }
      JSONArray rawNotes = (JSONArray) value;
      if (rawNotes.length() > 30) {
        throw new IOException("The release feed has too many notes.");
      }
      String[] notes = new String[rawNotes.length()];
      for (int index = 0; index < notes.length; index++) {
        Object note = rawNotes.get(index);
        if (!(note instanceof String)) {
          throw new IOException("Release notes must contain text only.");
        }
        notes[index] = (String) note;
      }

      // Every field must be present with the right JSON type via integer, smallInteger and string;
      // the assembled Release and the installed fingerprint go to UpdateValidation.validate, whose
      // result is returned.
      return UpdateValidation.validate(
        new UpdateValidation.Release(
          smallInteger(feed, "schemaVersion"),
          string(feed, "applicationId"),
          string(feed, "version"),
          integer(feed, "versionCode"),
          smallInteger(feed, "minSdk"),
          string(feed, "url"),
          string(feed, "filename"),
          integer(feed, "bytes"),
          string(feed, "sha256"),
          string(feed, "certificateSha256"),
          string(feed, "releasedAt"),
          notes
        ),
        installedCertificateSha256
      );
    } finally {
      timeout.cancel(false);
      connection.disconnect();
    }
  }

  /**
   * Streams to the destination under three bounds: ten minutes wall clock, no more than the feed's
   * bytes, and an absolute cap of 150 MiB (157,286,400 bytes).
   */
  private void downloadApk(UpdateValidation.Release release, File destination) throws Exception {
    HttpsURLConnection connection = openConnection(release.url, APK_MIME);
    ScheduledFuture<?> timeout = networkTimeouts.schedule(
      connection::disconnect,
      DOWNLOAD_TIMEOUT_MS,
      TimeUnit.MILLISECONDS
    );
    try {
      long start = SystemClock.elapsedRealtime();
      requireSuccess(connection);
      long reportedLength = connection.getContentLengthLong();
      // -1 means the server sent no length, which is allowed; any other mismatch fails before the
      // body is read.
      if (reportedLength >= 0 && reportedLength != release.bytes) {
        throw new IOException("The APK download length differs from the release feed.");
      }

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long observed = 0;
      try (
        InputStream input = connection.getInputStream();
        FileOutputStream output = new FileOutputStream(destination)
      ) {
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          if (SystemClock.elapsedRealtime() - start > DOWNLOAD_TIMEOUT_MS) {
            throw new IOException("The update download timed out.");
          }
          observed += count;
          // Counting before writing means an oversized body fails as soon as it passes the limit
          // rather than after filling the disk.
          if (observed > release.bytes || observed > UpdateValidation.MAX_APK_BYTES) {
            throw new IOException("The APK download is larger than the published release.");
          }
          digest.update(buffer, 0, count);
          output.write(buffer, 0, count);
        }
        // Syncs the file to disk before it is renamed into the cache.
        output.getFD().sync();
      }
      if (observed != release.bytes) {
        throw new IOException("The APK download is incomplete. Try again.");
      }
      if (!UpdateValidation.hex(digest.digest()).equals(release.sha256)) {
        throw new IOException("The downloaded APK failed its SHA-256 check.");
      }
    } finally {
      timeout.cancel(false);
      connection.disconnect();
    }
  }

  /**
   * Redirects are turned off so a 3xx reaches requireSuccess and fails, and identity encoding
   * keeps received byte counts equal to the published size.
   */
  private HttpsURLConnection openConnection(String url, String accept) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", accept);
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  /**
   * Accepts only HTTP 200 with no or identity content encoding; e.g. 206 or 304 both fail.
   */
  private void requireSuccess(HttpsURLConnection connection) throws IOException {
    int responseCode = connection.getResponseCode();
    if (responseCode >= 300 && responseCode < 400) {
      throw new IOException("The update server returned a redirect; redirects are not allowed.");
    }
    if (responseCode != HttpsURLConnection.HTTP_OK) {
      throw new IOException("The update server returned HTTP " + responseCode + ".");
    }
    String encoding = connection.getContentEncoding();
    if (encoding != null && !encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding)) {
      throw new IOException("The update server returned an unsupported content encoding.");
    }
  }

  /**
   * Reads the archive with PackageManager and requires its package name, versionCode, versionName
   * and minSdk to match the feed exactly.
   */
  private void verifyArchive(File archive, UpdateValidation.Release release, Installed installed)
    throws Exception {
    PackageInfo packageInfo = getContext().getPackageManager().getPackageArchiveInfo(
      archive.getAbsolutePath(),
      signingFlags()
    );
    if (packageInfo == null || packageInfo.applicationInfo == null) {
      throw new IOException("Android could not read the downloaded APK.");
    }
    if (!"com.telmerel.invoicedesk".equals(packageInfo.packageName)) {
      throw new IOException("The downloaded APK has a different application identity.");
    }
    if (
      packageVersionCode(packageInfo) != release.versionCode ||
      !release.version.equals(packageInfo.versionName)
    ) {
      throw new IOException("The downloaded APK version differs from the release feed.");
    }
    // The APK's own minSdk must equal the feed's and must also run on this device.
    if (
      packageInfo.applicationInfo.minSdkVersion != release.minSdk ||
      !UpdateValidation.isCompatible(packageInfo.applicationInfo.minSdkVersion, Build.VERSION.SDK_INT)
    ) {
      throw new IOException("The downloaded APK Android requirement differs from the release feed.");
    }
    // The sole signer must match both the installed app's certificate and the feed's
    // certificateSha256.
    String archiveCertificate = signerFingerprint(packageInfo);
    if (
      !archiveCertificate.equals(installed.certificateSha256) ||
      !archiveCertificate.equals(release.certificateSha256)
    ) {
      throw new IOException("The downloaded APK was signed by a different certificate. Your installed app was not changed.");
    }
  }

  /**
   * Every call prunes the cache, so a candidate stored longer than two days is downloaded again.
   */
  private File updateDirectory() throws IOException {
    File directory = new File(getContext().getCacheDir(), "updates");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("The app's update cache is not writable.");
    }
    File[] entries = directory.listFiles();
    if (entries != null) {
      long cutoff = System.currentTimeMillis() - CACHE_LIFETIME_MS;
      for (File entry : entries) {
        // Deleting every .part.apk does not cut into a running download because all callers run on
        // the single worker.
        if (entry.isFile() && (entry.getName().endsWith(".part.apk") || entry.lastModified() < cutoff)) {
          entry.delete();
        }
      }
    }
    return directory;
  }

  /**
   * Mirrors every Release field into the result so the caller can show notes and pass versionCode
   * back.
   */
  private JSObject releaseJson(UpdateValidation.Release release) {
    JSObject result = new JSObject();
    result.put("schemaVersion", release.schemaVersion);
    result.put("applicationId", release.applicationId);
    result.put("version", release.version);
    result.put("versionCode", release.versionCode);
    result.put("minSdk", release.minSdk);
    result.put("url", release.url);
    result.put("filename", release.filename);
    result.put("bytes", release.bytes);
    result.put("sha256", release.sha256);
    result.put("certificateSha256", release.certificateSha256);
    result.put("releasedAt", release.releasedAt);
    JSArray notes = new JSArray();
    for (String note : release.notes) {
      notes.put(note);
    }
    result.put("notes", notes);
    return result;
  }

  /**
   * Accepts only Integer or Long values; a quoted "42", a number with a decimal point or a missing
   * field throws.
   */
  private long integer(JSONObject object, String name) throws Exception {
    Object value = object.get(name);
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IOException("The release field " + name + " must be an integer.");
    }
    return ((Number) value).longValue();
  }

  /**
   * e.g. 2147483648 (2^31) fails while 2147483647 passes.
   */
  private int smallInteger(JSONObject object, String name) throws Exception {
    long value = integer(object, name);
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new IOException("The release field " + name + " is out of range.");
    }
    return (int) value;
  }

  private String string(JSONObject object, String name) throws Exception {
    Object value = object.get(name);
    if (!(value instanceof String)) {
      throw new IOException("The release field " + name + " must be text.");
    }
    return (String) value;
  }

  /**
   * Falls back to the exception's simple class name when the message is null or blank, so
   * rejection text never ends empty.
   */
  private String detail(Exception exception) {
    String message = exception.getMessage();
    return message == null || message.trim().isEmpty() ? exception.getClass().getSimpleName() : message;
  }

  /**
   * shutdown lets already queued tasks finish but refuses new ones; the weak reference is cleared
   * only if a newer plugin has not replaced it.
   */
  @Override
  protected void handleOnDestroy() {
    worker.shutdown();
    networkTimeouts.shutdown();
    if (activePlugin.get() == this) {
      activePlugin.clear();
    }
    super.handleOnDestroy();
  }

  /**
   * Receives the PendingIntent broadcasts from commitSession, possibly while no plugin is loaded,
   * so it works only through the preferences file and the static helpers.
   */
  public static final class InstallStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent result) {
      try {
        handleResult(context, result);
      } catch (Exception ignored) {
        // Any unexpected error abandons the stored session and records a generic failure.
        int sessionId = state(context).getInt("sessionId", -1);
        if (sessionId >= 0) {
          try {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
          } catch (Exception ignoredAgain) {
            // Setting a sanitised failure state is the only safe fallback.
          }
        }
        setFailed(context, "Android's update result could not be read. Try the update again.", false);
      }
    }

    /**
     * Ignores broadcasts with another action or a session ID other than the stored one, so results
     * from abandoned or older sessions cannot change the current state.
     */
    private void handleResult(Context context, Intent result) {
      if (result == null || !"com.telmerel.invoicedesk.UPDATE_INSTALL_STATUS".equals(result.getAction())) {
        return;
      }

      SharedPreferences stored = state(context);
      int sessionId = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      if (sessionId < 0 || sessionId != stored.getInt("sessionId", -1)) {
        return;
      }

      // A missing status extra is treated as a plain failure.
      int status = result.getIntExtra(
        PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE
      );
      // Success clears the session and confirmation and resets the display flag so a future update
      // can prompt again.
      if (status == PackageInstaller.STATUS_SUCCESS) {
        stored.edit()
          .putString("installState", "installed")
          .remove("sessionId")
          .remove("confirmation")
          .remove("installError")
          .putBoolean("cancelled", false)
          .commit();
        InvoiceDeskUpdatesPlugin plugin = activePlugin.get();
        if (plugin != null) {
          plugin.confirmationDisplayed.set(false);
        }
        emitState();
        return;
      }
      // Only handled while installing or awaiting confirmation, so a late prompt after a
      // cancellation or failure is dropped.
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        String currentState = stored.getString("installState", "idle");
        if (!"installing".equals(currentState) && !"confirmationRequired".equals(currentState)) {
          return;
        }
        Intent confirmation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        } else {
          @SuppressWarnings("deprecation")
          Intent deprecatedConfirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
          confirmation = deprecatedConfirmation;
        }
        // Without the confirmation intent the session could never finish, so it is abandoned.
        if (confirmation == null) {
          try {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
          } catch (Exception ignored) {
            // The failure state is still correct if Android already cleaned the session.
          }
          setFailed(context, "Android did not provide its required update confirmation.", false);
          return;
        }
        // The confirmation Intent is flattened to parcel bytes and stored as Base64 so it survives
        // until showPendingConfirmation can start it.
        Parcel parcel = Parcel.obtain();
        try {
          confirmation.writeToParcel(parcel, 0);
          byte[] bytes = parcel.marshall();
          // Caps the stored bytes at 64 KiB (65,536) before Base64 encoding, which adds about a
          // third.
          if (bytes.length > 64 * 1024) {
            try {
              context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception ignored) {
              // The failure message remains the useful outcome.
            }
            setFailed(context, "Android's update confirmation was too large. Try the update again.", false);
            return;
          }
          if (
            !stored.edit()
              .putString("installState", "confirmationRequired")
              .putString("confirmation", Base64.encodeToString(bytes, Base64.NO_WRAP))
              .commit()
          ) {
            // Thrown to reach onReceive's catch, which abandons the session and records a failure.
            throw new IllegalStateException("Could not retain the Android update confirmation.");
          }
        } finally {
          parcel.recycle();
        }
        // Sent before the confirmation is shown so listeners see confirmationRequired even when no
        // activity can start it now.
        emitState();

        // Show the stored confirmation screen if the app is in the foreground.
        InvoiceDeskUpdatesPlugin plugin = activePlugin.get();
        if (plugin != null) {
          plugin.showPendingConfirmation();
        }
        return;
      }

      // STATUS_FAILURE_ABORTED, e.g. the user declining, is recorded as cancelled; any other
      // status is a failure that quotes its numeric code.
      boolean cancelled = status == PackageInstaller.STATUS_FAILURE_ABORTED;
      setFailed(
        context,
        cancelled
          ? "The Android update was cancelled. You can install it later."
          : "Android could not install this update (status " +
            status +
            "). Your current app and data are retained.",
        cancelled
      );
    }
  }

  /**
   * Immutable snapshot of the running package: version name, long version code and hex SHA-256 of
   * its single signer.
   */
  private static final class Installed {
    final String version;

    final long versionCode;

    final String certificateSha256;

    Installed(String version, long versionCode, String certificateSha256) {
      this.version = version;
      this.versionCode = versionCode;
      this.certificateSha256 = certificateSha256;
    }
  }
}
