#!/usr/bin/env bash
# Build helper (run by pom.xml in generate-sources, from the project folder): unpacks the AARs that
# maven-dependency-plugin copied to target/aars/<scope>/, unzips their classes.jar and libs/*.jar into
# target/classes (AARs only the tests use into target/test-classes), and runs Debian's aapt over
# src/main/res and every app AAR's res: R classes to target/generated-sources/r, resources to
# target/resources.ap_ (what Robolectric reads). Skips aapt when nothing it reads has changed.
# Usage: bash build/aapt.sh PACKAGE
set -euo pipefail
pkg=$1 t=target fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $fw ]; then
  echo "build/aapt.sh: needs Debian's aapt: apt-get install aapt android-framework-res" >&2; exit 1
fi
if [ ! -f src/main/AndroidManifest.xml ]; then
  echo "build/aapt.sh: src/main/AndroidManifest.xml is missing" >&2; exit 1
fi

res=() extra=()
if [ -d src/main/res ]; then res+=(-S src/main/res); fi

# unpack AAR CLASSES-FOLDER [app]: "app" also hands its res and package to aapt
unpack() {
  local x=$t/aars/x/$(basename "$1" .aar) j p
  if [ ! -f $x/.done ] || [ "$1" -nt $x/.done ]; then
    rm -rf $x && mkdir -p $x && unzip -q -o "$1" -d $x
    if [ -d $x/res ]; then # aapt 1 rejects the short form <id name="x"/> in values XML
      { find $x/res -path '*/values*' -name '*.xml' -exec grep -l '<id name=' {} + || true; } \
        | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
    touch $x/.done
  fi
  mkdir -p "$2"
  for j in $x/classes.jar $x/libs/*.jar; do # -u: files already there and not older stay as they are
    if [ -f "$j" ]; then unzip -q -u -o "$j" -d "$2"; fi
  done
  if [ "${3:-}" = app ]; then
    if [ -d $x/res ]; then res+=(-S $x/res); fi
    p=$(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ "$p" != "$pkg" ]; then extra+=("$p"); fi
  fi
}
shopt -s nullglob
for a in $t/aars/compile/*.aar $t/aars/runtime/*.aar; do unpack "$a" $t/classes app; done
for a in $t/aars/test/*.aar; do unpack "$a" $t/test-classes; done

args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw
      -J $t/generated-sources/r -F $t/resources.ap_)
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
if [ ${#extra[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)")
fi

# up to date: same command, both outputs there, nothing of the app's newer than the package
if [ -f $t/resources.ap_ ] && [ -f $t/generated-sources/r/${pkg//.//}/R.java ] \
   && [ "$(cat $t/aapt.args 2>/dev/null)" = "${args[*]}" ] \
   && [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets -newer $t/resources.ap_ 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf $t/generated-sources/r $t/resources.ap_ $t/aapt.args
mkdir -p $t/generated-sources/r
aapt "${args[@]}" >/dev/null
echo "${args[*]}" > $t/aapt.args
