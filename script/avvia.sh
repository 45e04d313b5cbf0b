#!/bin/bash
# Avvia il programma: prepara la macchina, compila, avvia il server di download sostitutivo
# (stubs/stub/ServerDownload.java) e poi la finestra principale.
set -e
cd "$(dirname "$0")/.."
bash script/prepara.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" stub.ServerDownload &
trap "kill $!" EXIT
java -cp "$cp" gestioneFatture.main
