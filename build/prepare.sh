#!/usr/bin/env bash
# Prepares the Android parts of the Maven build: unpacks the AARs' classes, links the resources
# with Debian's aapt into R and target/resources.ap_, and builds the hueAPI stand-in (JNI) with gcc.
# Called by Maven (exec-maven-plugin) in generate-sources with the JDK's home as its argument.
set -euo pipefail
java_home="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native" "$target/aar-res"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    out="$target/aar-res/$name"
    rm -rf "$out" && mkdir -p "$out"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
    # Robolectric's own AAR (androidx.test:monitor) is for tests only.
    dest="$target/classes"
    case "$name" in androidx.test*) dest="$target/test-classes";; esac
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest"
    if [ -d "$out/res" ]; then
        # aapt1 rejects <id name="x"/> in values XML.
        find "$out/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$out/res")
    fi
    if [ -s "$out/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libhueAPI.so" "$root/stubs/hue/hueAPI.c"
