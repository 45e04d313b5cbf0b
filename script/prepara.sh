#!/bin/bash
# Prepara questa macchina per il programma e per i test: installa dai pacchetti Debian quello che
# manca (MariaDB, Xvfb, Ghostscript, xdg-utils), avvia MariaDB, crea database, utente e schema
# come dice impostazioni.ini. Gira da root (apt-get, e l'accesso di root a MariaDB).
set -e
cd "$(dirname "$0")/.."
val() { sed -n "s/^$1=//p" impostazioni.ini | head -1; }

mancanti=""
[ -x /usr/sbin/mariadbd ] || mancanti="$mancanti mariadb-server"
command -v xvfb-run >/dev/null || mancanti="$mancanti xvfb xauth"
command -v gs >/dev/null || mancanti="$mancanti ghostscript"
command -v xdg-open >/dev/null || mancanti="$mancanti xdg-utils"
if [ -n "$mancanti" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $mancanti
fi

mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "create database if not exists $(val database);
    create user if not exists '$(val user)'@'localhost' identified by '$(val password)';
    grant all on $(val database).* to '$(val user)'@'localhost';"
mariadb "$(val database)" < src/main/resources/schema.sql
