/*
 * Serves the web page that lists a contract's payments through one payment service for a chosen
 * month and year. doAction reads the month, year, service and optional login parameters, picks the
 * manager for the service and loads its payments. It stores a new login if one was sent, then
 * fills the per-request fields. setDataForXslt and setDataToRequest only read those fields, so
 * doAction must fill them first.
 */
package seltevo.billing.server.mps.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.mps.action.base.ActionBase;
import seltevo.billing.server.mps.bean.Conf;
import seltevo.billing.server.mps.bean.MPSPayment;
import seltevo.billing.server.mps.bean.MPSPaymentManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionMPS extends ActionBase {

    private List<MPSPayment> paymentList = null;
    private Conf conf = null;
    private MPSPaymentManager man = null;
    private String login = null;
    private Calendar now = null;
    private int mm;
    private int yy;

    public void doAction() throws SQLException, BGException {
        // A positive contract id or module id is required; with neither, the parameter error is
        // flagged.
        if (cid <= 0 && mid <= 0) {
            setWebParamsError();
        }

        now = new GregorianCalendar();
        // The month parameter is one-based, so the zero-based Calendar month gets 1 added: in
        // March the default is 3.
        mm = getIntParameter("month", now.get(Calendar.MONTH) + 1);
        yy = getIntParameter("year", now.get(Calendar.YEAR));
        // The service number picks the manager and is passed to buildMPSList, which marks the
        // matching mps.N entry as selected.
        int service = getIntParameter("service", 1);
        String _login = getParameter("login");

        man = MPSPaymentManager.getInstance(service, setup, mid);
        paymentList = man.getPaymentList(con, mid, cid, yy, mm);

        if (man != null && _login != null) {
            // A failure to store the login is shown as a page message without stopping the page,
            // and the login is then read back, so the stored value is displayed.
            try {
                man.setUserLogin(setup, con, mid, cid, _login);
            } catch (BaseException e) {
                setWebErrorMessage(e.getMessage());
            }
        }
        login = man.getUserLoginFormatted(setup, con, mid, cid);
        buildMPSList(service);

        // Both data methods read conf for the mps_login flag.
        conf = (Conf) setup.getConfig(mid, Conf.class, null);
        setData();
    }

    protected void setDataForXslt() {
        Element payments = createElement(rootNode, "payments");
        // Each payment becomes one element, with both times formatted as yyyy.MM.dd HH:mm:ss and
        // the sum through formatCost.
        for (MPSPayment payment : paymentList) {
            Element paymentEl = createElement(payments, "payment");

            paymentEl.setAttribute("id", String.valueOf(payment.getId()));
            paymentEl.setAttribute("trans_id", String.valueOf(payment.getTransId()));
            paymentEl.setAttribute("local_time", TimeUtils.format(payment.getLocalTime(), "yyyy.MM.dd HH:mm:ss"));
            paymentEl.setAttribute("time", TimeUtils.format(payment.getTime(), "yyyy.MM.dd HH:mm:ss"));
            paymentEl.setAttribute("summ", Utils.formatCost(payment.getSumm()));
            paymentEl.setAttribute("status", String.valueOf(payment.getStatus()));
            paymentEl.setAttribute("comment", String.valueOf(payment.getComment()));
        }

        if (login != null) {
            Element loginEl = createElement(rootNode, "login");
            loginEl.setAttribute("login", login);
        }

        Element date = createElement(rootNode, "date");
        date.setAttribute("month", String.valueOf(mm));
        date.setAttribute("year", String.valueOf(yy));

        // The year choices are the current year and the four before it, five values.
        Calendar c = new GregorianCalendar();
        int year = c.get(Calendar.YEAR);
        for (int i = year - 4; i <= year; i++) {
            createElement(date, "year").setAttribute("value", String.valueOf(i));
        }

        rootNode.setAttribute("mps_login", conf.mpsLoginContains ? "1" : "0");
    }

    @Override
    protected void setDataToRequest() {
        if (login != null) {
            dataMap.put("login", login);
        }
        List<Integer> yearList = new ArrayList<Integer>();
        // This list holds six years: the current one and the five before it.
        for (int i = now.get(Calendar.YEAR) - 5; i <= now.get(Calendar.YEAR); i++) {
            yearList.add(i);
        }

        dataMap.put("yearList", yearList);
        dataMap.put("mm", String.valueOf(mm));
        dataMap.put("yy", String.valueOf(yy));
        dataMap.put("module", module);
        dataMap.put("mid", mid);
        dataMap.put("paymentList", paymentList);
        dataMap.put("curr_year", now.get(Calendar.YEAR));
        // curr_month is the zero-based Calendar month, while mm is one-based.
        dataMap.put("curr_month", now.get(Calendar.MONTH));
        dataMap.put("mps_login", conf.mpsLoginContains ? "1" : "0");
    }
}
