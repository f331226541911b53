#!/usr/bin/env bash
# Build step run by Maven (generate-sources): gathers the sources to compile, puts each AAR's
# classes on the class paths, links the resources with Debian's aapt into R.java and a resource
# APK for Robolectric, and makes the stub server's self-signed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; SRC=$T/build-src; AARS=$T/aars
mkdir -p $AARS $T/aar-classes $T/classes $T/test-classes/com/android/tools $T/stub-server

# 1. Sources: src/main/java and stubs/, less the files on build/excluded-sources.txt.
rm -rf "$SRC"; mkdir -p "$SRC"
grep -vE '^\s*(#|$)' build/excluded-sources.txt | sed -E 's/\s+#.*$//; s/\s+$//' > $T/excluded.lst || true
cp -a src/main/java/. "$SRC"/
[ -d stubs ] && cp -a stubs/. "$SRC"/
while IFS= read -r f; do rm -rf $SRC/$f; done < $T/excluded.lst

# 2. Each AAR: classes on the class path; ids in values written as this aapt reads them.
pkgs=(); resdirs=()
for f in $T/aar-files/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ]; then
    unzip -qo "$d/classes.jar" -d $T/aar-classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes; done
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Every build starts from the AARs' classes alone, so no class of a source since removed stays.
rm -rf $T/classes $T/kotlin-classes && cp -a $T/aar-classes $T/classes

# 3. Resources: R.java for the app and each AAR's package, and the resource APK.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$SRC" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenrenix.taxophone
PROPS

# 4. The server stand-in's certificate for localhost, and a trust store: the JVM's own plus it.
S=$T/stub-server
if [ ! -f $S/keystore.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $S/keystore.p12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $S/keystore.p12 -storepass changeit -file $S/stub.cer >/dev/null 2>&1
  cacerts=$(readlink -f "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts")
  keytool -importkeystore -srckeystore "$cacerts" -srcstorepass changeit -destkeystore $S/truststore.p12 \
    -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1 || true
  keytool -importcert -alias stub -file $S/stub.cer -keystore $S/truststore.p12 -storepass changeit -noprompt >/dev/null 2>&1
fi
