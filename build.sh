#!/usr/bin/env bash
# Builds the app and runs Maven: installs aapt, the framework resources and unzip when missing,
# puts the classes of every AAR on Maven's class path, makes R and the resource APK with aapt,
# then runs `mvn test` with the arguments given (e.g. -Dtest=StartApp).
set -euo pipefail
cd "$(dirname "$0")"

missing=""
command -v aapt >/dev/null || missing="$missing aapt"
command -v unzip >/dev/null || missing="$missing unzip"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f $framework ] || missing="$missing android-framework-res"
if [ -n "$missing" ]; then apt-get update -qq && apt-get install -y -qq $missing; fi

repo="${MAVEN_REPO:-$HOME/.m2/repository}"
gen=target/android
rm -rf target && mkdir -p $gen/aar $gen/fetch $gen/r
mvn -B -q -Dmaven.repo.local="$repo" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=$gen/tree.txt

# Every node whose POM is packaged as aar is an Android library: fetch the .aar itself.
aars=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[^:]+' $gen/tree.txt | sort -u | while IFS=: read -r g a t v; do
    if grep -qs '<packaging>aar</packaging>' "$repo/${g//.//}/$a/$v/$a-$v.pom"; then echo "$g:$a:$v"; fi
done)
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    for c in $aars; do
        IFS=: read -r g a v <<<"$c"
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aarfile</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
} > $gen/fetch/pom.xml
mvn -B -q -Dmaven.repo.local="$repo" -f $gen/fetch/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve

# Install each AAR's classes (with its libs/*.jar) as the jar of the same coordinates.
res=(); packages=()
for c in $aars; do
    IFS=: read -r g a v <<<"$c"
    dir="$repo/${g//.//}/$a/$v"
    out=$gen/aar/$g.$a
    mkdir -p $out/classes
    unzip -q -o "$dir/$a-$v.aar" -d $out
    for j in $out/classes.jar $out/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out/classes; done
    rm -f $out/classes/META-INF/MANIFEST.MF
    jar cf "$dir/$a-$v.jar" -C $out/classes .
    grep -q "^$a-$v.jar>=" "$dir/_remote.repositories" 2>/dev/null || echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
    if [ -d $out/res ]; then
        # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar.
        find $out/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S $out/res)
    fi
    [ -s $out/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/AndroidManifest.xml))
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I $framework -J $gen/r -F $gen/resources.apk

# The committed R.java stays: aapt's ids for the app's resources must equal its numbers.
for name in app_name ic_launcher logo_white; do
    want=$(sed -n "s/.* $name = \([0-9]*\);/\1/p" src/main/java/com/dalrefen/esl/R.java)
    got=$(sed -n "s/.* $name=\(0x[0-9a-f]*\);/\1/p" $gen/r/com/dalrefen/esl/R.java)
    [ "$((got))" = "$want" ] || { echo "R.$name is $got in aapt's R, $want in R.java" >&2; exit 1; }
done
rm $gen/r/com/dalrefen/esl/R.java

mvn -B -Dmaven.repo.local="$repo" test "$@"
