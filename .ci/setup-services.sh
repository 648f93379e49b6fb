#!/usr/bin/env bash
# Installs and starts what the tests talk to on this machine (Debian, as root).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
if ! command -v mariadb-admin >/dev/null 2>&1; then
  $SUDO apt-get update
  $SUDO apt-get install -y mariadb-server
fi
$SUDO service mariadb start || true
until $SUDO mariadb-admin --silent ping; do sleep 1; done
$SUDO mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS integrator CHARACTER SET utf8;
CREATE USER IF NOT EXISTS 'integrator'@'localhost' IDENTIFIED BY 'integrator';
CREATE USER IF NOT EXISTS 'integrator'@'127.0.0.1' IDENTIFIED BY 'integrator';
GRANT ALL PRIVILEGES ON *.* TO 'integrator'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'integrator'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
# Printing (print job tests): CUPS with the PDF printer IntegratorPDF (cups-pdf), which writes each
# job as a PDF file to /var/spool/cups-pdf/<user>.
if [ ! -x /usr/lib/cups/backend/cups-pdf ] || ! command -v lp >/dev/null 2>&1; then
  $SUDO apt-get update
  $SUDO apt-get install -y --no-install-recommends cups cups-client cups-bsd printer-driver-cups-pdf
fi
$SUDO sed -i 's|^Out .*|Out /var/spool/cups-pdf/${USER}|' /etc/cups/cups-pdf.conf
$SUDO service cups start || true
until lpstat -r 2>/dev/null | grep -q 'is running'; do sleep 1; done
lpstat -p IntegratorPDF >/dev/null 2>&1 \
  || $SUDO lpadmin -p IntegratorPDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
# cups-pdf makes the user's output folder only at its first job; the tests list it before that
$SUDO mkdir -p "/var/spool/cups-pdf/$(id -un)"
$SUDO chown "$(id -un)" "/var/spool/cups-pdf/$(id -un)"
# SoftHSM2: the PKCS#11 token of the XML signature test (XMLSignatureJobTest makes it with softhsm2-util)
if ! command -v softhsm2-util >/dev/null 2>&1; then
  $SUDO apt-get install -y softhsm2 || { $SUDO apt-get update && $SUDO apt-get install -y softhsm2; }
fi
