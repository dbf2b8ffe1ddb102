-- Таблицы модуля MPS экземпляра ${mid}: номера MPS договоров и счётчик кодов платежей.
-- Помесячные таблицы платежей mps_payment_${mid}_YYYYMM модуль создаёт сам.
CREATE TABLE IF NOT EXISTS mps_login_${mid} (
	id INT NOT NULL PRIMARY KEY,
	cid INT NOT NULL,
	KEY cid (cid)
);
CREATE TABLE IF NOT EXISTS mps_payment_seq_${mid} (
	id INT NOT NULL
);
