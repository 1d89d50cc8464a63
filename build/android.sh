#!/usr/bin/env bash
# Makes R and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' res, and puts the
# AARs' classes where Maven's class paths see them. Run by Maven in generate-sources.
set -euo pipefail
shopt -s nullglob
target=$PWD/target
for scope in main test; do
    for aar in "$target"/aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    done
done

# aapt v1 rejects the short form <id name="x"/> that newer AARs use.
find "$target"/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +

res=() packages=()
for dir in "$target"/aar/main/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"

for scope in main test; do
    out=$target/classes
    [ $scope = test ] && out=$target/test-classes
    mkdir -p "$out"
    for jar in "$target"/aar/$scope/*/classes.jar "$target"/aar/$scope/*/libs/*.jar; do
        unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.evritix.study
EOF
