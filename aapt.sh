#!/bin/bash
# Android's build step for Maven: puts the AARs' classes on the class path, links all resources and
# assets with Debian's aapt into target/app.ap_ and R classes into target/gen, and points Robolectric there.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
mkdir -p classes gen assets
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir $d; (cd $d && jar xf ../../$a)
  (cd classes && for j in ../$d/classes.jar ../$d/libs/*.jar; do [ ! -f $j ] || jar xf $j; done)
  [ ! -d $d/res ] || res+=(-S $d/res)
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# Debian's aapt (API 29) knows neither <id name=…/> nor android:lStar
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' aar/*/res/values/values.xml
cp -r ../src/main/assets/. $cap/assets/native-bridge.js assets/
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" \
  -A assets -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages $pkgs -F app.ap_
rm -r gen/com/zalronex
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/app.ap_ $PWD/../src/main/AndroidManifest.xml \
  > test-classes/com/android/tools/test_config.properties
