#!/usr/bin/env bash
# Makes the update tests' data in target/fixtures: the update server stand-in's certificate for
# updates.example and downloads.example, a release signing key, and the release: a manifest-only
# APK of com.telmerel.invoicedesk (versionCode 2, versionName 1.0.1, minSdk 24) signed by that key.
set -euo pipefail
fixtures=$PWD/target/fixtures
rm -rf "$fixtures"
mkdir -p "$fixtures"
keytool -genkeypair -keystore "$fixtures/server.p12" -storetype PKCS12 -storepass fixtures -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
  -ext SAN=dns:updates.example,dns:downloads.example
keytool -genkeypair -keystore "$fixtures/release.p12" -storetype PKCS12 -storepass fixtures -alias release \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Invoice Desk Release"
cat > "$fixtures/AndroidManifest.xml" <<'MANIFEST'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.telmerel.invoicedesk" android:versionCode="2" android:versionName="1.0.1">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />
</manifest>
MANIFEST
aapt2 link --manifest "$fixtures/AndroidManifest.xml" -I target/link-platform.jar -o "$fixtures/release.apk"
apksigner sign --ks "$fixtures/release.p12" --ks-pass pass:fixtures --v4-signing-enabled false "$fixtures/release.apk"
