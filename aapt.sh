#!/usr/bin/env bash
# Compiles the app's resources with those of the AARs that dependency:copy-dependencies put in
# target/aar into target/resources.ap_ (read by Robolectric), compiles the libraries' R classes
# and puts each AAR's classes.jar into target/classes. The app's own R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars gen && mkdir -p aars gen classes
res=() packages=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt v1 rejects <id name="…"/> in values; <item type="id"> means the same.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ \
  -m -J gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find gen -name R.java -not -path 'gen/tech/torravan/insulin/*')
