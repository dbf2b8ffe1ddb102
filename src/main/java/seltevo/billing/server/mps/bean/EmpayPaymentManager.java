/*
 * Renders an MPSResponse as an XML response element, overriding only the answer format of the
 * shared request handling; it uses the inherited documentBuilder and the encoding reported by
 * getEncoding.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

final class EmpayPaymentManager extends OSMPAbstractPaymentManager
{
    @Override
    protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response)
    {
        Document doc = documentBuilder.newDocument();
        Element rootNode = doc.createElement("response");
        doc.appendChild(rootNode);

        Element el = doc.createElement("result");
        rootNode.appendChild(el);
        el.setTextContent(String.valueOf(response.result));

        // empay_txn_id is written only when a transaction id is present, so answers without one
        // omit the element.
        if (response.transId !=null)
        {
            el = doc.createElement("empay_txn_id");
            rootNode.appendChild(el);
            el.setTextContent(String.valueOf(response.transId));
        }

        // добавление платежа
        if (response.action == ACTION_PAY)
        {
            el = doc.createElement("prv_txn");
            rootNode.appendChild(el);
            el.setTextContent(String.valueOf(response.id));

            el = doc.createElement("sum");
            rootNode.appendChild(el);
            el.setTextContent(Utils.formatCost(response.summ));

            el = doc.createElement("local_date");
            rootNode.appendChild(el);
            el.setTextContent(TimeUtils.format(response.localTime, TIMEPATTERN));
        }

        if (response.message != null)
        {
            el = doc.createElement("comment");
            rootNode.appendChild(el);
            el.setTextContent(response.message);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(150);
        // Serialised with getEncoding(), so the XML bytes use the charset this manager declares.
        XMLUtils.serialize(doc, out, getEncoding());

        return out.toByteArray();
    }
}
