#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied (classes into the class output, res/ and
# assets/ to aapt), then lets Debian's aapt make R and the resource apk that Robolectric loads.
# Usage: android-resources.sh <basedir> <build dir> <framework-res.apk> <R package>
set -euo pipefail
base=$1 build=$2 framework=$3 rpackage=$4
unpacked=$build/aar-unpacked
rm -rf "$unpacked" && mkdir -p "$unpacked" "$build/classes" "$build/test-classes" "$build/generated-sources/r"

assets=$build/merged-assets
rm -rf "$assets" && mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
res_args=() packages=()
unpack() {  # $1 = aar, $2 = where its classes go
  local aar=$1 dest=$unpacked/$(basename "$1" .aar)
  mkdir -p "$dest" && unzip -q -o "$aar" -d "$dest"
  for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  [ -d "$dest/res" ] && res_args+=(-S "$dest/res")
  [ -d "$dest/assets" ] && cp -rn "$dest/assets/." "$assets/"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)")
}
for aar in "$build"/aars/*.aar; do unpack "$aar" "$build/classes"; done
for aar in "$build"/aars-test/*.aar; do
  [ -f "$build/aars/$(basename "$aar")" ] || unpack "$aar" "$build/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
  -I "$framework" --custom-package "$rpackage" --extra-packages "$extra" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"

# Robolectric's binary resource mode reads these from the test class path
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=$rpackage
PROPS
