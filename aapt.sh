#!/usr/bin/env bash
# Déballe les AAR de target/aar : classes dans target/classes, ressources pour aapt.
# Puis aapt génère R (application et bibliothèques) et le paquet de ressources target/playtv.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [[ -f $jar ]] && unzip -q -o "$jar" -d "$T/classes"
    done
    [[ -d $d/res && -n $(ls -A "$d/res") ]] && res+=(-S "$d/res")
    if [[ -s $d/R.txt ]]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/playtv.ap_"
