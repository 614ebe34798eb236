#!/usr/bin/env bash
# Confere se o R.java que o aapt gerou ($1) tem os mesmos nomes e numeros do R.java do projeto ($2).
set -euo pipefail
listar() {
	awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); tipo = substr($0, RSTART + 6, RLENGTH - 6) }
	     /static final int [A-Za-z_0-9]+ *= *[0-9x]/ {
	         sub(/;.*/, ""); n = split($0, p, /[ =]+/); print tipo "." p[n - 1], p[n] }' "$1" |
	while read -r nome valor; do echo "$nome $((valor))"; done | sort
}
if ! diff <(listar "$1") <(listar "$2"); then
	echo "R.java do aapt difere de $2" >&2
	exit 1
fi
