#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the unpacked AARs' classes on the class path
# (target/classes), links the app's and the libraries' resources with Debian's aapt into the
# resources apk and R classes, and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=target
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/aar-res" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
args=()
packages=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
        [ ! -f "$dir/classes.jar" ] || (cd "$out/classes" && jar xf "$root/$dir/classes.jar" && rm -rf META-INF)
    fi
    [ -d "$dir/res" ] || continue
    cp -r "$dir/res" "$out/aar-res/$name"
    # Three rewrites so that Debian's older aapt reads the libraries' values.
    find "$out/aar-res/$name" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    args+=(-S "$out/aar-res/$name")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# AARs only the tests use (androidx.test:monitor) go on the test class path.
for aar in "$out"/aar-test/*.aar; do
    [ -f "$out/aar/$(basename "$aar")" ] || [ -d "$out/aar-test/$(basename "$aar" .aar)" ] && continue
    mkdir -p "$out/aar-test/$(basename "$aar" .aar)"
    (cd "$out/test-classes" && jar xf "$root/$aar" classes.jar && jar xf classes.jar && rm -rf classes.jar META-INF)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$out/resources.ap_
android_custom_package=com.welvonor.vu.player.player
PROPS
