#!/usr/bin/env bash
# Android steps that Maven has no plugin for; pom.xml runs them after copying the AARs to
# target/aar/{compile,test}. Needs Debian's aapt, android-framework-res and unzip.
#   main: AAR classes into target/classes; app res + every AAR's res linked by aapt into
#         target/app.apk (read by Robolectric through test_config.properties); library R classes
#         compiled into target/classes.
#   test: test AAR classes into target/test-classes; the portal stand-in's keystore and the
#         update apk (versionCode 2) under target/portal.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# Unpacks each AAR of one scope: classes.jar and libs/*.jar merged into $2, res/ and the
# manifest kept under target/aar-x/<name> for aapt.
unpack() {
    local scope=$1 classes=$2 aar d j
    mkdir -p "$classes"
    for aar in "$T/aar/$scope"/*.aar; do
        d=$T/aar-x/$(basename "$aar" .aar)
        rm -rf "$d"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
        done
        # aapt v1 reads <id name="x"/> in values only as <item type="id" .../>, and framework-res
        # (API 29) has no android:lStar
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"/d' {} +
        fi
    done
}

# The main AARs' unpacked folders.
libs() {
    local d
    for d in "$T"/aar-x/*/; do
        if [ -f "$T/aar/compile/$(basename "$d").aar" ]; then echo "${d%/}"; fi
    done
}

libpackages() {
    local d
    for d in $(libs); do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done |
        sort -u | paste -sd:
}

# Packages the app (manifest, res, assets) with every main AAR's res into an apk; args are added.
link() {
    local res=() d
    for d in $(libs); do
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    done
    aapt package -f --auto-add-overlay --no-version-vectors -I "$FW" -M src/main/AndroidManifest.xml \
        -S src/main/res "${res[@]}" -A src/main/assets "$@"
}

case "$1" in
main)
    unpack compile "$T/classes"
    rm -rf "$T/r-gen"
    mkdir -p "$T/r-gen"
    link -F "$T/app.apk" -m -J "$T/r-gen" --extra-packages "$(libpackages)"
    # the app's own R.java is the hand-written one in src/main/java
    find "$T/r-gen" -name R.java ! -path '*/au/com/dalvevel/watch/R.java' > "$T/r-gen.list"
    javac -nowarn -d "$T/classes" @"$T/r-gen.list"
    ;;
test)
    unpack test "$T/test-classes"
    mkdir -p "$T/portal"
    rm -f "$T/portal/portal.jks"
    keytool -genkeypair -keystore "$T/portal/portal.jks" -storetype PKCS12 -storepass portalpass \
        -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
        -ext SAN=dns:portal.example 2>/dev/null
    link -F "$T/portal/update.apk" --version-code 2 --version-name 1.0.1 --replace-version
    ;;
*)
    echo "usage: $0 main|test" >&2
    exit 2
    ;;
esac
