#!/usr/bin/env bash
# Makes the AARs that Maven copied to target/aars usable without Gradle: their classes go to
# target/classes, and Debian's aapt builds R for this library and for each AAR, plus the resource
# APK and the test_config.properties that Robolectric reads. Run by Maven in generate-sources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/r"
mkdir -p "$target/aar" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # META-INF stays: its *.kotlin_module files let Kotlin see top-level functions.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 wants <item type="id"> and does not know the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/r" -F "$target/resources.apk"

javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
EOF
