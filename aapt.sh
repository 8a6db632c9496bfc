#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aar/{main,test}, puts their classes on the class path and has Debian's aapt make R and
# target/resources.ap_ from src/main/res, src/main/assets and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
if [ ! -f $T/aar/.unpacked ]; then
    for scope in main test; do
        classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
        mkdir -p "$classes"
        for aar in $T/aar/$scope/*.aar; do
            dir=$T/aar/x/$scope/$(basename "$aar" .aar)
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
            done
            if [ -d "$dir/res" ]; then
                # aapt v1 reads neither <id> elements, nor formats on android: attributes, nor
                # forward @id references.
                find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                    -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
                    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
                    -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
                find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
            fi
        done
    done
    touch $T/aar/.unpacked
fi

res=() packages=()
for dir in $T/aar/x/main/*; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is kept in src/main/java.
    [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
