#!/usr/bin/env bash
# Builds everything and runs every test. As root it first installs what the tests need.
set -euo pipefail
cd "$(dirname "$0")/.."

# Debian packages the tests need: Xvfb (and xauth for xvfb-run) for the JavaFX windows, the GTK and
# GL libraries JavaFX draws with, ALSA, libavcodec and libavformat for the game's sounds and clips,
# and cron for the crontab command.
packages=(xvfb xauth libgtk-3-0 libgl1 libasound2 libavcodec59 libavformat59 cron)

if [ "$(id -u)" -eq 0 ]; then
    apt-get -o DPkg::Lock::Timeout=600 update
    DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y --no-install-recommends "${packages[@]}"
    # The sound device's stand-in, as Xvfb is the screen's: with no sound card, ALSA's default device
    # is pointed at its null output, so the game's sounds and clips play silently.
    if ! grep -qs '^ *[0-9]' /proc/asound/cards; then
        [ -e /etc/asound.conf ] || echo 'pcm.!default { type null }' > /etc/asound.conf
    fi
fi

# The SFTP, WordPress and cron hosts the station tests publish to.
bash scripts/hosts.sh

xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify
