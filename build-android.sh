#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = basedir): unpacks the support library AARs onto the
# class path, compiles the resources with aapt (R for the app, the AAR packages and com.widgets.res) and
# builds the native engine stand-in (stubs/native) with gcc. Needs: apt-get install aapt android-framework-res gcc unzip
set -euo pipefail
T="$PWD/target"; APP_PKG=com.fabby.android
FW="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-unpacked" "$T/generated-sources/aapt" "$T/android"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/android" "$T/native"
extract_classes() { # $1 unpacked aar, $2 class dir: classes.jar + libs/*.jar go to the class dir
  for j in "$1/classes.jar" "$1"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  rm -f "$2/META-INF/MANIFEST.MF"
}
RES=(); PKGS=(com.widgets.res)
for aar in "$T"/aar/main/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar-unpacked/$(basename "$aar" .aar)"; unzip -qo "$aar" -d "$d"; extract_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -e "$aar" ] || continue; [ -e "$T/aar/main/$(basename "$aar")" ] && continue
  d="$T/aar-unpacked/test-$(basename "$aar" .aar)"; unzip -qo "$aar" -d "$d"; extract_classes "$d" "$T/test-classes"
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I "$FW" --extra-packages "$EXTRA" -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libaim-wrapper.so" stubs/native/*.c -lm
echo "build-android.sh: resource packages ${EXTRA}; R.java, resources.ap_, libaim-wrapper.so done"
