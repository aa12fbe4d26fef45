#!/bin/sh
# Stand-in installer for POS 1.2.0: it only records, beside itself, that the kit started it.
echo "POS 1.2.0 installer ran" >> "$(dirname "$0")/installed.txt"
