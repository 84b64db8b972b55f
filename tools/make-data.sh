#!/usr/bin/env bash
# Builds the shipped card data from src/main/data/data.sql (needs the sqlite3 CLI):
#   src/main/res/raw/data   the SQLite file DatabaseHelper copies from (R.raw.data)
#   src/main/res/raw/model  the recogniser stand-in's model (R.raw.model): one line per card,
#                           "<cards._id> <r> <g> <b>". The colours are points of the grid
#                           {0,85,170,255}^3 whose channels spread by 255, then by 170: no two
#                           cards are closer than 85, and every card is over 120 from any grey.
# Both files are committed; run this after editing data.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
raw=src/main/res/raw
mkdir -p "$raw"
rm -f "$raw/data"
sqlite3 "$raw/data" < src/main/data/data.sql
sqlite3 "$raw/data" "VACUUM"
sqlite3 "$raw/data" "SELECT _id FROM cards ORDER BY _id" | awk '
BEGIN {
    n = 0
    for (spread = 255; spread >= 170; spread -= 85)
        for (r = 0; r <= 255; r += 85) for (g = 0; g <= 255; g += 85) for (b = 0; b <= 255; b += 85) {
            hi = r; if (g > hi) hi = g; if (b > hi) hi = b
            lo = r; if (g < lo) lo = g; if (b < lo) lo = b
            if (hi - lo == spread) colour[n++] = r " " g " " b
        }
}
NR > n { print "more cards than colours" > "/dev/stderr"; exit 1 }
{ print $1, colour[NR - 1] }' > "$raw/model"
echo "wrote $raw/data ($(sqlite3 "$raw/data" 'SELECT count(*) FROM cards') cards) and $raw/model"
