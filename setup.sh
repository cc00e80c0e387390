#!/bin/sh
# One-time machine setup for the Maven Android build: Debian's aapt (Android 10) + framework-res.apk.
# Idempotent; safe to run before every build. Needs root (or sudo) and Debian's package registry.
set -eu
need=""
command -v aapt >/dev/null 2>&1 || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
  $SUDO apt-get update
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y --no-install-recommends $need
fi
command -v mvn >/dev/null 2>&1 || { echo "maven missing (apt-get install maven openjdk-17-jdk-headless)"; exit 1; }
echo "setup ok: $(aapt version)"
