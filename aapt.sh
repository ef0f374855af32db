#!/bin/bash
# Run by Maven before compiling: unpacks the aars that Maven fetched (their classes go into target/classes),
# makes R with Debian's aapt and packs the resource apk that Robolectric loads.
set -e
out=target
rm -rf $out/aar && mkdir -p $out/aar $out/classes $out/generated-sources/r
res=() packages=()
for aar in $out/aars/*.aar; do
	dir=$out/aar/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
	if [ -d "$dir/res" ]; then
		# aapt 10 reads neither <id name=…/> tags nor core's android:lStar attribute of API 31.
		find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
			-e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
		res+=(-S "$dir/res")
		packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/resources.apk
