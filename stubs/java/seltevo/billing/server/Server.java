// Stand-in for the billing host: its start. Reads one settings file (db.url, port, mid, web.cid and the
// configuration of the module mps for that mid), creates the missing tables (the host's host.sql, the module's
// schema.sql beside its Module) and serves with Jetty under /bgbilling: MPSExecuter at /mpsexecuter/*, the admin
// client's executer at /executer, the subscriber's web executer at /webexecuter.
package seltevo.billing.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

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

		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(setup.getInt("port", 8080));
		jetty.setHandler(context);
		jetty.start();
		log.info("BGBilling stand-in: http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/bgbilling/, mid=" + mid);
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
