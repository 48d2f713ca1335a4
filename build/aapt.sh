#!/bin/sh
# Makes com.renratia.R and the R classes of the AARs (same ids) with Debian's aapt, the resource
# apk that Robolectric reads (the app's and the tests' assets inside), and Robolectric's test_config.properties.
# Arguments: project root, folder of unpacked AARs, this module's target folder, framework-res.apk.
set -e
root=$1
aars=$2
target=$3
framework=$4
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/test-classes/com/android/tools"
# Robolectric reads assets from the resource apk only, so the tests' assets join the app's there.
rm -rf "$target/assets"
cp -r "$root/src/main/assets" "$target/assets"
[ -d "$root/src/test/assets" ] && cp -r "$root/src/test/assets/." "$target/assets/"
res="-S $root/stubs/res"
# The downloader stand-in's R, beside the AARs'.
packages=":com.google.android.vending.expansion.downloader"
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" $res -A "$target/assets" \
  --extra-packages "${packages#:}" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renratia
PROPS
