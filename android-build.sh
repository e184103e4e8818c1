#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it before compile): unpacks the AARs that
# Maven copied, puts their classes on the class path, and makes R and the resource apk that
# Robolectric reads with Debian's aapt (packages aapt and android-framework-res).
# Arguments: AAR_DIR CLASSES_DIR TEST_CLASSES_DIR R_DIR RESOURCE_APK
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 r_dir=$4 apk=$5
base=$(cd "$(dirname "$0")" && pwd)

# unpack AAR INTO CLASSES: the AAR into INTO, its classes.jar and libs/*.jar into CLASSES
unpack() {
    rm -rf "$2" && mkdir -p "$2" "$3"
    unzip -q -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
    done
}

res_dirs=() packages=() material= appcompat=
for aar in "$aars"/main/*/*.aar; do
    out=$aars/unpacked/$(basename "$aar" .aar)
    unpack "$aar" "$out" "$classes"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    # The project holds R classes of its own for these two.
    case "$package" in androidx.cardview|androidx.recyclerview) ;; *)
        if [ -s "$out/R.txt" ]; then packages+=("$package"); fi ;;
    esac
    [ -d "$out/res" ] || continue
    # aapt 1 rejects a few things that newer tools accept in these AARs' resources.
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$out/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    case "$aar" in
        */material-*) material=$out/res ;;
        */appcompat-1*) appcompat=$out/res ;;
        *) res_dirs+=(-S "$out/res") ;;
    esac
done
for aar in "$aars"/test/*/*.aar; do
    unpack "$aar" "$aars/unpacked/$(basename "$aar" .aar)" "$test_classes"
done

mkdir -p "$r_dir"
# The first -S wins: the app's own resources, then material's, then appcompat's.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" -S "$material" -S "$appcompat" "${res_dirs[@]}" \
    -A "$base/src/main/assets" \
    -J "$r_dir" --extra-packages "$extra" -F "$apk"
