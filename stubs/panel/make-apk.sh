#!/bin/sh
# Builds update.apk, the stand-in for a published app update that the panel stand-in offers: the app's
# package, a newer version code, no code, signed (APK signature schemes v1, v2 and v3) with a key made
# here and thrown away. update-signer.pem keeps the signer's certificate (tests install it as the app's
# signer). Needs aapt, zipalign, apksigner, android-framework-res and a JDK. Run it again only to change
# the APK.
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.calroren.rsxtream"
    android:versionCode="21" android:versionName="0.13.0">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="28" />
    <application android:label="RSxtream" android:hasCode="false" />
</manifest>
XML
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
zipalign -f 4 "$work/unsigned.apk" "$work/aligned.apk"
keytool -genkeypair -keystore "$work/signer.p12" -storetype PKCS12 -storepass stand-in -alias update -keyalg RSA -keysize 2048 \
    -validity 36500 -dname "CN=RSxtream stand-in signer" 2>/dev/null
apksigner sign --ks "$work/signer.p12" --ks-pass pass:stand-in --out update.apk "$work/aligned.apk"
keytool -exportcert -rfc -keystore "$work/signer.p12" -storepass stand-in -alias update > update-signer.pem
