#!/usr/bin/env bash
# Makes the stand-ins' sample media with Debian's ffmpeg, once: short HLS streams of test
# patterns and tones in stubs/data/media/ (kept out of git), one folder per stream that
# stubs/data/*.json names.
set -euo pipefail
media="$(cd "$(dirname "$0")" && pwd)/data/media"
update="$(dirname "$media")/update"
if [ ! -f "$update/tv-legacy.apk" ] && command -v aapt >/dev/null; then
    # The stand-in's self-update package: the app's manifest as version 2, packed by aapt.
    mkdir -p "$update"
    sed 's/android:versionCode="1"/android:versionCode="2"/' "$(dirname "$0")/../src/main/AndroidManifest.xml" > "$update/AndroidManifest.xml"
    aapt package -f -M "$update/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$update/tv-legacy.apk"
fi
[ -f "$media/movie/index.m3u8" ] && exit 0
command -v ffmpeg >/dev/null || { echo "stubs/media.sh: needs ffmpeg (apt-get install ffmpeg)" >&2; exit 1; }
make() {
    mkdir -p "$media/$1"
    ffmpeg -loglevel error -y -f lavfi -i "$2=size=320x180:rate=25:duration=$3" -f lavfi -i "sine=frequency=$4:duration=$3" \
        -c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 200k -g 50 -c:a aac -b:a 64k -shortest \
        -f hls -hls_time 2 -hls_list_size 0 -hls_segment_filename "$media/$1/${5:-index}%03d.ts" "$media/$1/${5:-index}.m3u8"
}
make news testsrc 10 440
make news testsrc2 10 330 backup
make city smptebars 10 550
make kids rgbtestsrc 10 660
make movie testsrc2 30 220
mkdir -p "$media/posters"
for pattern in testsrc smptebars rgbtestsrc; do
    ffmpeg -loglevel error -y -f lavfi -i "$pattern=size=240x360" -frames:v 1 "$media/posters/$pattern.png"
done
