#!/usr/bin/env bash
# What Maven can't do itself for an Android build: put the classes of the AARs that
# maven-dependency-plugin copied to target/aar on the class paths, and link the app's resources
# with the AARs' ones through Debian's aapt into target/resources.ap_, writing the libraries'
# R classes. src/main/java/.../R.java stays the app's R; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar/x generated-sources/r resources.ap_
mkdir -p aar/x generated-sources/r classes test-classes
res=() packages=()
for scope in main test; do
  out=classes; [ "$scope" = test ] && out=test-classes
  for aar in aar/"$scope"/*.aar; do
    dir=aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt1 knows neither <id name=".."/> in values nor API 31's android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>##' {} +
      res+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
rm generated-sources/r/dev/eltator/huaweitriplogger/R.java
