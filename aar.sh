#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar/<scope>
# (classes into target/classes, test ones into target/test-classes), links all resources with aapt into
# target/resources.ap_ with the libraries' R classes in target/r, and writes Robolectric's test config.
set -euo pipefail
t=$PWD/target x=$PWD/target/aar-x
rm -rf "$x" "$t/r" && mkdir -p "$x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*/*.aar; do
  d=$x/$(basename "$a" .aar) out=$t/classes
  [[ $a == */aar/test/* ]] && out=$t/test-classes
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res") pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -m -J "$t/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -r "$t/r/net"  # the app's R is the committed one
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.lanvanex.radarzero.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
