#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1 and puts their classes into
# target/classes, merges their manifests into the app's, then links the app's resources with every
# AAR's resources through Debian's aapt, writing R.java for the app and each library package into
# $2 and target/resources.ap_.
set -euo pipefail
aars=$1; gen=$2; target=$3
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$gen" "$target/classes"

res_args=(); packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' -d "$dir" 2>/dev/null || true
        # Debian's aapt wants <item type="id"> where lifecycle and savedstate write <id>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
        done
        touch "$dir"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# The manifest the app is packaged with: its own, with the libraries' components merged in.
python3 build/merge_manifest.py src/main/AndroidManifest.xml "$target/AndroidManifest.xml" \
    "$unpacked"/*/AndroidManifest.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M "$target/AndroidManifest.xml" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
