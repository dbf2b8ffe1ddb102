// Stand-in for the billing host: the executer of the admin client (/bgbilling/executer). A request names
// module, mid and action, its other parameters are the action's attributes; the answer is the action's XML
// <data status="ok">...</data>, or <data status="error">message</data> when the action fails.
package seltevo.billing.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

import seltevo.billing.common.BaseException;

public class Executer extends CommonExecuter {
	private static final Logger log = Logger.getLogger(Executer.class);

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		Element data;
		try {
			data = newData();
			runAction("action.", 0, data, request, response);
			if ("binary".equals(request.getAttribute("contentType"))) {
				return;
			}
			data.setAttribute("status", "ok");
		} catch (Exception e) {
			log.error("Action " + request.getParameter("action") + ": " + e, e instanceof BaseException ? null : e);
			try {
				data = newData();
			} catch (ParserConfigurationException ex) {
				throw new IOException(ex);
			}
			data.setAttribute("status", "error");
			data.setTextContent(e instanceof BaseException ? e.getMessage() : e.toString());
		}
		response.setContentType("text/xml; charset=UTF-8");
		XMLUtils.serialize(data.getOwnerDocument(), response.getOutputStream(), "UTF-8");
	}
}
