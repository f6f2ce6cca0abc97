#!/bin/sh
# One process a line, most pages first: pid pages user command#@#
UNIX95= ps -e -o pid= -o sz= -o user= -o args= | sort -rn -k2 | awk '{ sub(/^ +/, ""); print $0 "#" "@#" }'
