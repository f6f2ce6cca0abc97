#!/bin/sh
# One process a line, most CPU first: pid %cpu time command#@#
UNIX95= ps -e -o pid= -o pcpu= -o time= -o args= | sort -rn -k2 | awk '{ sub(/^ +/, ""); print $0 "#" "@#" }'
