/*
 * Checks update-feed release metadata before an update is offered or installed. Release holds the
 * parsed fields, and validate checks them in a fixed order, throwing IllegalArgumentException with
 * a user-facing message at the first failure or returning the same Release. isUpdateAvailable and
 * isCompatible are separate yes/no checks on version codes and SDK levels. Hashes are compared
 * only after normalizeSha256 trims and lowercases them, and hex produces digests in that same
 * lowercase form.
 */
package com.telmerel.invoicedesk;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Pure update metadata policy.
 *
 * <p>It has no Android dependency.</p>
 */
public final class UpdateValidation {
    public static final String HOST = "downloads.example";
    public static final String ROOT = "/InvoicedeskAndroid/";
    public static final String APP_ID = "com.telmerel.invoicedesk";
    public static final int MAX_FEED_BYTES = 64 * 1024;
    /**
     * 150 MiB, i.e. 157,286,400 bytes; validate rejects any declared size above this.
     */
    public static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    /**
     * Accepts three dot-separated numbers with an optional hyphen suffix, such as "2.4.1" or
     * "2.4.1-beta.2", but not a leading "v".
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z.-]+)?");
    /**
     * Only 64 lowercase hex digits match, so uppercase or padded digests must pass through
     * normalizeSha256 first.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * A 1 to 9 digit fraction is optional, but a Z or ±hh:mm offset is required.
     */
    private static final Pattern TIMESTAMP = Pattern.compile(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}" +
            "(?:\\.[0-9]{1,9})?(?:Z|[+-][0-9]{2}:[0-9]{2})");

    public static final class Release {
        public final int schemaVersion;
        public final String applicationId;
        public final String version;
        public final long versionCode;
        public final int minSdk;
        public final String url;
        public final String filename;
        public final long bytes;
        public final String sha256;
        public final String certificateSha256;
        public final String releasedAt;
        public final String[] notes;

        public Release(
                int schemaVersion,
                String applicationId,
                String version,
                long versionCode,
                int minSdk,
                String url,
                String filename,
                long bytes,
                String sha256,
                String certificateSha256,
                String releasedAt,
                String[] notes) {
            this.schemaVersion = schemaVersion;
            this.applicationId = applicationId;
            this.version = version;
            this.versionCode = versionCode;
            this.minSdk = minSdk;
            this.url = url;
            this.filename = filename;
            this.bytes = bytes;
            // A null digest becomes "", so validate fails it with a checksum message instead of a
            // NullPointerException.
            this.sha256 = normalizeSha256(sha256);
            this.certificateSha256 = normalizeSha256(certificateSha256);
            this.releasedAt = releasedAt;
            // A null list becomes an empty array, so the note loop in validate runs zero times.
            this.notes = notes == null ? new String[0] : notes.clone();
        }
    }

    private UpdateValidation() {}

    /** The update is newer only when both release metadata and installation metadata are usable. */
    public static boolean isUpdateAvailable(long remoteVersionCode, long installedVersionCode) {
        // Remote 12 with installed 11 gives true; installed 0 or negative gives false, as does a
        // remote code above Integer.MAX_VALUE.
        return remoteVersionCode > 0 && remoteVersionCode <= Integer.MAX_VALUE &&
                installedVersionCode > 0 && remoteVersionCode > installedVersionCode;
    }

    /** Returns true when the minimum SDK is in the supported range and the device SDK meets it. */
    public static boolean isCompatible(int minSdk, int deviceSdk) {
        // With minSdk 26 on a device at SDK 24 this returns false; minSdk values outside 24..1000
        // are refused whatever the device level.
        return minSdk >= 24 && minSdk <= 1000 && deviceSdk >= minSdk;
    }

    /** Validates all safety-critical release fields. */
    public static Release validate(Release release, String installedCertificateSha256) {
        require(release != null, "The update feed did not contain a release.");
        require(release.schemaVersion == 1, "This update feed format is unsupported.");
        require(APP_ID.equals(release.applicationId), "The update belongs to a different application.");
        require(release.version != null && release.version.length() <= 100 &&
                        VERSION.matcher(release.version).matches(),
                "The update version is invalid.");
        require(release.versionCode > 0 && release.versionCode <= Integer.MAX_VALUE,
                "The update version code is invalid.");
        require(release.minSdk >= 24 && release.minSdk <= 1000,
                "The update Android requirement is invalid.");

        require(release.bytes > 0 && release.bytes <= MAX_APK_BYTES,
                "The update file size is invalid.");
        require(HASH.matcher(release.sha256).matches(), "The update file checksum is invalid.");
        require(HASH.matcher(release.certificateSha256).matches(),
                "The update signing certificate is invalid.");
        // A null installed certificate normalizes to "", fails HASH, and so never matches.
        String installedCertificate = normalizeSha256(installedCertificateSha256);
        require(HASH.matcher(installedCertificate).matches() &&
                        installedCertificate.equals(release.certificateSha256),
                "The update signing certificate differs from this installation.");

        String expectedFilename = "Invoice-Desk-Android-v" + release.version + ".apk";
        require(expectedFilename.equals(release.filename), "The update filename does not match its version.");
        String expectedUrl = "https://" + HOST + ROOT + expectedFilename;
        require(expectedUrl.equals(release.url), "The update URL is outside the approved download location.");

        // The parsed components are checked as well as the exact string. A URISyntaxException is
        // rethrown as IllegalArgumentException, so callers handle one exception type for every
        // failure.
        try {
            URI uri = new URI(release.url);
            require("https".equals(uri.getScheme()) &&
                            HOST.equals(uri.getHost()) &&
                            uri.getPort() == -1 &&
                            uri.getUserInfo() == null &&
                            uri.getRawQuery() == null &&
                            uri.getRawFragment() == null &&
                            (ROOT + expectedFilename).equals(uri.getRawPath()),
                    "The update URL is outside the approved download location.");
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("The update URL is invalid.", error);
        }

        require(validTimestamp(release.releasedAt), "The update release date is invalid.");
        // At most 30 notes are allowed; each must be non-null and at most 1000 characters.
        require(release.notes.length <= 30, "The update has too many release notes.");
        for (String note : release.notes) {
            require(note != null && note.length() <= 1000, "An update release note is invalid.");
        }
        return release;
    }

    /** Accepts only fixed ISO-8601 timestamp shapes, with any fraction canonicalized to milliseconds. */
    private static boolean validTimestamp(String value) {
        // The length cap and regex run before any date parsing, so malformed input is rejected
        // cheaply.
        if (value == null || value.length() > 40 || !TIMESTAMP.matcher(value).matches()) return false;
        int fraction = value.indexOf('.');
        String canonical = value;
        if (fraction >= 0) {
            // The scan stops at the first non-digit, which is the offset's Z, plus or minus sign.
            int offset = fraction + 1;
            while (offset < value.length() && Character.isDigit(value.charAt(offset))) offset++;
            String millis = value.substring(fraction + 1, offset);
            // Pads or truncates to three digits: ".5" becomes "500" and ".123456789" becomes
            // "123", matching the SSS pattern.
            String digits = (millis + "000").substring(0, 3);
            canonical = value.substring(0, fraction + 1) + digits + value.substring(offset);
        }
        SimpleDateFormat formatter = new SimpleDateFormat(
                fraction >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX",
                Locale.ROOT);
        // Non-lenient parsing rejects impossible dates that pass the regex, such as month 13 or
        // February 30.
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // The whole string must be consumed; trailing text leaves the index short and fails.
        return formatter.parse(canonical, position) != null && position.getIndex() == canonical.length();
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public static String normalizeSha256(String value) {
        // Null becomes "" so later regex and equals calls never receive null.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Converts bytes to lowercase hex, two characters per byte with the high nibble first, e.g.
     * 0xAB becomes "ab".
     */
    public static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns negative bytes into 0..255, so both alphabet indexes stay
            // within 0..15.
            int value = bytes[i] & 0xff;
            output[i * 2] = alphabet[value >>> 4];
            output[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(output);
    }
}
