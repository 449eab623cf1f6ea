#!/usr/bin/env bash
# Builds everything and runs every test. As root it first installs what the tests need.
set -euo pipefail
cd "$(dirname "$0")/.."

# Debian packages the tests need: Xvfb (and xauth for xvfb-run) for the JavaFX windows, the GTK and
# GL libraries JavaFX draws with, ALSA and libavcodec for the game's sounds and clips, and cron for
# the crontab command.
packages=(xvfb xauth libgtk-3-0 libgl1 libasound2 libavcodec59 cron)

if [ "$(id -u)" -eq 0 ]; then
    apt-get -o DPkg::Lock::Timeout=600 update
    DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y --no-install-recommends "${packages[@]}"
fi

# The SFTP, WordPress and cron hosts the station tests publish to.
bash scripts/hosts.sh

xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify
