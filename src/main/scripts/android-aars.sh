#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin copied the AARs to target/aar (the app's)
# and target/aar-test (the tests'). Maven cannot put an AAR on a class path, and Robolectric needs the resources:
# 1. classes: each AAR's classes.jar and libs/*.jar into target/classes (the tests' into target/test-classes);
# 2. resources: aapt links src/main/res and every AAR's res into target/android/resources.ap_, the library R classes
#    are compiled into target/classes (the app's R is src/main/java/.../R.java, its ids kept by res/values/public.xml),
#    and com/android/tools/test_config.properties tells Robolectric where the resources and the manifest are.
# Skipped when nothing it reads changed since the last run (compared by content, in the first line of that file).
set -euo pipefail
cd "$(dirname "$0")/../../.."
APP=com.calroren.rsxtream; B=$PWD/target/android; CLS=$PWD/target/classes
CFG=$CLS/com/android/tools/test_config.properties
INPUTS="# $PWD $(find pom.xml src/main/scripts src/main/AndroidManifest.xml src/main/res -type f | sort | xargs md5sum | md5sum)"
[ "$(head -1 "$CFG" 2>/dev/null)" = "$INPUTS" ] && exit 0
rm -rf "$B"; mkdir -p "$B/aar" "$B/gen" "$CLS/com/android/tools" target/test-classes

for f in target/aar/*.aar target/aar-test/*.aar; do
  d=$B/aar/$(basename "$(dirname "$f")")-$(basename "$f" .aar); out=$CLS
  [[ $f == target/aar-test/* ]] && out=$PWD/target/test-classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$out"; done
done

# aapt 1 of Android 10 reads no <id> tag (rewritten as <item type="id">) and no android:lStar (API 31, dropped from
# core's ColorStateListItem; its R index is aliased to the app attribute lStar).
RES=(); PKGS=$APP
for d in "$B"/aar/*; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
find "$B"/aar/*/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar" *\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -J "$B/gen" -F "$B/resources.ap_"
rm "$B/gen/${APP//.//}/R.java"
find "$B/gen" -name R.java -exec sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn --release 17 -d "$CLS" $(find "$B/gen" -name R.java)
cat > "$CFG" <<P
$INPUTS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP
P
