#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the aar dependencies, puts their classes
# where javac and the tests see them, makes R and the resource apk with Debian's aapt, and writes
# the file through which Robolectric finds them.
set -euo pipefail
target=$(realpath -m "$1")
base=$(realpath "$(dirname "$0")/..")
unpacked="$target/aar"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=main
    if [[ "$aar" == */aars/test/* ]]; then
        [ -e "$target/aars/main/$name.aar" ] && continue
        scope=test
    fi
    dir="$unpacked/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        if [ "$scope" = main ]; then out="$target/classes"; else out="$target/test-classes"; fi
        unzip -qo "$dir/classes.jar" -d "$out"
    fi
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 does not read the short <id name="x"/> tag
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.wh.watermarkphoto
PROPS
