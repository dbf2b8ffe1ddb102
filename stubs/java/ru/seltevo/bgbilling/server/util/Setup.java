// Stand-in for the billing host: the server's settings, read from one settings file, and what the host hands
// to its modules: database connections, the configuration of the module instance (mid) and its config objects.
package ru.seltevo.bgbilling.server.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.ParameterMap;

import seltevo.billing.server.util.Config;

public class Setup extends ParameterMap {
	/** JDBC URL of the database: system property or environment variable, else db.url of the settings file */
	public static final String DB_URL_PROPERTY = "bgbilling.db.url";
	public static final String DB_URL_ENV = "BGBILLING_DB_URL";

	private static volatile Setup setup;

	private final Map<String, Config> configs = new ConcurrentHashMap<String, Config>();

	public Setup(String fileName) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		for (String key : properties.stringPropertyNames()) {
			put(key, properties.getProperty(key).trim());
		}
		put("db.url", getDBUrl(get("db.url")));
		setup = this;
	}

	public static String getDBUrl(String def) {
		String url = System.getProperty(DB_URL_PROPERTY, System.getenv(DB_URL_ENV));
		return url != null ? url : def != null ? def : "jdbc:mariadb://localhost:3306/bgbilling?user=root";
	}

	public static Setup getSetup() {
		return setup;
	}

	public Connection getDBConnectionFromPool() throws SQLException {
		return DriverManager.getConnection(get("db.url"));
	}

	/**
	 * Настройки экземпляра модуля: все параметры файла для mid из настройки mid, иначе пусто.
	 */
	public ModuleSetup getModuleSetup(int mid) {
		return new ModuleSetup(mid == getInt("mid", 1) ? this : Collections.<String, String>emptyMap());
	}

	/**
	 * Конфигурация модуля класса configClass (конструктор (int, ModuleSetup, Setup)), одна на mid;
	 * def, если её не создать.
	 */
	public Config getConfig(int mid, Class<? extends Config> configClass, Config def) {
		try {
			return configs.computeIfAbsent(mid + ":" + configClass.getName(), key -> {
				try {
					return configClass.getConstructor(int.class, ModuleSetup.class, Setup.class)
						.newInstance(mid, getModuleSetup(mid), this);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return def;
		}
	}

	/**
	 * Создаёт периодическую (помесячную) таблицу запросом query, если её нет.
	 */
	public void checkAndCreatePeriodicTableName(Connection con, String tableName, String query) throws SQLException {
		if (!ServerUtils.tableExists(con, tableName)) {
			con.createStatement().executeUpdate(query);
		}
	}
}
