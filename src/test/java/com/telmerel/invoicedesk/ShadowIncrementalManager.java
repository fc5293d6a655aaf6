package com.telmerel.invoicedesk;

import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part: lets Android's archive parser read an APK's signature on this host. */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
  @Implementation
  protected static boolean isIncrementalFileFd(FileDescriptor fd) {
    return true;
  }
}
