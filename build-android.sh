#!/usr/bin/env bash
# Build steps that do not fit in the pom (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes where
# javac and surefire see them, links the app's res/ with theirs through aapt into R and a resource
# package, and tells Robolectric where the manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar folder, $2 = classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        d="$T/aars/unpacked/$(basename "$aar" .aar)"
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

res=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
    d="$T/aars/unpacked/$(basename "$aar" .aar)"
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalverel.app.mobile.android.postbox
EOF
