#!/bin/bash
# Installs and starts, on this machine only, the hosts a station can publish to (Debian 12, as root,
# no systemd needed; safe to run again):
#   SFTP       sshd on 127.0.0.1 port 22, user station / password station-pass, uploads go to ~station/www/
#   WordPress  http://localhost:8080/xmlrpc.php (php's built-in server, MariaDB), admin / admin-pass
#   cron       the cron daemon, so that the stations' crontab lines fire
# The SSH host keys of 127.0.0.1 and localhost are added to $HOME/.ssh/known_hosts (the invoking
# user's under sudo) and to the file given as first argument or in KNOWN_HOSTS, if any.
# Usage: sudo bash scripts/hosts.sh [KNOWN_HOSTS_FILE]
set -euo pipefail

SSH_USER=station SSH_PASS=station-pass
WP_PORT=8080 WP_USER=admin WP_PASS=admin-pass DB_PASS=wordpress-db-pass
WP_LOG=/var/log/wordpress-php.log
export DEBIAN_FRONTEND=noninteractive

apt-get update -q
apt-get install -y -q -o DPkg::Lock::Timeout=600 openssh-server mariadb-server wordpress php-cli php-mysql php-xml cron curl

# --- SFTP: sshd on 127.0.0.1:22 with password login, and the user that receives the uploads
printf 'ListenAddress 127.0.0.1\nPort 22\nPasswordAuthentication yes\n' > /etc/ssh/sshd_config.d/station.conf
id "$SSH_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$SSH_USER"
echo "$SSH_USER:$SSH_PASS" | chpasswd
install -d -o "$SSH_USER" -g "$SSH_USER" "/home/$SSH_USER/www"
ssh-keygen -A
mkdir -p /run/sshd
# A running sshd (e.g. started by the package) re-reads its settings on SIGHUP.
if [ -f /run/sshd.pid ] && kill -0 "$(cat /run/sshd.pid)" 2>/dev/null; then
    kill -HUP "$(cat /run/sshd.pid)"
else
    /usr/sbin/sshd
fi

run_home=${HOME:-/root}
[ -n "${SUDO_USER:-}" ] && run_home=$(getent passwd "$SUDO_USER" | cut -d: -f6)
install -d -m 700 -o "$(stat -c %U "$run_home")" -g "$(stat -c %G "$run_home")" "$run_home/.ssh"
extra=${1:-${KNOWN_HOSTS:-}}
for f in "$run_home/.ssh/known_hosts" ${extra:+"$extra"}; do
    mkdir -p "$(dirname "$f")"
    touch "$f"
    ssh-keygen -R 127.0.0.1 -f "$f" >/dev/null 2>&1
    ssh-keygen -R localhost -f "$f" >/dev/null 2>&1
    rm -f "$f.old"
    for key in /etc/ssh/ssh_host_*_key.pub; do
        echo "127.0.0.1,localhost $(cut -d' ' -f1,2 "$key")" >> "$f"
    done
    chown --reference="$(dirname "$f")" "$f"
done

# --- WordPress: MariaDB, Debian's per-host config, php's built-in server, then WordPress's install page
install -d -o mysql -g mysql /run/mysqld
mariadb-admin ping --silent >/dev/null 2>&1 || setsid -f mysqld_safe >/dev/null 2>&1 </dev/null
for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
mariadb -e "CREATE DATABASE IF NOT EXISTS wordpress;
    CREATE USER IF NOT EXISTS wordpress@localhost IDENTIFIED BY '$DB_PASS';
    ALTER USER wordpress@localhost IDENTIFIED BY '$DB_PASS';
    GRANT ALL ON wordpress.* TO wordpress@localhost;"

cat > /etc/wordpress/config-localhost.php <<EOF
<?php
define('DB_NAME', 'wordpress');
define('DB_USER', 'wordpress');
define('DB_PASSWORD', '$DB_PASS');
define('DB_HOST', 'localhost');
define('WP_CONTENT_DIR', '/var/lib/wordpress/wp-content');
EOF
chown root:www-data /etc/wordpress/config-localhost.php
chmod 640 /etc/wordpress/config-localhost.php
ln -sf config-localhost.php /etc/wordpress/config-127.0.0.1.php

if ! pgrep -f "php -S 127.0.0.1:$WP_PORT" >/dev/null; then
    setsid -f runuser -u www-data -- php -S "127.0.0.1:$WP_PORT" -t /usr/share/wordpress >>"$WP_LOG" 2>&1 </dev/null
fi
for i in $(seq 30); do curl -sf -o /dev/null "http://localhost:$WP_PORT/readme.html" && break; sleep 1; done

# On an installed blog this page only answers "already installed".
curl -sf -o /dev/null "http://localhost:$WP_PORT/wp-admin/install.php?step=2" \
    --data-urlencode weblog_title=Station --data-urlencode user_name="$WP_USER" \
    --data-urlencode admin_password="$WP_PASS" --data-urlencode admin_password2="$WP_PASS" \
    --data-urlencode pw_weak=1 --data-urlencode admin_email=admin@example.com --data-urlencode blog_public=0
types=$(curl -s "http://localhost:$WP_PORT/xmlrpc.php" -d "<?xml version=\"1.0\"?><methodCall>
<methodName>wp.getPostTypes</methodName><params><param><value><int>1</int></value></param>
<param><value><string>$WP_USER</string></value></param><param><value><string>$WP_PASS</string></value></param>
</params></methodCall>")
grep -q '<name>post</name>' <<<"$types" || { echo "WordPress XML-RPC check failed, see $WP_LOG" >&2; exit 1; }

# --- cron
pgrep -x cron >/dev/null || cron

cat <<EOF

Local hosts are running. Station settings:
  SFTP:      address 127.0.0.1                          username $SSH_USER  password $SSH_PASS  (files in /home/$SSH_USER/www)
  WordPress: address http://localhost:$WP_PORT/xmlrpc.php  username $WP_USER    password $WP_PASS
  known_hosts written: $run_home/.ssh/known_hosts $extra
EOF
