#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by the build (generate-sources):
# unpacks the AARs' classes, makes R.java and the resource apk with Debian's aapt, the AIDL
# interfaces with Debian's aidl, and the Go library's stand-in native library (stubs/native) with gcc.
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1
t=target
rm -rf $t/aar/x $t/generated-sources/r $t/generated-sources/aidl
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/aidl $t/native

res=(-S src/main/res)
packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../../$aar")
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "../../$jar")
  done
  rm -rf "$out/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ $out = $t/classes ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"

aidl --lang=java -I src/main/aidl -o $t/generated-sources/aidl \
  src/main/aidl/com/calvinex/guangzi/aidl/IGzService.aidl \
  src/main/aidl/com/calvinex/guangzi/aidl/IGzServiceCallback.aidl

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o $t/native/libgojni.so stubs/native/gojni.c -lpthread
