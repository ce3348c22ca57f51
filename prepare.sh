#!/bin/sh
# Build step run by Maven in generate-sources (argument: java.home).
# Unpacks the AndroidX/EasyPermissions AARs (classes into target/classes, test AARs into
# target/test-classes), compiles the resources with aapt and builds the native library obvabexGatt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/lib
RES=""
for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for aar in $T/aars/$kind/*.aar; do
        dir=$T/aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
        [ -f "$dir/classes.jar" ] && (cd $out && jar xf "$OLDPWD/$dir/classes.jar")
        [ $kind = main ] && [ -d "$dir/res" ] && RES="$RES -S $dir/res"
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/keyota.ap_ \
    -J $T/generated-sources/r --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.recyclerview:pub.devrel.easypermissions
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $T/lib/libobvabexGatt.so src/main/jni/obvabex_gatt.c
