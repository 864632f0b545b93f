-- Run by MariaDB's root through the socket, from the project's root:
--   mariadb < src/main/resources/db/setup.sql
-- Creates the service's database (sso), the tests' database (sso_test), their tables and the
-- service's own DB user, as conf/config.json names them.
CREATE DATABASE IF NOT EXISTS sso;
CREATE DATABASE IF NOT EXISTS sso_test;
CREATE USER IF NOT EXISTS 'sso'@'%' IDENTIFIED BY 'sso';
GRANT ALL PRIVILEGES ON sso.* TO 'sso'@'%';
GRANT ALL PRIVILEGES ON sso_test.* TO 'sso'@'%';
USE sso;
SOURCE src/main/resources/db/schema.sql;
USE sso_test;
SOURCE src/main/resources/db/schema.sql;
