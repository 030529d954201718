#!/usr/bin/env bash
# Starts the launcher as a player would, against a local update server: publishes the stand-in
# game (stubs/game) as a release and serves it with Python's http.server on 127.0.0.1.
# Usage: stubs/run-local.sh [launcher options]; VERSION (default 1.0) sets the published version,
# PORT (default 8765) the server's port. All that it writes goes under target/local.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/launcher.jar ] || mvn -B -q package -DskipTests
work=target/local
port=${PORT:-8765}
version=${VERSION:-1.0}

# The release: the stand-in game as BloodDescent.jar beside two small data files. A fixed jar date
# keeps the jar's bytes, and so its hash, the same from run to run.
rm -rf "$work/classes" "$work/release" "$work/server"
mkdir -p "$work/classes" "$work/release/data"
javac -d "$work/classes" stubs/game/Game.java
jar --create --date=2026-01-01T00:00:00Z --file "$work/release/BloodDescent.jar" --main-class Game -C "$work/classes" .
echo "Blood Descent $version" > "$work/release/data/version.txt"
seq 1 50000 > "$work/release/data/levels.txt"

[ -f "$work/keys/private.key" ] || java -cp target/launcher.jar launcher.Publish genkey \
    --private "$work/keys/private.key" --public "$work/keys/public.key"
java -cp target/launcher.jar launcher.Publish build --release "$work/release" --out "$work/server" \
    --version "$version" --key "$work/keys/private.key"

python3 -m http.server "$port" --bind 127.0.0.1 --directory "$work/server" > "$work/server.log" 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.1
done

java -Dlauncher.baseUrl="http://127.0.0.1:$port" -Dlauncher.publicKey="$work/keys/public.key" \
    -Dlauncher.installDir="$work/install" -jar target/launcher.jar "$@"
