#!/usr/bin/env bash
# Builds the app: installs aapt and framework-res when missing, unpacks the AARs into one jar and their
# resources, runs aapt (R.java and the resource package Robolectric reads), then Maven with the given
# goals (default: test). Usage: ./build.sh [maven goals and flags]
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd) T=$(pwd)/target FW=/usr/share/android-framework-res/framework-res.apk
need=()
command -v aapt >/dev/null || need+=(aapt)
[[ -f $FW ]] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if ((${#need[@]})); then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

rm -rf "$T/aars"; mkdir -p "$T"
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar \
  -Dmdep.prependGroupId=true -DoutputDirectory="$T/aars"
rm -rf "$T/aar" "$T/aar-all" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-all" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -qq -o "$j" -d "$T/aar-all" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.MF' 2>/dev/null || true
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    # aapt v1 does not read three aapt2-only constructs
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
       s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
    find "$d/res" \( -path '*/layout*' -o -path '*/xml*' -o -path '*/menu*' \) -name '*.xml' \
      -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
done
(cd "$T/aar-all" && jar cf "$T/aar-classes.jar" .)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
R=$T/generated-sources/r/br/ind/cs/segplace/R.java
sed -i 's/public static final class/public static class/' "$R"
# library code reads its own R: each library package gets an R whose classes extend the app's
kinds=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$R")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [[ -z $p || $p == br.ind.cs.segplace ]] && continue
  dir=$T/generated-sources/r/${p//.//}; mkdir -p "$dir"
  { echo "package $p; public final class R {"
    for k in $kinds; do echo "  public static class $k extends br.ind.cs.segplace.R.$k {}"; done
    echo "}"; } > "$dir/R.java"
done

mkdir -p "$T/test-config/com/android/tools"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=br.ind.cs.segplace
EOF

mvn -B "${@:-test}"
