#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars onto the class path, makes R for the app and
# every library package with Debian's aapt, and writes Robolectric's test_config.properties.
# Run by maven-antrun-plugin: android-prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
stamp=$target/android-prepared
if [ -f "$stamp" ] && [ -z "$(find "$root/pom.xml" "$root/src/main/AndroidManifest.xml" "$root/src/main/res" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
classes=$target/classes
unpacked=$target/aar
rm -rf "$unpacked" "$target/r"
mkdir -p "$classes" "$unpacked" "$target/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know <id name=.../> in values files.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
# android:lStar (API 31) is unknown to the framework that aapt links against; it is put back below.
{ grep -rl 'android:lStar' "$unpacked" --include='*.xml' || true; } | { grep '/res/values' || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'

# aapt links against API 29's framework, which has no microphone or camera service type yet.
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.nordetro.stodcloud$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/r" -F "$target/res.apk"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: put 0x01010647 back in order.
python3 - "$target/r" <<'PY'
import os, re, sys
for base, _, files in os.walk(sys.argv[1]):
    for f in files:
        p = os.path.join(base, f)
        s = open(p).read()
        m = re.search(r"int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};", s)
        if not m or "ColorStateListItem_android_lStar" in s:
            continue
        ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
        new = sorted(ids + [0x01010647])
        s = s.replace(m.group(0), "int[] ColorStateListItem = { " + ", ".join("0x%08x" % i for i in new)
                      + " };\n        public static int ColorStateListItem_android_lStar = %d;" % new.index(0x01010647))
        s = re.sub(r"(int ColorStateListItem_\w+\s*=\s*)(\d+);",
                   lambda f: "%s%d;" % (f.group(1), new.index(ids[int(f.group(2))])) if "_android_lStar" not in f.group(0) else f.group(0), s)
        open(p, "w").write(s)
PY
find "$target/r" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$target/r-sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=com.nordetro.stodcloud
EOF
touch "$stamp"
