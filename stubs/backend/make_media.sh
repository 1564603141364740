#!/bin/sh
# Makes the plain pictures in img/ and the short clips in video/ that the backend serves.
# Needs an ffmpeg binary (FFMPEG=/path/to/ffmpeg). Run once; the results are kept in the tree.
cd "$(dirname "$0")"
FF="${FFMPEG:-ffmpeg} -loglevel error -y -f lavfi"
png() { # name width height colour
    $FF -i "color=c=$4:s=$2x$3" -vf "drawbox=x=iw/4:y=ih/4:w=iw/2:h=ih/2:color=white@0.6:t=fill" \
        -frames:v 1 -pix_fmt rgb24 "img/$1.png"
}
n=0
for c in e57373 f06292 ba68c8 9575cd 7986cb 64b5f6 4fc3f7 4dd0e1 4db6ac 81c784 aed581 dce775 \
         fff176 ffd54f ffb74d ff8a65 a1887f 90a4ae ef5350 ec407a ab47bc 7e57c2 5c6bc0 42a5f5 \
         29b6f6 26c6da 26a69a 66bb6a 9ccc65 d4e157 ffee58 ffca28 ffa726 ff7043 8d6e63 78909c \
         c62828 ad1457 6a1b9a 283593; do
    n=$((n + 1)); png "goods_$n" 240 240 "0x$c"
done
n=0
for c in ffdf24 ff773e f43b3c 26b837 42a5f5 ab47bc; do
    n=$((n + 1)); png "banner_$n" 690 280 "0x$c"
done
png start 360 640 0xffdf24
png avatar 120 120 0xd7d7d7
png cs_pic 300 300 0x26b837
png cs_font 300 80 0x121212
png poster 360 640 0xf43b3c
for id in $(grep -o '"goods_id": "[0-9]*"[^}]*"douyin"' goods.json | grep -o '^"goods_id": "[0-9]*"' | grep -o '[0-9]*'); do
    $FF -i "color=c=0x$(echo "$id" | tail -c 7):s=180x320:d=2" -c:v libx264 -pix_fmt yuv420p \
        -movflags +faststart "video/$id.mp4"
done
