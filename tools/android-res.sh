#!/bin/bash
# Android build steps Maven lacks. Usage: android-res.sh <basedir>   (run by maven-antrun in generate-sources)
#  1. unpack target/aar/{main,test}/*.aar (copied there by maven-dependency-plugin); their classes.jar and libs/*.jar
#     are unzipped into target/classes (main) or target/test-classes (test) so that they are on Maven's class paths
#  2. aapt (Debian, API 29): app res + res of every main AAR with a non-empty R.txt -> target/app-res.apk,
#     and R.java (-J) for each of those AARs' packages (--extra-packages); the app's own R.java is given
#  3. Robolectric: target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B=$1; T=$B/target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$kind/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
    [ $kind = main ] && [ -s "$d/R.txt" ] || continue     # AARs with an empty R.txt have no resources
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
    [ -d "$d/res" ] || continue
    # aapt2-only syntax -> aapt1: <id name="x"/> becomes <item name="x" type="id"/>
    # android:lStar (API 31) is unknown to the API-29 framework-res: drop it (androidx.core's ColorStateListItem styleable)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  done
  rm -f $out/META-INF/MANIFEST.MF
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M $B/src/main/AndroidManifest.xml -S $B/src/main/res "${res[@]}" \
  -I $FW --min-sdk-version 21 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/app-res.apk
rm $T/generated-sources/r/dev/carapp/vpn/R.java   # the app keeps its own R.java (same numbers, pinned by public.xml)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=dev.carapp.vpn
P
