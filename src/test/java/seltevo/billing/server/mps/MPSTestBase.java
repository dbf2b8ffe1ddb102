package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;

import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.server.Server;

/**
 * A scratch database per test class, the host stand-in started on it with the given module settings,
 * and calls to it over HTTP.
 */
public abstract class MPSTestBase {
	protected static String base;
	protected static Connection db;
	private static String url;
	private static org.eclipse.jetty.server.Server jetty;

	/** JDBC URL of the database db on the server that Setup's setting names */
	private static String dbUrl(String db) {
		String url = Setup.getDBUrl(null);
		int start = url.indexOf('/', url.indexOf("//") + 2);
		int end = url.indexOf('?', start);
		return url.substring(0, start + 1) + db + (end < 0 ? "" : url.substring(end));
	}

	/** writes the settings file name.properties (key=value each) for a new scratch database */
	protected static String settings(String name, String... settings) throws Exception {
		// One database per test class, named from the lowercased class name. It is recreated empty
		// at each start, so tests within a class share its rows.
		String dbName = "mps_test_" + name.toLowerCase();
		try (Connection con = DriverManager.getConnection(dbUrl("")); Statement st = con.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS " + dbName);
			st.executeUpdate("CREATE DATABASE " + dbName);
		}
		url = dbUrl(dbName);
		Properties p = new Properties();
		// Port 0 takes any free port, read back in start. mid 1 is what admin() and monthTable()
		// assume.
		p.setProperty("port", "0");
		p.setProperty("mid", "1");
		for (String s : settings) {
			// Split at the first '=', so values may contain '=' (regexps, base64 padding). A
			// setting without '=' throws.
			p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		}
		String file = name + ".properties";
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			// Written as UTF-8 characters, so Cyrillic titles keep their letters.
			p.store(w, null);
		}
		// This connection stays open for the whole class and is closed in stop().
		db = DriverManager.getConnection(url);
		return file;
	}

	/** call run with Setup's database setting pointing at the scratch database */
	protected static <T> T onScratchDB(Callable<T> run) throws Exception {
		// Only Setup calls made inside run see the scratch database. The property is cleared even
		// when run throws.
		System.setProperty(Setup.DB_URL_PROPERTY, url);
		try {
			return run.call();
		} finally {
			System.clearProperty(Setup.DB_URL_PROPERTY);
		}
	}

	/** the server started on a scratch database with these settings */
	protected static void start(Class<?> test, String... settings) throws Exception {
		String file = settings(test.getSimpleName(), settings);
		jetty = onScratchDB(() -> Server.start(new Setup(file)));
		// Connector 0 is the only one whose port is read. The web application answers under
		// /bgbilling.
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/bgbilling";
	}

	@AfterAll
	static void stop() throws Exception {
		// Both are checked for null, so stop() also runs after a failed start.
		if (jetty != null) {
			jetty.stop();
			jetty = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
	}

	protected static final class Answer {
		public final int status;
		public final byte[] body;

		Answer(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		public String text(String charset) {
			return new String(body, Charset.forName(charset));
		}

		public String text() {
			return text("UTF-8");
		}
	}

	/** POST of the form params (name, value, ...) in charset to base + path, with Basic login:password if auth is set */
	protected static Answer postIn(String charset, String path, String auth, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// params come as name, value pairs, and an odd count throws. Only values are
			// URL-encoded, in charset.
			form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], charset));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		if (auth != null) {
			// Basic credentials are the base64 of "login:password" in UTF-8.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		// Any HTTP status is returned as an Answer, not thrown.
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		return new Answer(response.statusCode(), response.body());
	}

	protected static Answer post(String path, String auth, String... params) throws Exception {
		return postIn("UTF-8", path, auth, params);
	}

	/** the value of the XPath expression in the XML text */
	protected static String xpath(String xml, String expression) throws Exception {
		// Returns the expression's string value: counts come back as text like "3", and a missing
		// node gives "".
		return XPathFactory.newInstance().newXPath().evaluate(expression, DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	/** the admin executer's answer to the action with its attributes */
	protected static String admin(String action, String... attributes) throws Exception {
		// The admin executer takes no Basic login here and is always addressed as module mps, mid
		// 1.
		return post("/executer", null, join(new String[] { "module", "mps", "mid", "1", "action", action }, attributes)).text();
	}

	/** the parameters first, then more */
	protected static String[] join(String[] first, String... more) {
		String[] result = Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, result, first.length, more.length);
		return result;
	}

	/** a new contract; its id */
	protected static int contract(String title, String comment) throws Exception {
		try (PreparedStatement ps = db.prepareStatement("INSERT INTO contract (title, comment) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, title);
			ps.setString(2, comment);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		}
	}

	protected static void sql(String query) throws Exception {
		db.createStatement().executeUpdate(query);
	}

	/** the first column of the first row */
	protected static String value(String query) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(query);
		// null both when no row matches and when the value is SQL NULL.
		return rs.next() ? rs.getString(1) : null;
	}

	protected static int count(String query) throws Exception {
		// query is the part after FROM, e.g. "t WHERE status=2".
		return Integer.parseInt(value("SELECT COUNT(*) FROM " + query));
	}

	/** the contract's payments less its accounts */
	protected static BigDecimal balance(int cid) throws Exception {
		// COALESCE makes a contract with no rows 0 rather than null. The database's scale is kept
		// (30.00), and BigDecimal.equals is scale-sensitive, so tests compare against "30.00", not
		// "30".
		return new BigDecimal(value("SELECT (SELECT COALESCE(SUM(summa), 0) FROM contract_payment WHERE cid=" + cid
			+ ") - (SELECT COALESCE(SUM(summa), 0) FROM contract_account WHERE cid=" + cid + ")"));
	}

	/** this month's payment table of the module */
	protected static String monthTable() {
		// Today's month, so a payment made just before midnight on a month's last day lands in a
		// different table.
		return "mps_payment_1_" + new SimpleDateFormat("yyyyMM").format(new Date());
	}

	protected static String now(String pattern) {
		return ago(pattern, 0);
	}

	/** the time millis ago in pattern */
	protected static String ago(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - millis));
	}

	/** the module's key in .keystore of the working directory (made with keytool once); its public key */
	protected static PublicKey moduleKey() throws Exception {
		// Made once and reused by later runs.
		if (!new File(".keystore").exists()) {
			keyStore(".keystore", "JKS", "CN=mps");
		}
		return keyStore(".keystore", "JKS", null).getCertificate("mps").getPublicKey();
	}

	/** the key store file (password bgbilling), made first with keytool (an RSA key "mps" for dname) if dname is set */
	protected static KeyStore keyStore(String file, String type, String dname) throws Exception {
		if (dname != null) {
			// RSA 2048 under alias mps, with store and key password both bgbilling. This fails if
			// the alias already exists in the file.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file,
				"-storetype", type, "-storepass", "bgbilling", "-keypass", "bgbilling", "-alias", "mps", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", dname).inheritIO().start();
			// A nonzero keytool exit fails the test before the store is read.
			assertEquals(0, keytool.waitFor());
		}
		KeyStore store = KeyStore.getInstance(type);
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, "bgbilling".toCharArray());
		}
		return store;
	}

	/** a payment system's key pair */
	protected static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** MD5withRSA signature of data in charset, hex */
	protected static String sign(PrivateKey key, String data, String charset) throws Exception {
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initSign(key);
		signature.update(data.getBytes(charset));
		// Hex in lower case.
		return HexFormat.of().formatHex(signature.sign());
	}

	protected static boolean verify(PublicKey key, String data, String charset, String hex) throws Exception {
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initVerify(key);
		signature.update(data.getBytes(charset));
		return signature.verify(HexFormat.of().parseHex(hex));
	}
}
