#!/usr/bin/env bash
# Starts the local station: icecast2 on 127.0.0.1:8000 with the jar, the JNLP file and a short
# clip in its webroot, and an ffmpeg source sending a 440 Hz tone to the mount /live.
set -e
cd "$(dirname "$0")/.."
mkdir -p /tmp/station/log /tmp/station/web
cp target/player.jar station/player.jnlp /tmp/station/web/
ffmpeg -loglevel error -y -f lavfi -i sine=frequency=880:duration=3 -ac 2 -c:a aac -b:a 96k \
  -f adts /tmp/station/web/clip.aac
chown -R nobody:nogroup /tmp/station
icecast2 -b -c station/icecast.xml
sleep 1
nohup ffmpeg -loglevel error -re -f lavfi -i sine=frequency=440 -ac 2 -c:a aac -b:a 96k \
  -f adts -content_type audio/aac icecast://source:hackme@127.0.0.1:8000/live \
  > /tmp/station/log/source.log 2>&1 &
