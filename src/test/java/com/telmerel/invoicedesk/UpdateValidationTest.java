/*
 * Unit tests for UpdateValidation's pure checks, which run on the plain JVM without Robolectric or
 * the bridge. validate is fed Release objects built from one valid template with a single field
 * swapped. The tests also probe the numeric bounds of isUpdateAvailable and isCompatible.
 */
package com.telmerel.invoicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UpdateValidationTest {
  private static final String URL = "https://downloads.example/InvoicedeskAndroid/Invoice-Desk-Android-v1.0.1.apk";
  private static final String CERTIFICATE = "ab".repeat(32);

  /** A valid release with one field replaced. */
  private static UpdateValidation.Release release(String field, Object value) {
    // The Map.of result is immutable, so it is copied before put; versionCode 2, minSdk 24, bytes
    // 4096 and the certificate are fixed in the constructor call instead.
    Map<String, Object> fields = new HashMap<>(Map.of(
      "schemaVersion", 1,
      "applicationId", "com.telmerel.invoicedesk",
      "version", "1.0.1",
      "url", URL,
      "filename", "Invoice-Desk-Android-v1.0.1.apk",
      "sha256", "cd".repeat(32),
      "releasedAt", "2026-12-01T09:30:00Z",
      "notes", new String[] {"Invoices open faster."}));
    // Replaces the field named by the test, so each failing case differs from the valid release in
    // that field alone.
    fields.put(field, value);
    return new UpdateValidation.Release(
      (Integer) fields.get("schemaVersion"), (String) fields.get("applicationId"), (String) fields.get("version"),
      2, 24, (String) fields.get("url"), (String) fields.get("filename"), 4096, (String) fields.get("sha256"),
      CERTIFICATE, (String) fields.get("releasedAt"), (String[]) fields.get("notes"));
  }

  /**
   * The release must fail with an IllegalArgumentException carrying exactly this message; any
   * other exception escapes and fails the test.
   */
  private static void assertRejected(UpdateValidation.Release release, String message) {
    try {
      UpdateValidation.validate(release, CERTIFICATE);
      fail("Accepted a release that should fail with: " + message);
    } catch (IllegalArgumentException expected) {
      assertEquals(message, expected.getMessage());
    }
  }

  @Test
  public void validateRejectsReleasesOutsideTheRules() {
    assertRejected(release("schemaVersion", 2), "This update feed format is unsupported.");
    assertRejected(release("applicationId", "com.telmerel.other"), "The update belongs to a different application.");
    assertRejected(release("version", "1.0"), "The update version is invalid.");
    assertRejected(release("filename", "Invoice-Desk-Android-v1.0.2.apk"), "The update filename does not match its version.");
    String location = "The update URL is outside the approved download location.";
    // The other host, an explicit port and a query string are each rejected, even though the path
    // stays the same.
    assertRejected(release("url", URL.replace("downloads.", "updates.")), location);
    assertRejected(release("url", URL.replace(".example/", ".example:443/")), location);
    assertRejected(release("url", URL + "?mirror=1"), location);
    // A space instead of T, and month 13, are both rejected with the same date message.
    assertRejected(release("releasedAt", "2026-12-01 09:30:00Z"), "The update release date is invalid.");
    assertRejected(release("releasedAt", "2026-13-01T09:30:00Z"), "The update release date is invalid.");
    // Thirty-one notes are rejected on count alone; the entries themselves are null.
    assertRejected(release("notes", new String[31]), "The update has too many release notes.");
  }

  @Test
  public void validateAcceptsAValidReleaseWithMixedCaseHashes() {
    // A mixed-case hash is accepted and comes back lowercase, and an uppercase expected
    // certificate still matches the lowercase one.
    UpdateValidation.Release release = release("sha256", "Cd".repeat(32));

    assertEquals("cd".repeat(32), UpdateValidation.validate(release, CERTIFICATE.toUpperCase()).sha256);
    // Fractional seconds and a non-UTC offset are accepted in releasedAt.
    UpdateValidation.validate(release("releasedAt", "2026-12-01T09:30:00.123456789+01:00"), CERTIFICATE);
  }

  @Test
  public void availabilityAndCompatibilityBounds() {
    assertTrue(UpdateValidation.isUpdateAvailable(2, 1));
    // Integer.MAX_VALUE counts as newer but one above it does not, so codes beyond int range are
    // refused; an installed code of 0 also yields false.
    assertTrue(UpdateValidation.isUpdateAvailable(Integer.MAX_VALUE, 1));
    assertFalse(UpdateValidation.isUpdateAvailable(1, 1));
    assertFalse(UpdateValidation.isUpdateAvailable(Integer.MAX_VALUE + 1L, 1));
    assertFalse(UpdateValidation.isUpdateAvailable(2, 0));

    // The cases accept the first argument at 24 and at 1000, and reject 23, 1001, and a first
    // argument above the second, as in 30 against 29.
    assertTrue(UpdateValidation.isCompatible(24, 24));
    assertTrue(UpdateValidation.isCompatible(1000, 1000));
    assertFalse(UpdateValidation.isCompatible(23, 35));
    assertFalse(UpdateValidation.isCompatible(1001, 1001));
    assertFalse(UpdateValidation.isCompatible(30, 29));
  }
}
