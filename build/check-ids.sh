#!/bin/bash
# Fails when a resource id that aapt compiled ($1, its R.java) differs from the committed R.java ($2).
set -e
export LC_ALL=C
[ -s "$1" ] && [ -s "$2" ] || { echo "missing R.java: $1 $2"; exit 1; }
ids() {
    awk '/static final class/ { c = $5 }
         /static final int [A-Za-z_]/ { line = $0; sub(/;.*/, "", line); split(line, a, "=");
             n = a[1]; sub(/.*static final int /, "", n); gsub(/ /, "", n); v = a[2]; gsub(/ /, "", v);
             print c "." n, v }' "$1" | while read -r k v; do echo "$k $((v))"; done | sort
}
diff=$(comm -23 <(ids "$1") <(ids "$2"))
if [ -n "$diff" ]; then
    echo "Resource ids that differ from R.java (add them to res/values/public.xml):"
    echo "$diff"
    exit 1
fi
