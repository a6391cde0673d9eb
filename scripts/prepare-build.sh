#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): puts the AARs' classes on the class path, compiles
# the app's and the AARs' resources with Debian's aapt into R.java and a resource APK for
# Robolectric, builds the stand-in native libraries and the conference server's TLS files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

res_args=()
pkgs=()
for scope in main test; do
    for aar in "$T/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        # the test copy holds the runtime AARs again: only the test-only ones go to test-classes
        if [ "$scope" = test ] && [ -e "$T/aar/main/$name.aar" ]; then continue; fi
        out="$T/aar-x/$name"
        mkdir -p "$out"
        unzip -qo "$aar" -d "$out"
        dest="$T/classes"
        [ "$scope" = test ] && dest="$T/test-classes"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ "$scope" = main ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
            # aapt v1 reads neither <id name=..> nor a format on android: attributes
            for values in "$out"/res/values*/*.xml; do
                [ -f "$values" ] || continue
                sed -i -e 's/<id name="\([^"]*\)"[^/>]*\/>/<item type="id" name="\1"\/>/g' \
                    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
                    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' "$values"
            done
            res_args+=(-S "$out/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
        fi
    done
done

# forward @+id references across libraries: declare every id once
ids="$T/aar-x/_ids/res/values"
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T"/aar-x/*/res 2>/dev/null | sed 's/@+id\///' | sort -u |
        sed 's/.*/    <item type="id" name="&"\/>/'
    echo '</resources>'
} > "$ids/ids.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.zallatra.zallatra$' | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -S "$T/aar-x/_ids/res" --extra-packages "$extra" \
    -I "$FRAMEWORK" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zallatra.zallatra
PROPS

for lib in iconv ZBarDecoder; do
    gcc -shared -fPIC -o "$T/native/lib$lib.so" stubs/native/empty.c
done

bash stubs/server/make-tls.sh
