#!/usr/bin/env bash
# Does for the Maven build what Android's own build tools would (run by pom.xml at initialize):
# unpacks the AARs that Maven copied into BUILD/aars, links the app's and the libraries' resources
# with Debian's aapt into the resource APK that Robolectric loads (and R classes for the app and
# every library package), writes Robolectric's test_config.properties and the AAR class path, and
# compiles the one Java class that names API 36 types with the machine's Temurin JDK 25.
# Usage: tools/prepare-android.sh BUILD_DIR
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$build/aar gen=$build/generated-sources/r config=$build/test-config/com/android/tools
rm -rf "$aar" "$gen"
mkdir -p "$aar" "$gen" "$config" "$build/classes"

jars=() res=() packages=()
for f in "$build"/aars/*.aar; do
  d=$aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done

# aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31; its framework is
# API 29): mend the unpacked library copies.
if [ -d "$aar" ]; then
  grep -rlE '<id name=|android:lStar' "$aar"/*/res 2>/dev/null | while read -r x; do
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g
      /<item name="android:lStar">/d; /<attr name="android:lStar"/d; s# android:lStar="[^"]*"##g' "$x"
  done
fi

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$build/resources.ap_"

cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.pelrorio.staff
PROPS
echo "aar.classpath=$(IFS=,; echo "${jars[*]}")" > "$build/aar-classpath.properties"

javac=$(ls -d /usr/lib/jvm/temurin-25-jdk-*/bin/javac | head -n 1)
"$javac" --release 17 -nowarn -cp "$build/tools/android-all.jar" -d "$build/classes" \
  "$root"/src/main/java/com/google/common/base/*.java
