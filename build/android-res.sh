#!/usr/bin/env bash
# Prepares the Android library build for plain Maven (no Android SDK):
#  1. explodes each AAR that maven-dependency-plugin copied to <target>/aars/{main,test} and
#     unpacks its classes.jar (and libs/*.jar) into <target>/classes (main) or <target>/test-classes
#     (test-only AARs), so javac and surefire see them;
#  2. runs Debian's aapt over src/main/res plus every main AAR's res/, generating R.java for
#     com.android.imepaysdk and each AAR's own package, and the resource APK that Robolectric loads.
# Usage: build/android-res.sh <target dir>
set -euo pipefail
T="$(cd "$1" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

explode() { # <aar dir> <classes output dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    # aapt v1 does not know the short <id name="x"/> tag that newer AARs use
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
  done
  rm -rf "$2/META-INF"
}
explode "$T/aars/main" "$T/classes"
explode "$T/aars/test" "$T/test-classes"

res_args=(-S src/main/res)
pkgs=()
for d in "$T"/aars/main/*/; do
  d="${d%/}"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r" "$T/robolectric"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/robolectric/resources.ap_"
