// Stand-in for the billing host: base of the host's servlets; runs a module's actions.
package seltevo.billing.server;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public abstract class CommonExecuter extends HttpServlet {
	protected Setup setup;

	public void init() {
		setup = Server.getSetupData();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Модуль сервера по имени: seltevo.billing.server.<module>.Module.
	 */
	static ModuleBase getModule(String module) throws ReflectiveOperationException {
		return (ModuleBase) Class.forName("seltevo.billing.server." + module + ".Module").getDeclaredConstructor().newInstance();
	}

	/**
	 * Новый документ с корнем data.
	 */
	static Element newData() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element data = doc.createElement("data");
		doc.appendChild(data);
		return data;
	}

	/**
	 * Выполняет действие action запроса (класс <пакет модуля>kind + "Action" + action) для модуля module и mid
	 * запроса, договора cid; действие пишет свои данные в rootNode.
	 */
	protected void runAction(String kind, int cid, Element rootNode, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String module = request.getParameter("module");
		int mid = Utils.parseInt(request.getParameter("mid"), setup.getInt("mid", 1));
		String className = getModule(module).getPackages()[0] + kind + "Action" + request.getParameter("action");
		ActionBase action = (ActionBase) Class.forName(className).getDeclaredConstructor().newInstance();
		try (Connection con = setup.getDBConnectionFromPool()) {
			action.init(setup, con, module, mid, cid, request, response, rootNode);
			action.doAction();
		}
	}
}
