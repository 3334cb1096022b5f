#!/usr/bin/env bash
# Called by Maven (generate-sources): installs the npm packages whose Java sources the build
# compiles, puts the classes of the AARs in target/aar on the class path, and runs aapt over the
# app's and the libraries' resources. That gives the R classes of Capacitor and the libraries
# (the app keeps its own R.java) and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=target/aar-unpacked

[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund

rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
packages=()
sources=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d target/classes 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    sources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# API-29 aapt does not know android:lStar, which androidx.core declares (the renamed attr still
# gives R.styleable.ColorStateListItem_android_lStar), nor the <id> tag of newer AARs.
sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$out"/*/res/values*/*.xml

capacitor=node_modules/@capacitor/android/capacitor/src/main
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$capacitor/res" "${sources[@]}" \
  -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F target/resources.apk

mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$capacitor/assets
android_resource_apk=$root/target/resources.apk
android_custom_package=io.talmedex.omnihq
EOF
