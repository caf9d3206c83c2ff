#!/bin/bash
# Run by pom.xml (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR
# to target/aar-files/<scope>/. Needs the apt packages aapt, android-framework-res, unzip.
#  - unzips each AAR to target/aars/<scope>/<name>/; its classes.jar (+ libs/*.jar) goes into
#    target/classes (compile/runtime scope) or target/test-classes (test scope, e.g. androidx.test:monitor)
#  - links src/main/res, src/test/res (the tests' GIFs) + the res/ of every non-test AAR with aapt
#    against framework-res.apk (API 29):
#    R.java for the app package and every AAR package -> target/generated-sources/r,
#    resources apk -> target/aapt/resources.ap_ (Robolectric reads it via test_config.properties)
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r OUT=$T/aapt
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "aapt.sh: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
# copy-dependencies only adds files: drop them after each run, so a replaced AAR is never linked
trap 'rm -rf "$T/aar-files"' EXIT
rm -rf "$T/aars" "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT" "$T/classes" "$T/test-classes"

res_args=() packages=()
for scope_dir in "$T"/aar-files/*/; do
  scope=$(basename "$scope_dir")
  classes_out=$T/classes; [ "$scope" = test ] && classes_out=$T/test-classes
  for aar in "$scope_dir"*.aar; do
    dir=$T/aars/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes_out"; fi
    done
    [ "$scope" = test ] && continue        # test-only AARs take no part in resource linking
    if [ -d "$dir/res" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand (lifecycle, savedstate)
      find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # Only for newer AndroidX (core >= 1.7 uses android:lStar, API 31, not in framework-res 29);
      # tried once with appcompat 1.4.2 / core 1.7.0: linked and the tests passed.
      # find "$dir/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' \
      #   -e 's#android:lStar="[^"]*"##g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# -S order is priority: the app's res first (public.xml and aapt_type_pins.xml must be in this
# first dir), then the tests' res, then the AARs (alphabetical: androidx.appcompat wins over androidx.core).
# --auto-add-overlay adds what only an AAR defines; --extra-packages writes R for each AAR package.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -S src/test/res "${res_args[@]}" -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"
echo "aapt.sh: linked src/main/res + $(( ${#res_args[@]} / 2 )) AAR res dirs; R.java also for $extra"
