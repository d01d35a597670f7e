#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class paths) and links the
# libraries' and the app's resources into target/resources.apk with aapt2, keeping R.java's ids.
set -euo pipefail
FW="$1"
T=target; W=$T/aar/work; GEN=$T/generated-sources/r
rm -rf "$W" "$GEN"; mkdir -p "$W" "$GEN" $T/classes $T/test-classes $T/tmp
pkgs=(); libs=()
for dir in main test; do
  out=$T/classes; [ $dir = test ] && out=$T/test-classes
  for aar in $T/aar/$dir/*.aar; do
    name=$(basename "$aar" .aar); x=$W/$dir/$name
    [ $dir = test ] && [ -e $T/aar/main/$name.aar ] && continue
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $dir = test ] && continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # Android 10's framework has no lStar attribute; aapt2 reads the rest as it is.
      { grep -rl "android:lStar" "$x/res" || true; } | xargs -r sed -i \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's#android:lStar=#app:lStar=#'
      aapt2 compile --dir "$x/res" -o "$x/res.zip"; libs+=("$x/res.zip")
    fi
    if [ -s "$x/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
  done
done
aapt2 compile --dir src/main/res -o $W/app.zip
# Stable ids from the committed R.java, e.g. "com.telteza.app:layout/activity_main = 0x7f0d001f".
awk '/static final class/ {t=$5} /public static int/ {gsub(/;/,""); print "com.telteza.app:" t "/" $4 " = " $6}' \
  src/main/java/com/telteza/app/R.java > $W/stable-ids.txt
args=(); first=1
for z in "${libs[@]}"; do if [ $first = 1 ]; then args+=("$z"); first=0; else args+=(-R "$z"); fi; done
aapt2 link -o $T/resources.apk -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${args[@]}" -R $W/app.zip --java $GEN --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --stable-ids $W/stable-ids.txt \
  --emit-ids $W/ids.txt
rm -f $GEN/com/telteza/app/R.java
# Every resource written for the app must carry the id that R.java gives it.
grep -Fxv -f $W/ids.txt <(grep -F -f <(cut -d' ' -f1 $W/ids.txt | sed 's/$/ /') $W/stable-ids.txt) && { echo "ids differ from R.java" >&2; exit 1; }
exit 0
