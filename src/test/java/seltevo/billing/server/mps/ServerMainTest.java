/*
 * Runs the server through its main, with a generated settings file on a free port, and asks the
 * admin executer to list the configured systems, expecting both with their titles in id order.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import seltevo.billing.server.Server;

/**
 * The server main started with a settings file serves the admin executer: ListMPS lists the systems.
 */
class ServerMainTest extends MPSTestBase {
	@Test
	void mainServesListMPS() throws Exception {
		int port;
		// Binding port 0 picks a free port, and the socket is closed so that the server can take
		// the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String file = settings("ServerMainTest", "port=" + port, "mps.1.protocol=osmp", "mps.1.title=OSMP", "mps.1.mode=1",
			"mps.2.protocol=cyberplat", "mps.2.title=Киберплат");
		onScratchDB(() -> {
			Server.main(new String[] { file });
			return null;
		});
		// Later admin calls go to this base URL.
		base = "http://localhost:" + port + "/bgbilling";

		String answer = admin("ListMPS");
		assertTrue(answer.contains("<data status=\"ok\"><services><item id=\"1\" title=\"OSMP\"/><item id=\"2\" title=\"Киберплат\"/></services></data>"), answer);
	}
}
