#!/bin/sh
# Installs PostgreSQL from Debian's packages where it is missing, starts it on localhost, and
# (re)creates the default database of the settings (ischool.test, user postgres, password
# postgres) with the schema of src/main/resources/schema.sql. Run as root.
set -e
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start
su postgres -c "psql -q -c \"alter user postgres password 'postgres'\""
su postgres -c "dropdb --if-exists ischool.test && createdb ischool.test"
su postgres -c "psql -q -v ON_ERROR_STOP=1 -d ischool.test" < src/main/resources/schema.sql
echo "PostgreSQL is up: jdbc:postgresql://localhost:5432/ischool.test"
