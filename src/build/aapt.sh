#!/bin/bash
# Android resource step for Maven (exec-maven-plugin, phase generate-sources, cwd = project basedir).
# Needs (Debian): aapt, android-framework-res, unzip, perl; apt-get install -y aapt android-framework-res unzip
#  1. unpack every AAR listed by dependency:build-classpath (Maven declaration order = overlay priority)
#  2. make the AAR resources digestible for aapt v1 + the API-29 framework (patch list below)
#  3. aapt: app res + all AAR res + assets -> target/resources.ap_, R.java for the app and every library package
#  4. AAR classes.jar (+ libs/*.jar) -> target/classes (test-scope AARs -> target/test-classes)
set -euo pipefail
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
U=$T/aars GEN=$T/generated-sources/r
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" "$T/classes" "$T/test-classes"

unpack() { # $1 = list from build-classpath, $2 = prefix, $3 = output dir for classes
  local i=0 f d j
  IFS=: read -ra files < "$1" || true
  for f in "${files[@]}"; do
    i=$((i+1)); d=$U/$2$(printf %03d $i)-$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}
unpack "$T/aars-main.txt" m "$T/classes"
unpack "$T/aars-test.txt" t "$T/test-classes"

RES=() PKGS=()
for d in "$U"/m*; do
  [ -d "$d/res" ] || continue
  # aapt v1 knows API 29 only: drop -v30+ qualified folders (values-v31, color-v31, values-night-v33 ...)
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  RES+=(-S "$d/res")
  PKGS+=("$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)")
done

# AAPT2-only syntax -> aapt v1 syntax (all semantics-preserving):
#   <id name="x"/>                      -> <item type="id" name="x"/>
#   <attr format=".." name="android:x"> -> <attr name="android:x">   (re-declared format of a framework attr)
#   <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction" name="x">30%</item>
#   layouts: "@id/x" (forward refs)     -> "@+id/x"
#   <macro name="m">v</macro>            -> every @macro/m replaced by v, definitions dropped
find "$U" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
find "$U" -path '*/res/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
grep -rho --include='*.xml' '<macro name="[^"]*">[^<]*</macro>' "$U" > "$T/macros.txt" || true
{ grep -rlZ --include='*.xml' -e '@macro/' -e '<macro ' "$U" || true; } | M="$T/macros.txt" xargs -0 -r perl -i -pe '
  BEGIN { open F, $ENV{M}; while (<F>) { $m{$1} = $2 if /name="([^"]*)">([^<]*)</ } }
  s{\@macro/(\w+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge; $_ = "" if /<macro name=/'

# android:lStar (API 31; in values/ of androidx.core >= 1.7) is missing from the API-29 framework:
# a one-attribute "framework extension" package (package id 0x01, the real id of android.R.attr.lStar).
X=$T/android-ext; mkdir -p "$X/res/values"
echo '<manifest package="android"/>' > "$X/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$X/res/values/attrs.xml"
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -I $FW -F "$T/android-ext.apk" 2> "$T/aapt.log" \
  || { cat "$T/aapt.log" >&2; exit 1; }

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
set +e
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${RES[@]}" "${ASSETS[@]}" \
  -I $FW -I "$T/android-ext.apk" -J "$GEN" -F "$T/resources.ap_" 2> "$T/aapt.log"
rc=$?; set -e
grep -v 'ResourceType W' "$T/aapt.log" >&2 || true
[ $rc = 0 ] || { echo "aapt failed ($rc)" >&2; exit $rc; }

# R classes: aapt writes the app's R.java (all ids, final values). Instead of 40 more full copies
# (--extra-packages: ~3 MB each), every library package gets an R whose nested classes just extend
# the app's: library bytecode does getstatic <lib>/R$id.x, and JVM field resolution finds x in the superclass.
APP=$(grep -o '[[:space:]]package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
APP_R=$GEN/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$APP_R"
TYPES=$(grep -o 'public static class [a-z_]*' "$APP_R" | cut -d' ' -f4)
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  [ -n "$p" ] && [ "$p" != "$APP" ] || continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do # a hand-written src/main/java/<pkg>/R$<type>.java replaces that nested class
      [ -f "src/main/java/${p//.//}/R\$$t.java" ] || echo "  public static final class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
# BuildConfig, as the Android build writes it, with the fields the code reads: the two URLs of the pom's properties
cat > "$GEN/${APP//.//}/BuildConfig.java" <<JAVA
package $APP;

public final class BuildConfig {
  public static final String WEBSITE_URL = "$WEBSITE_URL";
  public static final String POPULAR_SERVER_URL = "$POPULAR_SERVER_URL";
}
JAVA
echo "aapt: ${#PKGS[@]} AARs with res -> target/resources.ap_, R.java for $APP + $(($(find "$GEN" -name R.java | wc -l) - 1)) library packages"
