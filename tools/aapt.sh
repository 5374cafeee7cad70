#!/usr/bin/env bash
# Does by hand what Gradle's Android plugin would: unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes) and makes R with Debian's aapt.
# Usage (from the pom, in the project root): bash tools/aapt.sh /path/to/framework-res.apk
set -euo pipefail
framework=$1
aar=target/aar
mkdir -p target/classes target/generated-sources/r
res=() extra=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
packages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" ${packages:+--extra-packages "$packages"} -F target/resources.ap_ \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" )
