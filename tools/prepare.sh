#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin listed into the class folders, then makes R and the resource APK
# with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/aapt/ids/values" "$T/generated-sources/aapt"

main_aars=$(tr ':' '\n' < "$T/aars-main.txt" | grep . || true)
test_aars=$(tr ':' '\n' < "$T/aars-test.txt" | grep . || true)

unpack() { # aar file, class folder
  local dir="$T/aar/$(basename "$1" .aar)"
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  done
  if [ -d "$dir/res" ]; then # what aapt v1 rejects in newer AARs
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g'\
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  fi
  touch "$dir/.done"
}
for a in $main_aars; do unpack "$a" "$T/classes"; done
for a in $test_aars; do
  grep -qxF "$a" <<<"$main_aars" || unpack "$a" "$T/test-classes"
done

# Resource folders: the app's first (it wins), then each library's, then every id referenced anywhere.
res_dirs=(src/main/res)
for a in $main_aars; do
  d="$T/aar/$(basename "$a" .aar)/res"
  [ -d "$d" ] && res_dirs+=("$d")
done
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "${res_dirs[@]}" | sed -E 's#@\+?id/##' | sort -u |
    sed -E 's#(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/aapt/ids/values/ids.xml"
args=()
for d in "${res_dirs[@]}" "$T/aapt/ids"; do args+=(-S "$d"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${args[@]}" "${assets[@]}" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_" --output-text-symbols "$T/aapt"

# Each library's R: its own symbols (its R.txt) with the app's values.
rm -rf "$T/aapt/lib-r"; mkdir -p "$T/aapt/lib-r"
for a in $main_aars; do
  d="$T/aar/$(basename "$a" .aar)"
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = es.jalbelor.monumai ] || cat "$d/R.txt" >> "$T/aapt/lib-r/$pkg"
done
for f in "$T"/aapt/lib-r/*; do
  [ -f "$f" ] || continue
  pkg=$(basename "$f"); out="$T/generated-sources/aapt/${pkg//.//}"
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    FNR == NR { app[$2 " " $3] = $0; next }
    !seen[$2 " " $3]++ && ($2 " " $3) in app { print app[$2 " " $3] }' "$T/aapt/R.txt" "$f" | sort -k2,2 -s |
  awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";"; next }
    { print "    public static final int " $3 " = " $4 ";" }
    END { if (type != "") print "  }"; print "}" }' > "$out/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/aapt/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=es.jalbelor.monumai
PROPS
