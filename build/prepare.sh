#!/bin/bash
set -e
T=target; R=$T/generated-sources/r
rm -rf $T/aar/x; mkdir -p $T/aar/x $R $T/classes $T/test-classes
res=(); pk=()
for s in main test; do
  out=$T/classes; [ $s = test ] && out=$T/test-classes
  for a in $T/aar/$s/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -e "$j" ] || unzip -qo "$j" -d $out; done
    if [ $s = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res"); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
    fi
  done
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J $R -F $T/kwessi.apk
