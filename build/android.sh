#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (their classes into target/classes), mends the
# resource forms that Debian's aapt v1 rejects, then links the app's resources with theirs into
# target/resources.ap_ and writes the libraries' R classes into target/generated-sources/r.
set -e
cd "$(dirname "$0")/.."
T=target; X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf $X $GEN; mkdir -p $X $GEN $T/classes
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[1-9]* "$d"/res/*-v[4-9][0-9]*
  res+=(-S "$d/res")
done
# A percent dimen becomes a fraction, and so does each reference to it by name.
pct=$(grep -rhoE '<dimen name="[^"]*">[0-9.]+%' $X/*/res | sed -E 's/<dimen name="([^"]*)".*/\1/' | sort -u | paste -sd'|')
frac=(); [ -n "$pct" ] && frac=(-e "s#@dimen/($pct)\\b#@fraction/\\1#g")
find $X/*/res -path '*values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="fraction" name="\1">\2</item>#g' "${frac[@]}" {} +
ids=$(cat $X/*/R.txt | awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}' | sort -u)
mkdir -p $X/ids/res/values
echo "<resources>$ids</resources>" > $X/ids/res/values/ids.xml
IFS=:; extra="${pkgs[*]}"; unset IFS
# API 29's framework-res, which aapt links against, has no android:dataExtractionRules (API 31).
grep -v dataExtractionRules src/main/AndroidManifest.xml > $X/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $X/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -S $X/ids/res -F $T/resources.ap_ -m -J $GEN --extra-packages "$extra"
rm -f $GEN/com/example/streamatgr/R.java
