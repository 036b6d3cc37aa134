#!/usr/bin/env bash
# Run by pom.xml: unpacks the AARs' classes into target/classes and links the AARs', Capacitor's
# and the app's resources with Debian's aapt2 into target/res/app.apk, which Robolectric loads.
set -e
cap=$1 t=$PWD/target r=$PWD/target/res pkgs=
rm -rf $r; mkdir -p $r/flat $r/gen $r/assets $t/classes $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  n=$(basename $a .aar); unzip -qo $a -d $r/$n
  unzip -qo $r/$n/classes.jar -d $t/classes
  if [ -d $r/$n/res ]; then aapt2 compile --dir $r/$n/res -o $r/flat/$n.zip; fi
  if [ -s $r/$n/R.txt ]; then
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $r/$n/AndroidManifest.xml)
  fi
done
aapt2 compile --dir $cap/res -o $r/capacitor.zip
aapt2 compile --dir src/main/res -o $r/app.zip
cp -r $cap/assets/. src/main/assets/. $r/assets
aapt2 link -o $r/app.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay -A $r/assets --java $r/gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} \
  $r/flat/*.zip $r/capacitor.zip $r/app.zip
printf '%s\n' android_resource_apk=$r/app.apk android_merged_assets=$r/assets \
  android_merged_manifest=$PWD/src/main/AndroidManifest.xml android_custom_package=com.lorravel.counter \
  > $t/test-classes/com/android/tools/test_config.properties
