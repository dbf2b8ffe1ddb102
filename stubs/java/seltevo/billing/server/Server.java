// Stand-in for the billing host: its start. Reads one settings file (db.url, port, mid, web.cid, ssl.keystore and the
// configuration of the module mps for that mid), creates the missing tables (the host's host.sql, the module's
// schema.sql beside its Module) and serves with Jetty under /bgbilling: MPSExecuter at /mpsexecuter/*, the admin
// client's executer at /executer, the subscriber's web executer at /webexecuter.
package seltevo.billing.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.server.mps.MPSExecuter;

public class Server {
	private static final Logger log = Logger.getLogger(Server.class);

	/** модуль, который обслуживает заглушка */
	static final String MODULE = "mps";

	private static volatile Setup setupData;

	public static Setup getSetupData() {
		return setupData;
	}

	public static void main(String[] args) throws Exception {
		start(new Setup(args.length > 0 ? args[0] : "mps.properties"));
	}

	public static org.eclipse.jetty.server.Server start(Setup setup) throws Exception {
		setupData = setup;
		int mid = setup.getInt("mid", 1);
		try (Connection con = setup.getDBConnectionFromPool()) {
			createTables(con, Server.class.getResource("/host.sql"), mid);
			createTables(con, CommonExecuter.getModule(MODULE).getClass().getResource("schema.sql"), mid);
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/bgbilling");
		context.setMaxFormContentSize(64 << 20);
		addServlet(context, new MPSExecuter(), "/mpsexecuter/*");
		addServlet(context, new Executer(), "/executer");
		addServlet(context, new WebExecuter(), "/webexecuter");

		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server();
		ServerConnector connector;
		String keystore = setup.get("ssl.keystore", null);
		if (keystore != null) {
			// HTTPS that asks for a client certificate and takes any: the module compares its key with mps.N.cert.* itself
			SslContextFactory.Server ssl = new SslContextFactory.Server() {
				protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) {
					return TRUST_ALL_CERTS;
				}
			};
			ssl.setKeyStorePath(keystore);
			ssl.setKeyStorePassword(setup.get("ssl.password", "bgbilling"));
			ssl.setWantClientAuth(true);
			HttpConfiguration https = new HttpConfiguration();
			https.addCustomizer(new SecureRequestCustomizer());
			connector = new ServerConnector(jetty, ssl, new HttpConnectionFactory(https));
		} else {
			connector = new ServerConnector(jetty);
		}
		connector.setPort(setup.getInt("port", 8080));
		jetty.addConnector(connector);
		jetty.setHandler(context);
		jetty.start();
		log.info("BGBilling stand-in: " + (keystore != null ? "https" : "http") + "://localhost:" + connector.getLocalPort() + "/bgbilling/, mid=" + mid);
		return jetty;
	}

	private static void addServlet(ServletContextHandler context, HttpServlet servlet, String path) {
		ServletHolder holder = new ServletHolder(servlet);
		holder.setInitOrder(0);
		context.addServlet(holder, path);
	}

	/**
	 * Выполняет скрипт SQL (запросы кончаются ';' в конце строки), подставляя ${mid}.
	 */
	private static void createTables(Connection con, URL script, int mid) throws IOException, SQLException {
		String text;
		try (InputStream in = script.openStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${mid}", String.valueOf(mid));
		}
		for (String query : text.split(";\\s*\\n")) {
			if (!query.isBlank()) {
				con.createStatement().executeUpdate(query);
			}
		}
	}
}
