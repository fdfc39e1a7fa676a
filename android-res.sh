#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars (classes into target/classes,
# test-only ones into target/test-classes), then compiles the app's resources with theirs through
# Debian's aapt: R for the app and for each AAR package, and the .ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res_args=(-S src/main/res)
packages=()
for aar in $T/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$T/aars/$name.aar" ]; then classes=$T/classes; else classes=$T/test-classes; fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -f "$T/aars/$name.aar" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
