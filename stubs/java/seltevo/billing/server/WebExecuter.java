// Stand-in for the billing host: the subscriber's web page (/bgbilling/webexecuter) of the one contract that the
// setting web.cid names, a plain stand-in for the subscriber's sign-in. The page's menu holds the module's WebMenu
// items; a request with module, mid and action runs action.web.Action<Name> of the module and renders its XML
// through the module's XSLT (Module.getWebXSLT()), with the parameters module and mid.
package seltevo.billing.server;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import seltevo.billing.common.BaseException;

public class WebExecuter extends CommonExecuter {
	private static final Logger log = Logger.getLogger(WebExecuter.class);

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		int mid = setup.getInt("mid", 1);
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>BGBilling</title></head><body>\n<ul>");
		try {
			ModuleBase module = getModule(Server.MODULE);
			WebMenuBase menu = (WebMenuBase) Class.forName(module.getPackages()[0] + "WebMenu").getDeclaredConstructor().newInstance();
			for (String[] item : menu.getItems(setup.getModuleSetup(mid))) {
				page.append("<li><a href=\"webexecuter?action=").append(item[0]).append("&amp;module=").append(item[2])
					.append("&amp;mid=").append(mid).append("\">").append(item[1]).append("</a></li>");
			}
			page.append("</ul>\n");

			if (request.getParameter("action") != null) {
				Element data = newData();
				try {
					runAction("action.web.", setup.getInt("web.cid", 0), data, request, response);
				} catch (BaseException e) {
					data = newData();
					data.appendChild(data.getOwnerDocument().createElement("error")).setTextContent(e.getMessage());
				}
				Transformer t = TransformerFactory.newInstance().newTransformer(
					new StreamSource(module.getClass().getResource(module.getWebXSLT()).toString()));
				t.setParameter("module", Server.MODULE);
				t.setParameter("mid", String.valueOf(mid));
				StringWriter html = new StringWriter();
				t.transform(new DOMSource(data.getOwnerDocument()), new StreamResult(html));
				page.append(html);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			return;
		}
		page.append("\n</body></html>\n");
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(page.toString());
	}
}
