/*
 * Adds a services list to the response XML from the numbered module settings mps.1.title,
 * mps.2.title and so on, numbering the items from 1 and stopping at the first missing title; one
 * item can be marked as selected.
 */
package seltevo.billing.server.mps.action.base;

import org.w3c.dom.Element;

public abstract class ActionBase extends seltevo.billing.server.ActionBase {

    protected final void buildMPSList() {
        buildMPSList(0);
    }

    protected final void buildMPSList(int selected) {
        Element services = createElement(rootNode, "services");
        String title = moduleSetup.get("mps.1.title", null);
        for (int i = 2; title != null; i++) {
            addListItem(services, i - 1, title);
            title = moduleSetup.get("mps." + i + ".title", null);
        }
        // Zero, which the no-argument form passes, marks no item.
        if (selected > 0) {
            services.setAttribute("selected", String.valueOf(selected));
        }
    }
}
