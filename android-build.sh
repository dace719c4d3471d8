#!/usr/bin/env bash
# The Android steps that Maven lacks, run by exec-maven-plugin: puts each AAR's classes on the class
# path, then makes R and the resource apk that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aars/*.aar test-aars/*.aar; do
  dir=exploded/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=classes && [[ $aar == test-* ]] && out=test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [[ $aar == aars/* ]] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
# Debian's aapt (API 29) lacks android:lStar (API 31); a plain attr keeps R's field name.
sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' exploded/*/res/values/values.xml
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/aapt -F resources.ap_
