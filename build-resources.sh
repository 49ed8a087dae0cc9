#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the AARs that Maven copied
# to target/aar (their classes into target/classes), makes R for the app and for each library
# that reads its own R, and packs the resource apk that Robolectric loads through
# com/android/tools/test_config.properties. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/assets" \
  "$target/classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes neither <id name="x"/> nor a format on an android: attr in a styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${res[@]}" -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.apk"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$target/assets
android_custom_package=com.lorlelin.apklogin
PROPERTIES
