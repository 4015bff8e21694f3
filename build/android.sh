#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs it resolved (classes into
# target/classes, res/ for aapt), then Debian's aapt makes every R and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aar
rm -rf $A $T/generated-sources/r; mkdir -p $A $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=(-S src/main/res); P=com.ixrira.noyau
for f in $(tr ":" "\n" < $T/aars.txt | grep "\.aar$"); do
  n=$A/$(basename "$f" .aar); mkdir -p $n; unzip -qo "$f" -d $n
  for j in $n/classes.jar $n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null; done
  if [ -d $n/res ] && [ -n "$(ls $n/res)" ]; then
    # aapt v1 reads what aapt2 reads once these forms are written the old way
    find $n/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' -e 's#(<attr)\s+format="[^"]*"(\s+name="android:)#\1\2#g' {} +
    find $n/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S $n/res); P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -A src/main/assets -J $T/generated-sources/r --extra-packages $P -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixrira.collectmydatasmartphone_gui\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
