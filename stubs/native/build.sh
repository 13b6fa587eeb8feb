#!/bin/bash
# placeholder until the native stand-in lands
mkdir -p "$1"
