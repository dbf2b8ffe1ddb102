-- Stand-in for the billing host: the host's tables that the module reads and writes (created when missing).
CREATE TABLE IF NOT EXISTS contract (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(150) NOT NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	gr BIGINT NOT NULL DEFAULT 0,
	balance_mode INT NOT NULL DEFAULT 0,
	balance_limit DECIMAL(12,2) NOT NULL DEFAULT 0,
	KEY title (title)
);
CREATE TABLE IF NOT EXISTS contract_payment (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	cid INT NOT NULL,
	dt DATE NOT NULL,
	summa DECIMAL(12,2) NOT NULL,
	pt INT NOT NULL,
	uid INT NOT NULL DEFAULT 0,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	KEY cid (cid)
);
CREATE TABLE IF NOT EXISTS contract_account (
	cid INT NOT NULL,
	sid INT NOT NULL,
	yy INT NOT NULL,
	mm INT NOT NULL,
	summa DECIMAL(12,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, sid, yy, mm)
);
CREATE TABLE IF NOT EXISTS service (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	mid INT NOT NULL,
	title VARCHAR(150) NOT NULL
);
CREATE TABLE IF NOT EXISTS contract_service (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	cid INT NOT NULL,
	sid INT NOT NULL
);
CREATE TABLE IF NOT EXISTS contract_parameter_pref (
	id INT NOT NULL PRIMARY KEY,
	type INT NOT NULL,
	title VARCHAR(150) NOT NULL
);
CREATE TABLE IF NOT EXISTS contract_parameter_string (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val VARCHAR(255) NOT NULL,
	PRIMARY KEY (cid, pid)
);
CREATE TABLE IF NOT EXISTS contract_parameter_address (
	cid INT NOT NULL,
	pid INT NOT NULL,
	address VARCHAR(255) NOT NULL,
	PRIMARY KEY (cid, pid)
);
CREATE TABLE IF NOT EXISTS contract_parameter_email (
	cid INT NOT NULL,
	pid INT NOT NULL,
	email VARCHAR(255) NOT NULL,
	PRIMARY KEY (cid, pid)
);
CREATE TABLE IF NOT EXISTS module_login (
	mid INT NOT NULL,
	cid INT NOT NULL,
	login VARCHAR(100) NOT NULL,
	PRIMARY KEY (mid, login)
);
CREATE TABLE IF NOT EXISTS module_voice (
	mid INT NOT NULL,
	cid INT NOT NULL,
	number VARCHAR(50) NOT NULL,
	PRIMARY KEY (mid, number)
);
CREATE TABLE IF NOT EXISTS module_phone (
	mid INT NOT NULL,
	cid INT NOT NULL,
	number VARCHAR(50) NOT NULL,
	PRIMARY KEY (mid, number)
);
