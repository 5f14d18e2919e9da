#!/usr/bin/env bash
# Build step run by Maven in generate-sources: copies the included main and test sources, unpacks the AARs onto
# the class path, links the Android resources with Debian's aapt (R for the app and each library)
# and writes Robolectric's test_config.properties.
# Arguments: project dir, build dir, then the paths under src/main/java still left out.
set -euo pipefail
base=$1; out=$2; shift 2
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
rm -rf "$out/included-src"; cp -a "$base/src/main/java" "$out/included-src"
rm -rf "$out/included-test-src"; mkdir -p "$base/src/test/java"; cp -a "$base/src/test/java" "$out/included-test-src"
for p in $*; do rm -rf "$out/included-src/$p" "$out/included-test-src/$p"; done

res_args=(); packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true; done
    # aapt 1 knows only <item type="id" .../>
    find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g' {} + 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.alvavan.globalstockandrewards
PROPS
