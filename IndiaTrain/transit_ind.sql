-- The database TrainDbImporter connects to, with the code's default login, and the tables it fills
CREATE DATABASE IF NOT EXISTS transit_ind CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'transit_train2'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'transit_train2'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON transit_ind.* TO 'transit_train2'@'localhost';
GRANT ALL ON transit_ind.* TO 'transit_train2'@'127.0.0.1';
USE transit_ind;
CREATE TABLE IF NOT EXISTS traininfo (trainno VARCHAR(16), date VARCHAR(16), type VARCHAR(16), dir VARCHAR(8), line VARCHAR(8),
  carclass VARCHAR(64), start VARCHAR(16), end VARCHAR(16), note VARCHAR(255), noteend VARCHAR(255));
CREATE TABLE IF NOT EXISTS timeinfo (trainno VARCHAR(16), date VARCHAR(16), station VARCHAR(16), seq VARCHAR(8),
  deptime VARCHAR(16), arrtime VARCHAR(16));
