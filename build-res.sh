#!/bin/sh
# Unzips the AARs that Maven copied, makes R for the app and each library with aapt, and puts the
# libraries' classes into target/classes.
set -e
cd target
mkdir -p generated-sources/r classes
res="" pkgs=""
for aar in aars/*.aar; do
    dir="${aar%.aar}"
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        pkgs="${pkgs:+$pkgs:}$pkg"
    fi
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    -A ../src/main/assets -J generated-sources/r --extra-packages "$pkgs" -F resources.ap_
