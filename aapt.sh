#!/usr/bin/env bash
# Build step run by Maven (pom.xml), since Maven itself puts no AAR on a class path: unpacks each
# AAR that the copy-dependencies executions left under AARS, puts its classes with the main or the
# test classes, and links the app's res/ and assets/ with the AARs' res/ through Debian's aapt into
# R.java (one R class for the app and each AAR package) and a resource apk for Robolectric.
# Usage: aapt.sh AARS GENERATED_SOURCES CLASSES TEST_CLASSES
set -euo pipefail
aars=$1 generated=$2 classes=$3 test_classes=$4
base=$(cd "$(dirname "$0")" && pwd)
res=(-S "$base/src/main/res")
packages=()
unpack() { # unpack AAR INTO: the AAR's classes and libs/*.jar into INTO
    local dir=${1%.aar}
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$classes"
    dir=${aar%.aar}
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$test_classes"
done
mkdir -p "$generated" "$test_classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$generated" -F "$aars/resources.ap_"
# Where Robolectric takes the app's manifest, resources and package from
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$aars/resources.ap_
android_custom_package=max.acceleration.sokrush.acceleration
PROPERTIES
