#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml):
#
#   android-resources.sh <project.basedir> <project.build.directory> <java.home> <android-all jar>
#
# maven-dependency-plugin has already copied the AAR dependencies:
#   target/aar/main/*.aar  compile/runtime-scope AARs (the support libraries)
#   target/aar/test/*.aar  all AARs, test scope included (androidx.test:monitor, ...)
#
# This script
#   1. unpacks every AAR into target/aar/exploded/<groupId>.<artifactId>/,
#   2. unzips the classes.jar (and libs/*.jar) of the main AARs into
#      target/classes and of the test-only AARs into target/test-classes,
#   3. runs Debian's aapt (v1) over the app's res/ followed by every library's
#      res/ (the first -S wins on a clash, so the app overrides libraries),
#      writing R.java for the app package and, with the same ids, for each
#      library package (--extra-packages) into target/generated-sources/r, and
#      the packaged resources (resources.arsc, compiled res/, binary manifest)
#      into target/resources.ap_, which Robolectric loads (test_config.properties),
#   4. puts compile-time copies of android.content.Context and ContextWrapper first
#      on the compile class path (target/classes; pom.xml removes them once the
#      classes are compiled). android-all also holds the framework's hidden
#      methods, and its int Context.getUserId(), which the public SDK hides,
#      clashes with ActivityBase.getUserId(), the signed-in account's id: the
#      copies have that method renamed, in place in their constant pools.
set -euo pipefail

BASE=$1
TARGET=$2
JAR="$3/bin/jar"
[ -x "$JAR" ] || JAR=jar
ANDROID_ALL=$4

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_RES="$BASE/src/main/res"
APP_ASSETS="$BASE/src/main/assets"
GEN="$TARGET/generated-sources/r"
APK="$TARGET/resources.ap_"
EXPLODED="$TARGET/aar/exploded"

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "error: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# extract <zip> <dir>: unzip is much faster than starting a JVM for `jar xf`
# each time; the JDK's jar tool is the fallback where unzip is missing.
if command -v unzip >/dev/null 2>&1 && [ -z "${ANDROID_RES_USE_JAR:-}" ]; then
  extract() { unzip -q -o "$1" "${@:3}" -d "$2"; }
else
  extract() { mkdir -p "$2" && (cd "$2" && "$JAR" xf "$1" "${@:3}"); }
fi

manifest_package() {
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

# unpack <aar> <classes-dir>
unpack() {
  local aar=$1 classes=$2 dir jar
  dir="$EXPLODED/$(basename "$aar" .aar)"
  extract "$aar" "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then extract "$jar" "$classes"; fi
  done
}

rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

shopt -s nullglob
main_aars=("$TARGET"/aar/main/*.aar)
for aar in "${main_aars[@]}"; do
  unpack "$aar" "$TARGET/classes"
done
for aar in "$TARGET"/aar/test/*.aar; do
  [ -e "$TARGET/aar/main/$(basename "$aar")" ] || unpack "$aar" "$TARGET/test-classes"
done
# every classes.jar carries a META-INF/MANIFEST.MF; none belongs in our output
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

app_package=$(manifest_package "$MANIFEST")
res_args=(-S "$APP_RES")
packages=()
for aar in "${main_aars[@]}"; do
  dir="$EXPLODED/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # AAR classes.jar files ship without R classes: a library whose R.txt lists
  # symbols needs its R class generated here, in its manifest package.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    if [ "$pkg" != "$app_package" ] && [[ " ${packages[*]} " != *" $pkg "* ]]; then
      packages+=("$pkg")
    fi
  fi
done
extra_args=()
if [ ${#packages[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
asset_args=()
if [ -d "$APP_ASSETS" ]; then asset_args=(-A "$APP_ASSETS"); fi

cmd=(aapt package -f -m --auto-add-overlay
  -M "$MANIFEST"
  -I "$FRAMEWORK_RES"
  "${res_args[@]}"
  "${asset_args[@]}"
  "${extra_args[@]}"
  -J "$GEN"
  -F "$APK")
if ! "${cmd[@]}"; then
  echo "error: aapt failed: ${cmd[*]}" >&2
  exit 1
fi
if [ -n "${ANDROID_RES_VERBOSE:-}" ]; then echo "${cmd[*]}"; fi

extract "$ANDROID_ALL" "$TARGET/classes" android/content/Context.class android/content/ContextWrapper.class
perl -0777 -pi -e 's/\x01\x00\x09getUserId/\x01\x00\x09hidUserId/g' \
  "$TARGET/classes/android/content/Context.class" "$TARGET/classes/android/content/ContextWrapper.class"
