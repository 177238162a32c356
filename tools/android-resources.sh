#!/usr/bin/env bash
# Android resource step for the Maven build (run by maven-antrun-plugin in generate-sources;
# can also be run by hand from the project root after `mvn initialize`).
#  - compiles src/main/res + every unpacked AAR's res with aapt (v1) into target/android/app.ap_
#  - generates R.java for the app package (ids fixed by res/values/public.xml) and for every
#    AAR package that has resources (AAR code reads e.g. androidx.lifecycle.runtime.R.id.*)
#  - writes the manifest Robolectric sees and com/android/tools/test_config.properties
set -euo pipefail
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
BASEDIR=${BASEDIR:-$(pwd)}
TARGET=${TARGET:-$BASEDIR/target}
APP_PACKAGE=${APP_PACKAGE:?set APP_PACKAGE}
OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
GEN_TEST=$TARGET/generated-test-sources/r
TEST_CLASSES=$TARGET/test-classes

command -v "$AAPT" >/dev/null || { echo "aapt not found ($AAPT): apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$OUT" "$GEN" "$GEN_TEST"
mkdir -p "$OUT" "$GEN" "$GEN_TEST" "$TARGET/classes" "$TEST_CLASSES/com/android/tools"

# Unpack each AAR (copied by maven-dependency-plugin to target/aar/{main,test}/*.aar) into its own
# folder, and its classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test).
for scope in main test; do
  dest=$TARGET/classes; [ $scope = test ] && dest=$TEST_CLASSES
  for aar in "$TARGET"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$dest"
    done
    # AAR res is written for aapt2 and a newer platform than framework-res.apk (API 29):
    #  - aapt (v1) does not know the <id name=".."/> short form -> <item type="id" .../>
    #  - android:lStar (API 31) is unknown -> a local placeholder attr of the same R field name
    #    (R.styleable.ColorStateListItem_android_lStar keeps existing; androidx.core reads it on API 31+)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
    fi
  done
done

# App res first: with several -S, aapt gives the leftmost priority (the rest are overlays).
res_args=(-S "$BASEDIR/src/main/res")
declare -A rtxt rscope   # package -> R.txt files / scope, for every AAR with an R.txt (its code reads <pkg>.R)
for d in "$TARGET"/aar/main/*/ "$TARGET"/aar/test/*/; do
  d=${d%/}; [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    scope=main; case $d in "$TARGET"/aar/test/*) scope=test;; esac
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
      rtxt[$pkg]="${rtxt[$pkg]:-} $d/R.txt"
      [ "${rscope[$pkg]:-}" = main ] || rscope[$pkg]=$scope
    fi
  fi
done

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

# Manifest for Robolectric (and compiled into app.ap_, which is where Robolectric's binary resource
# mode reads activities from): the app manifest plus test-only entries (what AGP's manifest merger
# would add from e.g. ui-test-manifest) inserted before </application>.
ADD=$BASEDIR/src/test/android/manifest-additions.xml
if [ -f "$ADD" ]; then
  awk -v add="$ADD" '/<\/application>/ { while ((getline l < add) > 0) print l } { print }' \
    "$BASEDIR/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
else
  cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
fi

# aapt only knows the framework attributes of framework-res.apk (API 29): drop newer android:*
# attributes (e.g. enableOnBackInvokedCallback) from the manifest copy, as they only matter on devices.
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > "$OUT/framework-attrs.txt"
awk 'FNR == NR { known[$1] = 1; next }
  { line = $0; out = ""
    while (match(line, /android:[A-Za-z_]+="[^"]*"/)) {
      a = substr(line, RSTART + 8); a = substr(a, 1, index(a, "=") - 1)
      keep = (a in known) || a == "name"
      if (!keep) printf "note: dropped android:%s from the manifest given to aapt\n", a > "/dev/stderr"
      out = out substr(line, 1, RSTART - 1) (keep ? substr(line, RSTART, RLENGTH) : "")
      line = substr(line, RSTART + RLENGTH)
    }
    print out line }' "$OUT/framework-attrs.txt" "$OUT/AndroidManifest.xml" > "$OUT/AndroidManifest.aapt.xml"
mv "$OUT/AndroidManifest.aapt.xml" "$OUT/AndroidManifest.xml"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages com.syledex \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/app.ap_"

# The app's R class is src/main/java/com/pelroren/mobxscan/quasar/R.java (its ids are pinned by
# res/values/public.xml), so aapt's copy is not compiled. com.syledex.R (the SDK's R) is aapt's.
rm -f "$GEN/$(echo "$APP_PACKAGE" | tr . /)/R.java"

# Library R classes, as AGP makes them: each AAR's own symbols (its R.txt) with the final ids from
# the app's R.txt. Main-scope ones go with the app sources, test-only ones with the test sources.
gen_lib_r() { # pkg out_root lib_R.txt...
  local pkg=$1 root=$2; shift 2
  local dir="$root/$(echo "$pkg" | tr . /)"
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    {
      k = $2 " " $3
      if (!(k in val)) { miss++; next }
      if (k in seen) next; seen[k] = 1   # e.g. stale transitive entries in old AARs R.txt
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n"
    }
    END {
      printf "package %s;\n\n/** Generated from R.txt by tools/android-resources.sh */\npublic final class R {\n  private R() {}\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
      print "}"
      if (miss) printf "note: %s.R: %d symbols of its R.txt are not in the merged resources (skipped)\n", pkg, miss > "/dev/stderr"
    }' "$OUT/R.txt" "$@" > "$dir/R.java"
}
for pkg in "${!rtxt[@]}"; do
  root=$GEN; [ "${rscope[$pkg]}" = test ] && root=$GEN_TEST
  # shellcheck disable=SC2086
  gen_lib_r "$pkg" "$root" ${rtxt[$pkg]}
done

cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/app.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-resources: $(( ${#res_args[@]} / 2 )) res dirs, R.java: $(find "$GEN" -name R.java | wc -l) main, $(find "$GEN_TEST" -name R.java | wc -l) test"
