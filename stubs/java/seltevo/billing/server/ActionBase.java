// Stand-in for the billing host: base of a module's action (action.Action<Name> of the admin client,
// action.web.Action<Name> of the subscriber's web page). The executer hands it the request, a connection and
// the module instance's settings, runs doAction() and answers what it wrote under rootNode.
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

public abstract class ActionBase {
	protected Setup setup;
	protected ModuleSetup moduleSetup;
	protected Connection con;
	protected String module;
	protected int mid;
	/** договор абонента веб-страницы, 0 - в клиенте администратора */
	protected int cid;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected Element rootNode;
	/** данные страницы, которые setData() кладёт в атрибуты запроса */
	protected final Map<String, Object> dataMap = new HashMap<String, Object>();

	void init(Setup setup, Connection con, String module, int mid, int cid,
			HttpServletRequest request, HttpServletResponse response, Element rootNode) {
		this.setup = setup;
		this.moduleSetup = setup.getModuleSetup(mid);
		this.con = con;
		this.module = module;
		this.mid = mid;
		this.cid = cid;
		this.request = request;
		this.response = response;
		this.rootNode = rootNode;
	}

	public abstract void doAction() throws SQLException, BGException;

	protected String getParameter(String name) {
		return request.getParameter(name);
	}

	protected int getIntParameter(String name, int def) {
		return Utils.parseInt(getParameter(name), def);
	}

	/** дата вида dd.MM.yyyy, null - если её нет */
	protected Date getDateParameter(String name) {
		return TimeUtils.parseDate(getParameter(name), "dd.MM.yyyy");
	}

	/** страница списка из pageIndex (с 1) и pageSize (0 - все записи) */
	protected Page getPage() {
		return new Page(getIntParameter("pageIndex", 1), getIntParameter("pageSize", 0));
	}

	protected void setPageAttribute(Element element, Page page) {
		element.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
		element.setAttribute("pageSize", String.valueOf(page.getPageSize()));
		element.setAttribute("pageCount", String.valueOf(page.getPageCount()));
		element.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
	}

	protected Element createElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	protected void addListItem(Element list, int id, String title) {
		Element item = createElement(list, "item");
		item.setAttribute("id", String.valueOf(id));
		item.setAttribute("title", title);
	}

	/** сообщение об ошибке на веб-странице */
	protected void setWebErrorMessage(String message) {
		createElement(rootNode, "error").setTextContent(message);
	}

	protected void setWebParamsError() {
		setWebErrorMessage("Неверные параметры запроса");
	}

	/**
	 * Данные страницы: в XML для XSLT и в атрибуты запроса.
	 */
	protected void setData() {
		setDataForXslt();
		setDataToRequest();
		for (Map.Entry<String, Object> e : dataMap.entrySet()) {
			request.setAttribute(e.getKey(), e.getValue());
		}
	}

	protected void setDataForXslt() {
	}

	protected void setDataToRequest() {
	}
}
