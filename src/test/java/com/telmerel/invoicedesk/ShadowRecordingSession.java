/*
 * Replaces the shadow of every PackageInstaller.Session so tests can read the bytes the plugin
 * streamed into a session. It also keeps the IntentSender the session was committed with, which
 * BridgeHarness.answer uses to deliver installer results.
 */
package com.telmerel.invoicedesk;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The device's part: a PackageInstaller session that keeps the bytes written to it and the
 * IntentSender it was committed with, through which Android's installer answers.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowRecordingSession extends ShadowPackageInstaller.ShadowSession {
  final ByteArrayOutputStream written = new ByteArrayOutputStream();
  IntentSender statusReceiver;

  @Implementation
  @Override
  protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
    // Each bulk write goes both to the recording buffer and to the session's own stream, so the
    // session still receives the APK.
    return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
      @Override
      public void write(byte[] bytes, int offset, int length) throws IOException {
        written.write(bytes, offset, length);
        out.write(bytes, offset, length);
      }
    };
  }

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    // Kept before delegating so answers can reach the plugin later; it stays null until commit is
    // called.
    this.statusReceiver = statusReceiver;
    super.commit(statusReceiver);
  }
}
