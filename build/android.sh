#!/usr/bin/env bash
# The Android build steps that Maven runs in generate-sources (pom.xml), after it has copied the
# AARs to target/aar/main and target/aar/test:
#  1. unpack the AARs: their classes go to target/classes (test-only ones to
#     target/aar/test-classes), GraphView's support-library names are rewritten (Jetify.java);
#  2. generate the AIDL interface with Debian's aidl;
#  3. package AndroidManifest.xml and the resources with Debian's aapt against framework-res.apk,
#     making target/resources.ap_ and the libraries' R classes; src/main/java/.../R.java stays the
#     app's R class, and its ids are checked against aapt's (res/values/public.xml pins them);
#  4. build the native stand-in library (stubs/native) with gcc and the JDK's JNI headers.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
app_r=com/lorletix/ovrmonitormetricsservice/R.java

# 1. AARs
unpack() { # $1: folder of AARs, $2: folder for their classes
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  rm -rf "$2/META-INF"
}
unpack $target/aar/main $target/classes
unpack $target/aar/test $target/aar/test-classes
java build/Jetify.java $target/classes/com/jjoe64

# 2. AIDL
rm -rf $target/generated-sources/aidl
mkdir -p $target/generated-sources/aidl
find src/main/aidl -name '*.aidl' -print0 |
  xargs -0 aidl --lang=java -Isrc/main/aidl -o $target/generated-sources/aidl

# 3. Resources: the app's first, then each AAR's; aapt v1 rejects <id name="x"/>.
resources=(-S src/main/res)
packages=()
for dir in $target/aar/main/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf $target/aapt $target/generated-sources/r
mkdir -p $target/aapt $target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I $framework -J $target/aapt -F $target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Every id that both R classes name must agree.
r_values() { # type.name value, from an R.java in either form
  awk 'function number(v,   n, i) { if (v !~ /^0x/) return v; n = 0
         for (i = 3; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", substr(v, i, 1)) - 1
         return n }
       /static (final )?class [a-z]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
       /static final int [A-Za-z0-9_]+ *=/ { line = $0; sub(/.*int /, "", line); gsub(/[ ;]/, "", line)
         split(line, kv, "="); printf "%s.%s %d\n", type, kv[1], number(kv[2]) }' "$1" | sort
}
drift=$(join <(r_values src/main/java/$app_r) <(r_values $target/aapt/$app_r) | awk '$2 != $3')
if [ -n "$drift" ]; then
  echo "R.java ids differ from aapt's (pin them in src/main/res/values/public.xml):" >&2
  echo "$drift" >&2
  exit 1
fi
rm $target/aapt/$app_r
cp -r $target/aapt/. $target/generated-sources/r/

# 4. Native stand-in library
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $target/native
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/native/native-lib.c -o $target/native/libnative-lib.so
