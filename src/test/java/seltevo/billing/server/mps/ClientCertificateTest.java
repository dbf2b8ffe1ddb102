/*
 * Checks that system 1, set to authenticate by client certificate over HTTPS without Basic login,
 * admits only the client whose public key matches mps.1.cert.pem. Three PKCS12 stores are made
 * with keytool: one for the server, the configured client and another client. The setting holds
 * base64 of the client's encoded public key, not a full certificate. check sends one check request
 * with a chosen store, or with none, and returns the status plus, on 200, the body.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A payment system that authenticates by its client certificate (mps.N.cert=1) over HTTPS.
 */
class ClientCertificateTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		// Removed first, because keytool would otherwise find alias mps already present in a store
		// left by an earlier run.
		for (String file : new String[] { "server.p12", "client.p12", "other.p12" }) {
			new File(file).delete();
		}
		keyStore("server.p12", "PKCS12", "CN=localhost");
		String pem = Base64.getEncoder().encodeToString(keyStore("client.p12", "PKCS12", "CN=ps").getCertificate("mps").getPublicKey().getEncoded());
		keyStore("other.p12", "PKCS12", "CN=other");
		start(ClientCertificateTest.class, "ssl.keystore=server.p12", "mps.1.protocol=osmp", "mps.1.mode=1", "mps.1.cert=1",
			"mps.1.protocol.ext=noBaseAuth", "mps.1.pid=1", "mps.1.search.mode=contract", "mps.1.cert.pem=" + pem);
		// The server uses the ssl.keystore, so calls must go over https.
		base = base.replace("http:", "https:");
		contract("1001", "");
	}

	/** HTTP status and answer of an osmp check sent with the client key store's certificate (none if null) */
	private static String check(String keyStore) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		// The key password is bgbilling, as keyStore creates the key with it. With a null store,
		// no key managers are passed, so no certificate is sent.
		keys.init(keyStore != null ? keyStore(keyStore, "PKCS12", null) : null, "bgbilling".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Accepts any server chain, since server.p12 holds a self-signed key made by keytool.
		ssl.init(keyStore != null ? keys.getKeyManagers() : null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection con = (HttpsURLConnection) new URL(base + "/mpsexecuter/1/1").openConnection();
		con.setSSLSocketFactory(ssl.getSocketFactory());
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write("command=check&txn_id=1&account=1001&sum=1".getBytes());
		}
		// A refused call yields just its code, such as "401".
		return con.getResponseCode() + (con.getResponseCode() == 200 ? new String(con.getInputStream().readAllBytes(), "UTF-8") : "");
	}

	@Test
	void onlyTheConfiguredCertificatePasses() throws Exception {
		// The configured certificate gets 200 and result 0, while another certificate and no
		// certificate both get 401.
		String answer = check("client.p12");
		assertTrue(answer.startsWith("200") && answer.contains("<result>0</result>"), answer);
		assertEquals("401", check("other.p12"));
		assertEquals("401", check(null));
	}
}
