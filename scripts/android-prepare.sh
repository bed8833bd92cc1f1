#!/bin/sh
# Unpacks the AARs Maven copied into target/aar, links the resources with aapt into R and
# target/resources.ap_, and writes the config that lets Robolectric find the app.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x"
resdirs=""
packages=""
for scope in runtime test; do
  for aar in "$t"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    if [ "$scope" = test ] && [ -f "$t/aar/runtime/$name.aar" ]; then continue; fi
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar")
    if [ -f "$dir/classes.jar" ]; then
      if [ "$scope" = runtime ]; then out=$t/classes; else out=$t/test-classes; fi
      (cd "$out" && unzip -qo "$dir/classes.jar")
    fi
    if [ "$scope" = runtime ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      resdirs="$resdirs -S $dir/res"
      packages="${packages:+$packages:}$pkg"
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res $resdirs \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralvera.filecopy
CFG
