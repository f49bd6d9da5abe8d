#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes beside the app's
# (test-scope AARs beside the tests'), and links every resource with Debian's aapt2 into
# target/resources.ap_, writing the libraries' R classes to target/generated-sources/aapt.
# The app's own R classes are the checked-in ones, so aapt2's copy of them is deleted.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/aapt $t/generated-sources/aapt
mkdir -p $t/aar $t/aapt $t/generated-sources/aapt $t/classes $t/test-classes

libs=() material=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -q -o "$aar" -d "$dir"
  case "$name" in monitor-*|espresso-idling-resource-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/aapt/$name.zip"
    case "$name" in material-*) material+=(-R "$t/aapt/$name.zip") ;; *) libs+=(-R "$t/aapt/$name.zip") ;; esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt2 compile --dir src/main/res -o $t/aapt/app.zip
# Robolectric reads assets from this apk only, so the tests' CSV asset is linked in beside the app's.
assets=(); [ -d src/test/assets ] && assets=(-A src/test/assets)
aapt2 link -o $t/resources.ap_ --manifest src/main/AndroidManifest.xml -I "$framework" \
  --auto-add-overlay --no-version-vectors --java $t/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${libs[@]}" "${material[@]}" -R $t/aapt/app.zip "${assets[@]}"
rm -f $t/generated-sources/aapt/net/cynerel/base/R.java
