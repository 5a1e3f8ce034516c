#!/bin/bash
# Unpacks the AAR dependencies (copied to target/aar by maven-dependency-plugin) into target/classes,
# then compiles src/main/res with Debian's aapt into R.java (one per library package too) and a
# resource APK, and tells Robolectric where that APK and the manifest (its receivers) are.
set -e
cd "$(dirname "$0")"
T=${1:-target}; mkdir -p $T/classes/com/android/tools $T/generated-sources/r
S=""; P=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $aar -d $d
  if [ -f $d/classes.jar ]; then unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
{ echo "android_resource_apk=$(cd $T && pwd)/resources.ap_"; echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"; [ -n "$A" ] && echo "android_merged_assets=$PWD/src/main/assets"; true; } \
  > $T/classes/com/android/tools/test_config.properties
