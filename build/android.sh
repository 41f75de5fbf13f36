#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, links the app's resources with
# each library's through Debian's aapt (R.java and a resource apk), writes
# Robolectric's test_config.properties, and makes the certificate of the
# backend stand-in (stubs/backend) with the trust store that the tests use.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/aar-classes" "$T/generated-sources/r" "$T/merged-assets"
cp -r src/main/assets/. "$T/merged-assets/"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/aar-classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/merged-assets/"; fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$T/merged-assets" -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"

base=$(pwd)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$T/merged-assets
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.sysadex.amantaxidriver
PROPS

if [ ! -f "$T/backend/truststore.p12" ]; then
  mkdir -p "$T/backend"
  hosts=$(awk '!/localhost/ && !/^#/ {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/backend/hosts)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=backend.example -ext "SAN=$hosts" -storetype PKCS12 \
    -keystore "$T/backend/keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$T/backend/keystore.p12" -storepass changeit \
    -file "$T/backend/backend.crt"
  keytool -importcert -noprompt -alias backend -file "$T/backend/backend.crt" -storetype PKCS12 \
    -keystore "$T/backend/truststore.p12" -storepass changeit
fi
