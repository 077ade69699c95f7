#!/usr/bin/env bash
# Links the app's res/ with the res/ of every AAR (Debian's aapt v1) into resources.ap_, and writes the R
# classes. Run by the pom (antrun) with its settings in the environment: AAPT, FRAMEWORK_RES, MANIFEST,
# APP_RES, APP_ASSETS, APP_PACKAGE, EXTRA_PACKAGES, AARS_MAIN, AARS_TEST, OUT, R_OUT.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt or $FRAMEWORK_RES is missing: apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
mkdir -p "$OUT"

# up-to-date check: the input files (paths, sizes, times) and the settings
sum=$({ echo "$APP_PACKAGE $EXTRA_PACKAGES $FRAMEWORK_RES"
        find "$MANIFEST" "$APP_RES" "$APP_ASSETS" "$AARS_MAIN" "$AARS_TEST" "$here" -type f -printf '%p %s %T@\n' 2>/dev/null | sort || true
      } | sha1sum | cut -d' ' -f1)
if [ -f "$OUT/inputs.sha1" ] && [ "$(cat "$OUT/inputs.sha1")" = "$sum" ] && [ -f "$OUT/resources.ap_" ] && [ -d "$R_OUT" ]; then
  echo "android resources: up to date"
  exit 0
fi
rm -rf "$OUT/aar" "$OUT/res" "$OUT/aapt-java" "$R_OUT" "$OUT/inputs.sha1"

# 1. unpack the AARs
for kind in main test; do
  dir=$AARS_MAIN; [ $kind = test ] && dir=$AARS_TEST
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    d="$OUT/aar/$kind/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  done
done

# 2. rewrite each res/ for aapt v1
attrs="$OUT/framework-attrs-api29.txt"
if [ ! -s "$attrs" ]; then
  "$AAPT" dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$attrs"
fi
local_attrs="$OUT/local-attrs.txt"
: > "$local_attrs"
sdirs=()
if [ -d "$APP_RES" ]; then
  perl "$here/aapt1-compat.pl" "$attrs" "$APP_RES" "$OUT/res/_app" "$local_attrs" | sed 's/^/[app] /'
  sdirs+=(-S "$OUT/res/_app")
fi
for d in "$OUT"/aar/main/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] || continue
  perl "$here/aapt1-compat.pl" "$attrs" "$d/res" "$OUT/res/$name" "$local_attrs" | grep -v ' 0$' | sed "s/^/[$name] /" || true
  sdirs+=(-S "$OUT/res/$name")
done
if [ -s "$local_attrs" ]; then
  mkdir -p "$OUT/res/_local/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    sort -u "$local_attrs" | sed 's/.*/    <attr name="android_&" format="reference|string|color|dimension|boolean|integer|float|fraction"\/>/'
    echo '</resources>'; } > "$OUT/res/_local/values/aapt1-compat-attrs.xml"
  sdirs+=(-S "$OUT/res/_local")
fi

# 3. link
assets=(); [ -d "$APP_ASSETS" ] && assets=(-A "$APP_ASSETS")
mkdir -p "$OUT/aapt-java"
"$AAPT" package -f --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK_RES" "${sdirs[@]}" "${assets[@]}" \
  -F "$OUT/resources.ap_" -J "$OUT/aapt-java" --output-text-symbols "$OUT"

# 4. R classes: full ones for the app's packages, and one per library package with its own symbols
libs=()
for d in "$OUT"/aar/main/*/ "$OUT"/aar/test/*/; do
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && libs+=("$d/R.txt=$pkg")
done
perl "$here/r-classes.pl" "$OUT/R.txt" "$R_OUT" "$APP_PACKAGE:$EXTRA_PACKAGES" "${libs[@]}"

echo "$sum" > "$OUT/inputs.sha1"
