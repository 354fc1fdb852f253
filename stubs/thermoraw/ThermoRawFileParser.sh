#!/bin/sh
# STAND-IN for the Thermo RAW converter ThermoRawFileParser (an outside program that cannot be had
# here). It runs ThermoRawFileParser.java, packed beside it, with the JDK's source launcher.
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" "$(dirname "$0")/ThermoRawFileParser.java" "$@"
