#!/bin/sh
# Sets up the sound-card stand-in (asoundrc beside this file): installs ALSA's library and pv when
# missing, then prints the environment that points javax.sound at it. Use:
#   eval "$(sh stubs/sound/setup.sh [output-dir])"
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v pv >/dev/null 2>&1 || [ ! -f /usr/share/alsa/alsa.conf ]; then
  (apt-get update -qq && apt-get install -y -qq libasound2 pv) >&2 || echo "setup.sh: could not install libasound2/pv" >&2
fi
echo "export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$here/asoundrc"
echo "export MELODIFY_SOUND_DIR=${1:-/tmp/melodify-sound}"
