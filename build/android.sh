#!/usr/bin/env bash
# Does what the Android build tools would, for Maven (pom.xml, phase generate-sources):
# unpacks the support library's AARs (classes into the class output, res beside ours), builds
# the asset bundles, makes R and the resource package with aapt, compiles the native Abi
# library, and tells Robolectric where the manifest, assets and resources are.
# Usage: android.sh <target dir> <java home>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
main=$root/src/main
target=$1
java_home=$2

res_dirs=()
packages=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$classes"
        if [ "$kind" = main ]; then
            [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done

# The bundles CheckData extracts: server.zip (the app's server files) and arm.zip / intel.zip
# (the programs, here the stand-ins in stubs/, and the version marker). zip writes each
# folder's entry before its files, as CheckData's extractors need.
assets=$target/assets
bundles=$target/bundles
rm -rf "$assets" "$bundles"
mkdir -p "$assets" "$bundles"
cp -r "$main/assets/." "$assets/"
cp -r "$main/server" "$bundles/server"
mkdir -p "$bundles/server/tmp" "$bundles/server/mysql/tmp"
cp -r "$root/stubs" "$bundles/programs"
touch "$bundles/programs/binary/versi2127"
(cd "$bundles/server" && zip -qr "$assets/server.zip" .)
(cd "$bundles/programs" && zip -qr "$assets/arm.zip" .)
cp "$assets/arm.zip" "$assets/intel.zip"

gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$main/AndroidManifest.xml" -A "$assets" -S "$main/res" "${res_dirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libbacaabi.so" "$main/jni/bacaabi.c"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.prirovio.serverweb
PROPERTIES
