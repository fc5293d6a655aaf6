/*
 * Replaces libcore's rename with a host file move using ATOMIC_MOVE. Code that writes a temporary
 * file and renames it into place then runs under Robolectric as it would on a device.
 */
package com.telmerel.invoicedesk;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** The device's part: Os.rename renames on this host too, as Android's rename(2) does. */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowRenamingLinux extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException error) {
      // Any host failure, including a move that can't be atomic, surfaces as EIO, so the caller
      // sees an ordinary failed rename.
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
