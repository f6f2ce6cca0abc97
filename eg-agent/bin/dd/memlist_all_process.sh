#!/bin/sh
# Every process in the layout of memlist.sh: pid pages user command#@#
exec "$(dirname "$0")/memlist.sh"
