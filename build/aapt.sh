#!/usr/bin/env bash
# Called by Maven (generate-sources) with the target folder and framework-res.apk. Unpacks the
# AARs that Maven copied, puts their classes on the main and test class paths, makes R.java for the app and every AAR
# with Debian's aapt, and the resource APK that Robolectric reads through test_config.properties.
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")/.."
res=(-S src/main/res) packages=()
for file in "$target"/aar/*/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
for aar in "$target"/aar/main/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar/test/*/; do
  [ -d "$target/aar/main/$(basename "$aar")" ] && continue
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes"
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brivetor.smart
PROPS
