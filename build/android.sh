#!/bin/bash
# Unpacks the AARs that pom.xml copied to target/aar (classes into target/classes, res for aapt),
# then runs Debian's aapt over the app's, Capacitor's and the AARs' resources: the resource apk and
# the R classes of Capacitor and of each AndroidX package. Ends with Robolectric's test_config.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=
for aar in "$t"/aar/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/classes"
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    # API 29's aapt takes <item type="id"> for <id>, and knows no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
done
rm -rf "$t/assets" && mkdir -p "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp -r src/main/assets/. $cap/assets/. "$t/assets"
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --auto-add-overlay \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
  -A "$t/assets" -F "$t/app.ap_"
cat >"$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/app.ap_
android_custom_package=br.com.cymeno.bunkerplay
END
