#!/usr/bin/env bash
# generate-sources step (exec-maven-plugin): bash build/android-gen.sh <basedir> <buildDir> <appPackage>
# target/aar/{main,test}/*.aar -> classes into target/{classes,test-classes}; aapt -> target/generated-sources/r
# + target/android/resources.ap_; Robolectric target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "${1:?basedir}" && pwd); T=${2:?buildDir}; APP_PKG=${3:?appPackage}
mkdir -p "$T"; T=$(cd "$T" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-gen: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "android-gen: $FW missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# 1. explode AARs once per AAR file (stamp), copy their classes into the class output dirs
explode() { # $1 = dir of .aar files, $2 = exploded dir, $3 = class output dir
  mkdir -p "$2" "$3/.aar-stamps"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local n; n=$(basename "$aar" .aar)
    local d="$2/$n" stamp="$3/.aar-stamps/$n"
    if [ -f "$stamp" ] && [ ! "$aar" -nt "$stamp" ] && [ -d "$d" ]; then continue; fi
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$3"
    done
    touch "$stamp"
  done
}
explode "$T/aar/main" "$T/aar/main-x" "$T/classes"
explode "$T/aar/test" "$T/aar/test-x" "$T/test-classes"

# 2. aapt: app res first (wins), then every main AAR's res/ as overlay; R for each library package its code uses
resargs=(-S "$BASE/src/main/res"); assetargs=(); pkgs=()
[ -d "$BASE/src/main/assets" ] && assetargs+=(-A "$BASE/src/main/assets")
allclasses="$T/aar/.all-classes.bin"; : > "$allclasses"
for d in "$T"/aar/main-x/*/; do
  [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" >> "$allclasses"
done
for d in "$T"/aar/main-x/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then assetargs+=(-A "$d/assets"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # a library needs its own R class iff its (R-stripped) classes reference <pkg>/R$...
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && grep -aqF "${p//.//}/R\$" "$allclasses"; then
    case " ${pkgs[*]} " in *" $p "*) ;; *) pkgs+=("$p");; esac
  fi
done
rm -f "$allclasses"
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
GEN="$T/generated-sources/r"; TMP="$T/android/r-tmp"; APK="$T/android/resources.ap_"
rm -rf "$TMP"; mkdir -p "$GEN" "$TMP" "$(dirname "$APK")"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FW" "${resargs[@]}" "${assetargs[@]}" "${extra[@]}" \
  -J "$TMP" -F "$APK.new"
mv -f "$APK.new" "$APK"
# copy R.java only when changed, so an unchanged build does not force a recompile
(cd "$TMP" && find . -name R.java) | while read -r f; do
  mkdir -p "$GEN/$(dirname "$f")"
  cmp -s "$TMP/$f" "$GEN/$f" || cp "$TMP/$f" "$GEN/$f"
done
rm -rf "$TMP"

# 3. Robolectric "build system API" file (Robolectric 4.18.1 reads exactly these three keys)
CFG="$T/test-classes/com/android/tools/test_config.properties"; mkdir -p "$(dirname "$CFG")"
{ echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$APK"
  echo "android_custom_package=$APP_PKG"; } > "$CFG"
echo "android-gen: ${#pkgs[@]} library R packages (${pkgs[*]}), $(( ${#resargs[@]} / 2 )) res dirs -> $APK"
