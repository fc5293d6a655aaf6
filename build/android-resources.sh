#!/usr/bin/env bash
# Android's build steps that Maven lacks, run before compiling. It takes the androidx AARs' classes
# onto the class path, links every resource with Debian's aapt2 into the file that Robolectric
# reads, generates the R classes of the androidx packages and of Capacitor (the app's own R.java is
# committed), and writes Robolectric's test_config.properties.
# Usage: build/android-resources.sh <capacitor's src/main>
set -euo pipefail
capacitor=$1
target=$PWD/target
work=$target/android-build
rm -rf "$work" "$target/assets" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" \
  "$target/generated-sources/r"

links=()
packages=com.getcapacitor.android
for library in "$target"/android-libs/* "$target"/android-test-libs/*.aar; do
  classes=$target/classes
  case $library in */android-test-libs/*) classes=$target/test-classes ;; esac
  case $library in
    *.jar) unzip -q -o "$library" -d "$classes" -x 'META-INF/*' ;;
    *.aar)
      name=$(basename "$library" .aar)
      unzip -q -o "$library" -d "$work/$name"
      if [ -f "$work/$name/classes.jar" ]; then
        unzip -q -o "$work/$name/classes.jar" -d "$classes" -x 'META-INF/*'
      fi
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml")
      if [ -n "$(find "$work/$name/res" -type f 2>/dev/null)" ]; then
        aapt2 compile --dir "$work/$name/res" -o "$work/flat/$name.zip"
        links+=(-R "$work/flat/$name.zip")
      fi ;;
  esac
done

aapt2 compile --dir "$capacitor/res" -o "$work/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt2 link --manifest src/main/AndroidManifest.xml -I "$target/link-platform.jar" --auto-add-overlay \
  "${links[@]}" -R "$work/flat/capacitor.zip" -R "$work/flat/app.zip" -A "$target/assets" \
  --java "$target/generated-sources/r" --extra-packages "$packages" -o "$target/resources.ap_"
rm "$target/generated-sources/r/com/telmerel/invoicedesk/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.telmerel.invoicedesk
PROPERTIES
