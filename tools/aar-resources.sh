#!/usr/bin/env bash
# Runs from Maven (exec-maven-plugin, generate-sources) in the project root, after
# maven-dependency-plugin has copied the AARs to target/aar/main and target/aar/test.
#   1. unpacks each AAR's classes.jar and libs/*.jar into target/classes
#      (test-only AARs into target/test-classes);
#   2. copies each main AAR's res, rewriting what aapt v1 rejects;
#   3. runs aapt over src/main/AndroidManifest.xml, src/main/res and those res:
#        target/resources.ap_            manifest and resource table Robolectric loads
#        target/generated-sources/r      R.java of every AAR package (compiled by javac)
#      aapt's own com/example/R.java is dropped: src/main/java/com/example/R.java is the app's R,
#      its ids pinned by src/main/res/values/public.xml.
set -euo pipefail

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=com.example

T=target
AAR=$T/aar
WORK=$AAR/work
R_OUT=$T/generated-sources/r
AP=$T/resources.ap_

for tool in "$AAPT" unzip; do
    command -v "$tool" >/dev/null || { echo "aar-resources: '$tool' not found (apt-get install aapt unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "aar-resources: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# Unpacks one AAR into $WORK/<name> and its jars into $2; skipped when already done for this file.
unpack() {
    local aar=$1 classes=$2
    local name
    name=$(basename "$aar" .aar)
    local dir=$WORK/$name
    local stamp=$dir/.unpacked
    if [ -f "$stamp" ] && [ "$stamp" -nt "$aar" ]; then
        return
    fi
    rm -rf "$dir"
    mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    local jar
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$classes"
    done
    rm -f "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
    touch "$stamp"
}

mkdir -p "$WORK"
# A fresh target/classes (mvn clean) has no marker: every AAR is unpacked again.
for classes in "$T/classes" "$T/test-classes"; do
    [ -f "$classes/.aar-marker" ] || { mkdir -p "$classes"; : > "$classes/.aar-marker"; rm -f "$WORK"/*/.unpacked; }
done

shopt -s nullglob
main_aars=("$AAR"/main/*.aar)
test_aars=("$AAR"/test/*.aar)
[ ${#main_aars[@]} -gt 0 ] || { echo "aar-resources: no AARs in $AAR/main (copy-dependencies did not run?)" >&2; exit 1; }

for aar in "${main_aars[@]}"; do unpack "$aar" "$T/classes"; done
for aar in "${test_aars[@]}"; do unpack "$aar" "$T/test-classes"; done

# --- resources of the main AARs ---------------------------------------------------------------
RES=$AAR/res
rm -rf "$RES"
mkdir -p "$RES"
res_args=(-S src/main/res)
packages=()
for aar in "${main_aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$WORK/$name
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
        packages+=("$pkg")
    fi
    [ -d "$dir/res" ] || continue
    cp -R "$dir/res" "$RES/$name"
    # aapt v1: <id name="x"/> is not understood; android:lStar (API 31) is not in framework-res,
    # so it becomes a local float attr (R.styleable.ColorStateListItem_android_lStar keeps its name).
    find "$RES/$name" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar#android_lStar#g'
    res_args+=(-S "$RES/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# aapt compiles the manifest into resources.ap_, and Robolectric takes the app's components,
# theme and label from there. Debian's framework-res is Android 10, so aapt gets a copy without
# what it lacks: android:dataExtractionRules (API 31) is dropped; foregroundServiceType="specialUse"
# (API 34) becomes a reference to an integer holding FOREGROUND_SERVICE_TYPE_SPECIAL_USE (1 << 30).
MANIFEST_DIR=$AAR/manifest
rm -rf "$MANIFEST_DIR"
mkdir -p "$MANIFEST_DIR/res/values"
sed -E \
    -e 's#[[:space:]]*android:dataExtractionRules="[^"]*"##g' \
    -e 's#android:foregroundServiceType="specialUse"#android:foregroundServiceType="@integer/aapt_fgs_type_special_use"#g' \
    src/main/AndroidManifest.xml > "$MANIFEST_DIR/AndroidManifest.xml"
cat > "$MANIFEST_DIR/res/values/values.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <integer name="aapt_fgs_type_special_use">0x40000000</integer>
</resources>
EOF
res_args+=(-S "$MANIFEST_DIR/res")

rm -rf "$R_OUT"
mkdir -p "$R_OUT"
"$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST_DIR/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$FRAMEWORK_RES" \
    --custom-package "$APP_PACKAGE" \
    --extra-packages "$extra" \
    -J "$R_OUT" \
    -F "$AP"
rm -f "$R_OUT/${APP_PACKAGE//.//}/R.java"
rmdir "$R_OUT/${APP_PACKAGE//.//}" "$R_OUT/${APP_PACKAGE%%.*}" 2>/dev/null || true
echo "aar-resources: ${#main_aars[@]} main AARs, ${#test_aars[@]} test AARs; $AP; R for ${#packages[@]} packages in $R_OUT"
