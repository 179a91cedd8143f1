#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the support library AARs into the class
# folders, makes R and the resources apk with Debian's aapt, and compiles the protobuf schema.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources
mkdir -p "$gen/r" "$gen/protobuf" "$target/classes/com/android/tools" "$target/test-classes" "$target/aar-res"

res_args=() packages=()
unpack() { # $1 aar, $2 class folder
    local aar=$1 dest=$2 name tmp
    name=$(basename "$aar" .aar)
    tmp=$target/aar-res/$name
    rm -rf "$tmp" && mkdir -p "$tmp" && unzip -qo "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$dest"
    if [ "$dest" = "$target/classes" ]; then
        [ -d "$tmp/res" ] && res_args+=(-S "$tmp/res")
        if [ -s "$tmp/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
        fi
    fi
}
main_aars=$(cd "$target/aar/main" 2>/dev/null && find . -name '*.aar' | sort || true)
for a in $main_aars; do unpack "$target/aar/main/$a" "$target/classes"; done
for a in $(cd "$target/aar/test" 2>/dev/null && find . -name '*.aar' | sort || true); do
    grep -qxF "$a" <<<"$main_aars" || unpack "$target/aar/test/$a" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$base/src/main/assets" \
    -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=www.doorway.com.omker
PROPS

protoc --proto_path="$base/src/main/proto" --java_out="$gen/protobuf" "$base"/src/main/proto/*.proto
