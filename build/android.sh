#!/usr/bin/env bash
# Build step run by Maven (generate-sources): links the app's resources with the
# unpacked AARs' resources through Debian's aapt, writes R, puts the AARs' classes
# on the class path, tells Robolectric where the resource package is, and makes the
# stub server's key.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
res=(-S src/main/res)
pkgs=()
for d in $T/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ ! -e "$d/.fixed" ]; then
    # aapt is older than these resource files: three rewrites make them link
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
      -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    touch "$d/.fixed"
  fi
  case "$d" in *monitor-*|*espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*' >/dev/null 2>&1; done
  case "$d" in *monitor-*|*espresso-*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $T/assets --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.miralia.app
P
# the stub server's key, trusted by the test JVM (-Djavax.net.ssl.trustStore)
if [ ! -f $T/stub.jks ]; then
  keytool -genkeypair -keystore $T/stub.jks -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:my.eventgate.example,dns:app.eventgate.example,dns:app.ticketapp.example,ip:127.0.0.1 >/dev/null 2>&1
fi
