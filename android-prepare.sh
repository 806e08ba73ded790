#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that Maven copied to target/aars,
# their classes into target/classes and their res for aapt, then links the app's resources with
# Debian's aapt into target/resources.ap_ and writes the libraries' R classes.
# Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
t=target
gen=$t/generated-sources/aapt
rm -rf $t/aar $gen
mkdir -p $t/classes $t/aar $gen
# unzip exits 11 when nothing matched, which only means the AAR has no such part.
unpack() { unzip -qqo "$@" >/dev/null 2>&1 || [ $? -eq 11 ]; }
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unpack "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # The kotlin_module files stay: without them kotlinc finds no top-level function.
    [ -f "$jar" ] && unpack "$jar" -x META-INF/MANIFEST.MF -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# Debian's framework-res predates android:localeConfig (API 33): aapt links a copy without it, while
# Robolectric reads the manifest itself.
sed '/android:localeConfig=/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --non-constant-id --auto-add-overlay \
  -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$1" \
  -F $t/resources.ap_ -J $gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java stays the app's R.
rm -f $gen/com/quanenor/stamton/R.java
