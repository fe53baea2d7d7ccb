#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and the tests
# find them, and links the app's resources with Capacitor's and the libraries' into the resource
# archive that Robolectric loads, writing the R classes of Capacitor and of the libraries.
# Usage: build/android-resources.sh ANDROID_ALL_14_JAR   (run from the project root by Maven)
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/android"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/android/assets" "$target/classes"

# aapt links against the framework resources of Android 14 (its resources.arsc and manifest,
# zipped alone): Debian's framework-res.apk lacks android:lStar, which androidx.core uses.
framework="$target/android/framework-res.apk"
unzip -q -o "$1" resources.arsc AndroidManifest.xml -d "$target/android/framework"
(cd "$target/android/framework" && zip -q -0 ../framework-res.apk resources.arsc AndroidManifest.xml)

res_args=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt reads no <id name=".."/> in a library's values.xml, but reads it as an item.
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/android/assets/"
done
cp -r "$capacitor/assets/." "$target/android/assets/"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -A "$target/android/assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/android/resources.ap_"
# The app's own R.java is in src/main/java.
rm -rf "$target/generated-sources/r/com/obrolio"

# Robolectric finds the app's resources, manifest and assets through this file.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/android/assets
android_custom_package=com.obrolio.aicoach
PROPERTIES

# Update archives for the install tests: this app one version up and one down, and another app.
apks="$target/test-apks"
mkdir -p "$apks"
for archive in com.obrolio.aicoach:15009 com.obrolio.aicoach:15007 com.example.other:15009; do
  package=${archive%:*}
  version=${archive#*:}
  mkdir -p "$apks/$archive"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="%s" />\n' \
    "$package" "$version" "$version" > "$apks/$archive/AndroidManifest.xml"
  aapt package -f -M "$apks/$archive/AndroidManifest.xml" -I "$framework" -F "$apks/$package-$version.apk"
done
