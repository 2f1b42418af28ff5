#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, and runs aapt for R and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=()
pkgs=()
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then
            unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]   # 11: nothing but META-INF
        fi
    done
    # the AndroidX AARs define the same attributes in other formats: aapt gets the support and play-services res only
    case $(basename "$d") in
        com.android.support.*|com.google.android.gms.play-services-base*|com.google.android.gms.play-services-basement*)
            if [ -d "$d/res" ]; then
                res+=(-S "$d/res")
                pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            fi;;
    esac
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
# a build flavour, like an Android product flavour: FLAVOR=name[,name] puts src/<name>/res before src/main/res
flavors=()
names=${FLAVOR:-}
for f in ${names//,/ }; do
    flavors+=(-S "src/$f/res")
done
# src/test/res only adds configurations (qualifiers) of the app's own resources, for tests: values-mcc901
# and values-mcc902 are the multievent and loginatstart flavours (links to their files)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${flavors[@]}" -S src/main/res -S src/test/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selbero.azimov
EOT
