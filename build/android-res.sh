#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, compiles their resources and the app's with aapt2, links them against Debian's
# framework-res.apk into target/resources.apk, writes R.java for every package, and tells
# Robolectric where the binary resources are.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
fw=${2:-/usr/share/android-framework-res/framework-res.apk}
t=$base/target
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=()
res_args=()
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -q -o "$lib" -d "$t/classes"; done
  # core-splashscreen's values-v31 needs API 31 framework attributes that framework-res (API 29) lacks
  rm -rf "$dir/res/values-v31"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
    res_args+=(-R "$t/flat/$name.zip")
  fi
done

# Stable ids: the numeric ids that the code's tables hold keep their values.
ids=$t/stable-ids.txt
: > "$ids"
table() { # $1 file, $2 resource type
  sed -n 's/^[[:space:]]*\(public static \(final \)\{0,1\}int \)\{0,1\}\([A-Za-z0-9_]*\) *= *\([0-9]\{10\}\);.*/\3 \4/p' "$1" |
    while read -r n v; do printf 'cz.dornetix.blesk:%s/%s = 0x%08x\n' "$2" "$n" "$v"; done >> "$ids"
}
src=$base/src/main/java/app
table "$src/res/DrawableIds.java" drawable
table "$src/res2/StringRes.java" string
table "$src/resources/StringIds.java" string
sort -u -o "$ids" "$ids"

mkdir -p "$base/src/main/assets"
aapt2 compile --dir "$base/src/main/res" -o "$t/flat/app.zip"
extra=$(printf '%s:' "${packages[@]}")cz.dornetix.login
aapt2 link -o "$t/resources.apk" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" -R "$t/flat/app.zip" -A "$base/src/main/assets" --auto-add-overlay \
  --java "$t/generated-sources/r" --extra-packages "$extra" --stable-ids "$ids"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=cz.dornetix.blesk
PROPS
