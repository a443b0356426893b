#!/bin/bash
# Puts the AARs' classes on the class path and makes R with aapt (run by Maven in generate-sources).
# Main AARs' classes go to target/classes, test-only AARs' classes to target/test-classes.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r $T/assets
RES_ARGS=()
PKGS=()
# packages whose R is committed in src/main/java: aapt must not make another
OWN_R="com.garrobex.mobile.altomail com.garrobex.mobile.mailcore com.github.pwittchen.weathericonview.library"
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e $T/aars/main/$name.aar ] && continue
    dir=$T/aar-res/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; }
      for j in "$dir"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? = 11 ]; }; done
    fi
    [ $scope = test ] && continue
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      RES_ARGS+=(-S "$dir/res")
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      case " $OWN_R " in *" $pkg "*) ;; *) PKGS+=("$pkg");; esac
    fi
  done
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
# the stand-ins' resources, and the library R packages the code names that no AAR makes
[ -d stubs/res ] && { RES_ARGS+=(-S stubs/res); PKGS+=(com.urbanairship com.google.android.gms); }
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ -A $T/assets \
  ${EXTRA:+--extra-packages $EXTRA}
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.garrobex.mobile.altomail
android_merged_assets=$PWD/$T/assets
PROPS
