#!/bin/sh
# Stand-in for a sound card, for machines without one: starts a PulseAudio null sink and points
# ALSA's default device (which Java Sound, and so MicroEmulator's players, use) at it. Sound is
# played in real time and heard by nobody. See README.md, "Stand-ins".
# Needs Debian's pulseaudio and libasound2-plugins; run it once before starting the emulator.
set -e
# PulseAudio and ALSA find their files under HOME, which a CI shell may not set.
HOME=${HOME:-$(getent passwd "$(id -u)" | cut -d: -f6)}; export HOME
if ! dpkg -s pulseaudio libasound2-plugins >/dev/null 2>&1; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pulseaudio libasound2-plugins >/dev/null
fi
# The server listens on the system-wide socket, where every client looks last: they need no home
# folder to find it, and no pid file left by a killed daemon can pass for it.
mkdir -p /var/run/pulse
pactl -s unix:/var/run/pulse/native info >/dev/null 2>&1 || pulseaudio --start --use-pid-file=no --exit-idle-time=-1 -n \
	--load=module-null-sink --load="module-native-protocol-unix socket=/var/run/pulse/native auth-anonymous=1" 2>/dev/null
printf 'pcm.!default { type pulse }\nctl.!default { type pulse }\n' > "$HOME/.asoundrc"
