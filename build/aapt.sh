#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, then links the app's res/ with every AAR's res/ through Debian's aapt (1), generating the R classes
# of the library packages (the app keeps its hand-written R.java), and the resource table Robolectric reads.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
out=target/generated-sources/aapt
rm -rf target/aar-res "$out" && mkdir -p target/aar-res "$out"
# Each AAR's classes (and libs/*.jar) go to the class path of its scope, once per set of AARs.
[ target/aar.stamp -nt pom.xml ] || { rm -rf target/aar && mkdir -p target/aar; }
[ target/aar.stamp -nt pom.xml ] || for scope in main test; do
  classes=target/classes; [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar-files/$scope/*.aar; do
    [ "$scope" = test ] && [ -f "target/aar-files/main/$(basename "$aar")" ] && continue
    dir="target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
    done
    [ "$scope" = test ] && rm -rf "$dir"
  done
done
touch target/aar.stamp
args=() packages=()
for dir in target/aar/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither aapt2's bare <id name=".."/> nor core's android:lStar attribute.
    cp -r "$dir/res" "target/aar-res/$name"
    find "target/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<item name="android:lStar">#<item name="android_lStar">#g' {} +
    args+=(-S "target/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res predates android:localeConfig (API 33): aapt links a copy without it,
# while Robolectric reads the manifest itself.
sed 's#android:localeConfig="[^"]*"##' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${args[@]}" --extra-packages "$extra" -J "$out" -F target/resources.ap_
# The hand-written R.java stays the app's R; public.xml gives aapt the same ids.
rm -f "$out/com/belrozo/tv/R.java"
