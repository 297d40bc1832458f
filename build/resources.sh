#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars, and makes R and the resource
# package with Debian's aapt (generate-sources step of pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  dir=${aar%.aar}
  [[ -d $dir ]] || unzip -q -o "$aar" -d "$dir"
  case $(basename "$dir") in
    androidx.test*) out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$out"
  [[ $out == "$t/classes" ]] || continue
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.music.foryt3
PROPS
