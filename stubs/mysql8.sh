#!/bin/sh
# Stand-in for MySQL 8: this machine has no MySQL, so the local MariaDB (root, empty password,
# localhost:3306) serves instead. MariaDB lacks MySQL 8's collation utf8mb4_0900_ai_ci, which
# DataArchiving's CREATE DATABASE names, so this script restarts MariaDB with a copy of its
# charsets folder that defines a collation of that name.
set -e
if [ -n "$(mariadb -uroot -N -e "show collation like 'utf8mb4_0900_ai_ci'" 2>/dev/null)" ]; then
    exit 0
fi
mariadbd=$(command -v mariadbd || echo /usr/sbin/mariadbd)
source_dir=$("$mariadbd" --verbose --help 2>/dev/null | awk '$1 == "character-sets-dir" {print $2}')
charsets=/var/lib/mysql8-stand-in/charsets
rm -rf "$charsets"
mkdir -p "$(dirname "$charsets")"
cp -r "$source_dir" "$charsets"
sed -i 's#</charsets>#<charset name="utf8mb4"><collation name="utf8mb4_0900_ai_ci" id="255"><rules><reset>a</reset><i>a</i></rules></collation></charset>\n</charsets>#' "$charsets/Index.xml"
mariadb-admin -uroot shutdown 2>/dev/null || true  # it may not be running
while pgrep -x mariadbd >/dev/null; do sleep 1; done
mkdir -p /run/mysqld
chown mysql:mysql /run/mysqld
start-stop-daemon --start --background --exec "$mariadbd" -- --user=mysql --character-sets-dir="$charsets"
until mariadb -uroot -e 'select 1' >/dev/null 2>&1; do sleep 1; done
