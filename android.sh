#!/usr/bin/env bash
# Called by the pom: unpacks the AARs' classes, and makes R and the resource package with Debian's aapt.
set -e
t=target
rm -rf $t/aars $t/r && mkdir -p $t/aars $t/r $t/classes $t/test-classes/com/android/tools $t/lstar/res/values
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d "$d/res" ] || continue
  sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res") pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# Debian's aapt knows API 29: androidx.core's android:lStar (API 31) comes from a second include package.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -J $t/r -F $t/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2> >(grep -vE "entryCount|inconsistent" >&2)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.altero.pugpigbolt\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
