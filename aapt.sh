#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs in $1/aars for javac and Robolectric,
# and has Debian's aapt make R from src/main/res and the AARs' resources.
set -e
T=$1; res=''; packages=''
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  mkdir -p $classes
  for aar in $T/aars/$scope/*.aar; do
    dir=$T/aar/$scope/$(basename $aar .aar); rm -rf $dir; mkdir -p $dir; unzip -qo $aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      if [ -f $jar ]; then unzip -qo $jar -d $classes; fi
    done
    if [ $scope = main ] && [ -d $dir/res ]; then
      # aapt v1 rejects the short form <id name="X"/>
      find $dir/res -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
      res="$res -S $dir/res"
      packages="$packages:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
    fi
  done
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages ${packages#:} -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  -S src/main/res $res
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.belrenix.wave_scan\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
