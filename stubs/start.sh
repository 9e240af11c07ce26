#!/bin/sh
# The one start command (stand-ins, not part of the mod): builds when needed, starts the replacement server for
# the music platforms, Xvfb when there is no display, the sound-card stand-in, optionally the AllMusic stand-in
# (ALLMUSIC=1), then the stand-in game with the mod through the stand-in loader. Stops what it started on exit.
#   sh stubs/start.sh [game args, e.g. --width 1280 --height 800 --guiScale 2]
#   WORLD=stubs/worlds/nether-combat.txt sh stubs/start.sh
set -e
cd "$(dirname "$0")/.."
RUN=${RUN:-run}
WORLD=${WORLD:-stubs/worlds/plains-day.txt}
mkdir -p "$RUN"
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs/src pom.xml -newer target/classpath.txt -type f | head -1)" ]; then
  mvn -q -DskipTests package
fi
CP="target/classes:$(cat target/classpath.txt)"
pids=""
trap 'for p in $pids; do kill $p 2>/dev/null; done' EXIT INT TERM

opts="$RUN/standin-ca/client-jvm-options.txt"
rm -f "$opts"
java -Dstandin.runDir="$RUN" -cp "$CP" standin.server.ReplacementServer --port 8877 >"$RUN/server.log" 2>&1 &
pids="$pids $!"
while [ ! -s "$opts" ]; do
  kill -0 $! 2>/dev/null || { echo "replacement server failed, see $RUN/server.log" >&2; exit 1; }
  sleep 0.2
done

if [ -z "$DISPLAY" ]; then
  n=99; while [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
  Xvfb :$n -screen 0 1280x800x24 >"$RUN/xvfb.log" 2>&1 &
  pids="$pids $!"
  export DISPLAY=:$n
  sleep 1
  echo "Xvfb on DISPLAY=:$n"
fi

eval "$(sh stubs/sound/setup.sh "$RUN/sound")"

if [ -n "$ALLMUSIC" ]; then
  java -Dstandin.runDir="$RUN" -cp "$CP" standin.allmusic.AllMusicServer 25566 --commands "$RUN/allmusic-commands.txt" \
    </dev/null >"$RUN/allmusic.log" 2>&1 &
  pids="$pids $!"
  set -- --server localhost:25566 "$@"
fi

# shellcheck disable=SC2046
java $(cat "$opts") -cp "$CP" standin.loader.Launch --runDir "$RUN" --world "$WORLD" "$@"
