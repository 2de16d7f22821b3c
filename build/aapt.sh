#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class path, packages the resources
# with Debian's aapt into target/resources.ap_, generates the libraries' R classes, checks that every
# resource R.java names keeps its number, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/aar-x $GEN

# 1. AAR classes: main AARs into target/classes, test-only AARs into target/test-classes.
extract() { # aar, class dir
    local d=$T/aar-x/$(basename "$1" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$1" -d "$d"
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}
RES=(-S src/main/res)
EXTRA=()
for a in $T/aars/main/*.aar; do
    extract "$a" $T/classes
    d=$T/aar-x/$(basename "$a" .aar)
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in $T/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$a")" ] || extract "$a" $T/test-classes
done
# The stand-in in stubs/ replaces the Android-only QuickJS library.
rm -rf $T/classes/app/cash/quickjs

# 2. Resources.
ASSETS=(-A src/main/assets)
if [ -d $T/generated-assets ]; then
    rm -rf $T/all-assets && mkdir -p $T/all-assets
    cp -r src/main/assets/. $T/all-assets/ && cp -r $T/generated-assets/. $T/all-assets/
    ASSETS=(-A $T/all-assets)
fi
rm -rf $GEN && mkdir -p $GEN
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${ASSETS[@]}" "${RES[@]}" -I $FW \
    -m -J $GEN --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" -F $T/resources.ap_
rm -f $GEN/com/zenrelin/player/R.java   # the first commit's R.java is the app's R

# 3. Every resource R.java names that res/ defines keeps R.java's number.
aapt dump resources $T/resources.ap_ \
  | sed -n 's/^ *spec resource 0x\([0-9a-f]*\) com\.zenrelin\.player:\([a-z]*\)\/\([^:]*\):.*/\2 \3 \1/p' \
  | awk '{ gsub(/\./, "_", $2); print $1 "/" $2, $3 }' | sort > $T/ids-built.txt
awk '/static final class/ { t = $5 } /public static int/ { gsub(/;/, ""); printf "%s/%s %x\n", t, $4, $6 }' \
    src/main/java/com/zenrelin/player/R.java | sort > $T/ids-r.txt
bad=$(join $T/ids-r.txt $T/ids-built.txt | awk '$2 != $3 { print $1, "R.java=0x" $2, "built=0x" $3 }')
if [ -n "$bad" ]; then echo "Resource ids differ from R.java (pin them in res/values/public.xml):"; echo "$bad"; exit 1; fi

# 4. Robolectric reads the packaged resources from this file.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenrelin.player
P
