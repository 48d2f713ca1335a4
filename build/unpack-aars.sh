#!/bin/sh
# Unpacks each .aar in $1 into a folder beside it (its res/ for aapt, its manifest for the package
# name) and unzips its classes.jar and libs/*.jar into the class folder $2.
set -e
aars=$1
classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  # aapt v1 takes no <id name="..."/> in values files.
  if [ -d "$dir/res/values" ]; then
    sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir"/res/values/*.xml
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
done
exit 0
