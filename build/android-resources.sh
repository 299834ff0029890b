#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path in
# target/classes), then links the app's and the libraries' resources with Debian's aapt:
# R classes for every package the code imports, the resource table for Robolectric, and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages whose R the code imports, beside the app's own and the libraries'.
APP_R_PACKAGES="jp.co.sylalio.conanportal.android.app:jp.co.obraria.android.comicviewer:res:app.billing:app.free"

# A stand-in in stubs/src of one of the app's own classes is interim: it must go in the commit
# that puts the real class into the build list, or the two would race for one place.
if [ -d stubs/src ]; then
  for f in $(cd stubs/src && find . -type f | sed 's|^\./||'); do
    if grep -q "<include name=\"$f\"/>" pom.xml; then
      echo "stubs/src/$f stands in for src/main/java/$f, which is in the build list: delete the stand-in" >&2
      exit 1
    fi
  done
fi

mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
packages="$APP_R_PACKAGES"
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
      # aapt v1 wants <item type="id"> where newer tools write <id>.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      # Material's time-picker layouts use what aapt v1 cannot link.
      rm -f "$dir"/res/layout*/material_timepicker*.xml "$dir"/res/layout*/material_clock*.xml \
            "$dir"/res/layout*/material_radial_view_group*.xml "$dir"/res/layout*/material_textinput_timepicker*.xml \
            "$dir"/res/layout*/material_time_chip*.xml "$dir"/res/layout*/material_time_input*.xml \
            "$dir"/res/layout*/material_chip_input_combo*.xml
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 29 \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$packages" -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=jp.co.sylalio.conanportal.android
EOF
