#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (Debian's aapt), makes each AAR's R class,
# and writes the test config through which Robolectric finds the manifest and the linked resources.
# Usage: link-resources.sh <unpacked-aar-dir> <target-dir> <framework-res.apk>
set -euo pipefail
aars=$1 out=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
overlays=() packages=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  # This aapt knows ids only as <item type="id">.
  find "$d/res" -path "*/values*" -name "*.xml" -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  overlays+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
gen=$out/generated-r
mkdir -p "$gen"
# Android 10 knows no remoteMessaging service type: aapt links a copy without service types
# (Robolectric reads the manifest itself).
manifest=$out/aapt-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$manifest")"
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$manifest"
link() {
  aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${overlays[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -J "$gen" -F "$out/resources.ap_" 2>&1
}
# The framework here is Android 10's: attributes of later releases that the libraries name are
# dropped from their resources, one at a time as aapt reports them.
for attempt in $(seq 1 50); do
  if log=$(link); then break; fi
  attr=$(sed -n 's/.*unable to find attribute android:\([A-Za-z]*\).*/\1/p; s/.*No resource found that matches the given name: attr .android:\([A-Za-z]*\).*/\1/p' <<<"$log" | head -n 1)
  [ -n "$attr" ] || { echo "$log" >&2; exit 1; }
  grep -rl --include='*.xml' "android:$attr\"" "$aars"/*/res | xargs -r sed -i "/android:$attr\"/d"
done
# The update APK the stand-in server offers (stubs/server): these resources at a higher version,
# signed with the stand-in signer, whose certificate the tests give the installed app.
# This aapt keeps the versions a manifest sets, so the update's own manifest copy carries 1.0.3 / 103.
update=$out/standin/huixuntong-android-1.0.3-test.apk
update_manifest=$out/standin/AndroidManifest.xml
mkdir -p "$(dirname "$update")"
sed -e 's/android:versionCode="[^"]*"/android:versionCode="103"/' -e 's/android:versionName="[^"]*"/android:versionName="1.0.3"/' \
  "$manifest" > "$update_manifest"
aapt package -f -0 arsc --auto-add-overlay -M "$update_manifest" -S "$base/src/main/res" "${overlays[@]}" -I "$framework" \
  -F "$update.unaligned"
zipalign -f 4 "$update.unaligned" "$update"
rm "$update.unaligned"
apksigner sign --v4-signing-enabled false --ks "$base/stubs/server/keys/app-signing.p12" --ks-pass pass:standin --ks-key-alias app "$update"
config=$out/classes/com/android/tools
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=xyz.elrolin.huixuntong\n' \
  "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$config/test_config.properties"
