#!/usr/bin/env bash
# Makes the Android libraries (aar) usable outside Gradle: their classes go onto the class path
# (target/classes, or target/test-classes for test-scope ones) and aapt generates R for the app and
# for every library package, plus the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res_args=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ "$kind" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t"/aar-$kind/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out" && jar xf "$OLDPWD/$jar")
    done
    [ "$kind" = test ] && continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs+=("$pkg")
    # AndroidX resources clash with the support library's attributes; their R classes still come
    # out through --extra-packages.
    if [ -d "$dir/res" ] && [[ "$pkg" != androidx.* ]]; then res_args+=(-S "$dir/res"); fi
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
