#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for (there is no Gradle or Android SDK here):
# unpacks the AARs that Maven copied into target/aar/{main,test}, puts their classes on the class paths
# (target/classes, target/test-classes), and packages the app's resources with theirs through Debian's
# aapt, which writes R.java for the app and for every library package. Robolectric then finds the
# packaged resources, the manifest and the assets through com/android/tools/test_config.properties.
# Usage: scripts/android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=$PWD/target
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    rm -f "$classes/module-info.class"
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 with the API 29 framework reads neither the <id name=".."/> shorthand nor android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    # A library's R holds the resources of its dependencies too, so every library with an R gets one.
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -I "$framework" -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valvovex.app
PROPERTIES
