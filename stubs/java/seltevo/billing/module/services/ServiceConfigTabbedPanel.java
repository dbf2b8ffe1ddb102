// Stand-in for the billing host's admin client: base of a module's tab (seltevo.billing.module.services.<module>).
// The module is the last part of the tab's package; its client descriptor is module.xml beside the tab's class;
// requests go over HTTP to the server's executer that setServer names.
package seltevo.billing.module.services;

import java.awt.Frame;
import java.awt.Window;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

public abstract class ServiceConfigTabbedPanel extends BGPanel {
	private static String executerUrl;
	private static int serverMid;

	protected final String module;
	protected final int mid;
	/** имя пакета заголовков модуля */
	protected final String rb_name;
	/** описание клиента модуля */
	protected final Document moduleDoc;

	/**
	 * Адрес исполнителя сервера (.../bgbilling/executer) и mid модуля для открываемых вкладок.
	 */
	public static void setServer(String url, int mid) {
		executerUrl = url;
		serverMid = mid;
	}

	protected ServiceConfigTabbedPanel() {
		String pack = getClass().getPackage().getName();
		module = pack.substring(pack.lastIndexOf('.') + 1);
		mid = serverMid;
		rb_name = pack + ".setup";
		try (InputStream in = getClass().getResourceAsStream("module.xml")) {
			moduleDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IllegalStateException("module.xml of " + module, e);
		}
	}

	/** хост вызывает при открытии вкладки */
	public abstract void setData();

	/**
	 * Ответ сервера на запрос, null - если сервер не ответил.
	 */
	protected Document getDocument(Request request) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : request.getParameters().entrySet()) {
				if (e.getValue() != null) {
					body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
				}
			}
			HttpURLConnection con = (HttpURLConnection) new URL(executerUrl).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream()) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** окно вкладки, null - если она не в окне */
	protected Frame getParentFrame() {
		Window window = SwingUtilities.getWindowAncestor(this);
		return window instanceof Frame ? (Frame) window : null;
	}
}
