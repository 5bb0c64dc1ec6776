#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: installs Capacitor from npm, puts the classes of
# the AARs that Maven fetched on the class paths, links all resources and assets with Debian's aapt
# into the package that Robolectric reads, and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf $out target/generated-sources/r
mkdir -p $out/assets $out/aar target/generated-sources/r target/classes target/test-classes/com/android/tools
res=()
unpack() { # unpack <library> <class folder>
  if [[ $1 == *.jar ]]; then unzip -qo "$1" -d "$2"; return; fi
  local dir=$out/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$2"
  if [ -d "$dir/res" ]; then
    # aapt1 reads ids only in the <item type="id"> form.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
  fi
}
for lib in target/libs/*; do unpack "$lib" target/classes; done
for lib in target/test-libs/*; do unpack "$lib" target/test-classes; done
cp -r $cap/assets/. src/main/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $out/assets -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_ \
  -J target/generated-sources/r --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.customview:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.loader:androidx.savedstate:androidx.vectordrawable:androidx.vectordrawable.animated:com.getcapacitor.android
# The app's R is committed, with the ids that res/values/public.xml pins.
rm -r target/generated-sources/r/com/weltebex
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_custom_package=com.weltebex.app
PROPS
