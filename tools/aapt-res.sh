#!/bin/bash
# Unzips the AARs that maven-dependency-plugin copied to <build>/aar/{main,test}/*.aar
# into <build>/aar/{main,test}/<name>/, then runs Debian's aapt over the app's res/
# plus every main AAR's res/.
# Usage: aapt-res.sh <manifest> <app-res-dir> <build-dir> <extra-app-packages, colon-separated>
# Writes: <build>/generated-sources/aapt-r (R.java for the app, the extra packages
# and every AAR's package) and <build>/resources.ap_ (binary resources for Robolectric).
set -euo pipefail
manifest=$1; appres=$2; build=$3; extra=$4
fw=/usr/share/android-framework-res/framework-res.apk
if [ ! -f "$fw" ] || ! command -v aapt >/dev/null; then
  echo "aapt or $fw missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
for aar in "$build"/aar/main/*.aar "$build"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  [ -d "$d" ] || unzip -q -o "$aar" -d "$d"
done
res=()
[ -d "$appres" ] && res+=(-S "$appres")
pkgs=$extra
for d in "$build"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
pkgs=$(echo "$pkgs" | tr ':' '\n' | sed '/^$/d' | sort -u | paste -sd: -)
out=$build/generated-sources/aapt-r
rm -rf "$out"; mkdir -p "$out"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$manifest" -I "$fw" "${res[@]}" -J "$out" \
  --extra-packages "$pkgs" -F "$build/resources.ap_"
echo "aapt: $(find "$out" -name R.java | wc -l) R.java files from $(( ${#res[@]} / 2 )) res folders"
