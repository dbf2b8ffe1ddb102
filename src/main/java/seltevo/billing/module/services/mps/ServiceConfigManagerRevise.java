/*
 * Swing panel that reconciles a payment registry file against the server's payment records for one
 * payment system and period. The user picks a file, a system in the combo box and a date range;
 * processFile sends the whole file text with an "RevisePayments" request and fills four result
 * tables from the reply. Right-click menus on three of the tables send the selected rows back as
 * an XML payment list with an add, cancel or restore parameter, then rerun processFile so the
 * tables show the new state. setData loads the system list once, and currentMPS carries the system
 * chosen at the last processFile into the row actions.
 */
package seltevo.billing.module.services.mps;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ServiceConfigManagerRevise extends ServiceConfigTabbedPanel {

    private BGSelectFilePanel selectFilePanel = new BGSelectFilePanel(this, false);
    private BGButton process = new BGButton();

    private JTabbedPane tabbed = new JTabbedPane();
    private BGTable exTable = new BGTable();
    private BGTable dbTable = new BGTable();
    private BGTable canTable = new BGTable();
    private BGTable disTable = new BGTable();
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();

    private BGComboBox mpsTypeCombo = new BGComboBox();

    /**
     * System id taken from the combo item at the last processFile, and reused by process so that
     * row actions target the same system that produced the rows. It stays null until a file is
     * processed while an item is selected.
     */
    private String currentMPS = null;

    /**
     * initialize runs first so the listeners and layout exist before the headers are set. All four
     * tables use the same "revise_payments" header key, so they share one column set, which
     * process relies on when it reads columns by key from any table. Multiple interval selection
     * lets one action send several payments. Any exception is only printed, leaving the panel
     * partly built.
     */
    public ServiceConfigManagerRevise() {
        try {
            initialize();
            exTable.setHeader(rb_name, moduleDoc, "revise_payments");
            dbTable.setHeader(rb_name, moduleDoc, "revise_payments");
            canTable.setHeader(rb_name, moduleDoc, "revise_payments");
            disTable.setHeader(rb_name, moduleDoc, "revise_payments");
            exTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            dbTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            canTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            disTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initialize() {
        // One popup per row action; disTable gets no menu, so the fourth tab is view-only.
        final JPopupMenu exMenu = new JPopupMenu();
        final JPopupMenu dbMenu = new JPopupMenu();
        final JPopupMenu canMenu = new JPopupMenu();

        JMenuItem item = new JMenuItem("Добавить");
        exMenu.add(item);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                process(exTable, "add");
            }
        });

        item = new JMenuItem("Отменить");
        dbMenu.add(item);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                process(dbTable, "cancel");
            }
        });

        item = new JMenuItem("Восстановить");
        canMenu.add(item);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                process(canTable, "restore");
            }
        });

        // Right-click only shows the menu at the click point; the chosen action then works on the
        // table's current selection, not on the row under the cursor.
        exTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    exMenu.show(exTable, e.getX(), e.getY());
                }
            }
        });

        dbTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    dbMenu.show(dbTable, e.getX(), e.getY());
                }
            }
        });

        canTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    canMenu.show(canTable, e.getX(), e.getY());
                }
            }
        });

        tabbed.setBorder(new BGTitleBorder(" Результат "));

        // The period panel and file box share the top row, and the result tabs span both columns
        // below them and take all extra space.
        setLayout(new GridBagLayout());
        JPanel toppanel = new JPanel();
        toppanel.setLayout(new GridBagLayout());
        toppanel.setBorder(new BGTitleBorder(" Файл "));
        toppanel.add(selectFilePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        process.setText("Обработать");
        // actionMapper matches this command string, so the two must change together.
        process.setActionCommand("process");

        toppanel.add(mpsTypeCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        toppanel.add(process, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new GridBagLayout());
        rightPanel.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        rightPanel.add(toppanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        BGPanel tab1 = new BGPanel();
        tab1.setLayout(new GridBagLayout());
        JScrollPane tableScroll1 = new JScrollPane();
        tableScroll1.setViewportView(exTable);
        tab1.add(tableScroll1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        BGPanel tab2 = new BGPanel();
        tab2.setLayout(new GridBagLayout());
        JScrollPane tableScroll2 = new JScrollPane();
        tableScroll2.setViewportView(dbTable);
        tab2.add(tableScroll2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        BGPanel tab3 = new BGPanel();
        tab3.setLayout(new GridBagLayout());
        JScrollPane tableScroll3 = new JScrollPane();
        tableScroll3.setViewportView(canTable);
        tab3.add(tableScroll3, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        
        BGPanel tab4 = new BGPanel();
        tab4.setLayout(new GridBagLayout());
        JScrollPane tableScroll4 = new JScrollPane();
        tableScroll4.setViewportView(disTable);
        tab4.add(tableScroll4, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        
        tabbed.addTab("Недостающие платежи", tab1);
        tabbed.addTab("Лишние платежи", tab2);
        tabbed.addTab("Отмененные, но присутсвующие в реестре", tab3);
        tabbed.addTab("Отличающиеся платежи", tab4);
        
        rightPanel.add(tabbed, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(rightPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The button goes through actionMapper by its command rather than calling processFile
        // directly.
        ActionListener actionMapper = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionMapper(e);
            }
        };
        process.addActionListener(actionMapper);
    }

    /**
     * Only "process" is handled; any other command is ignored.
     */
    private void actionMapper(String action) {
        if (action.equals("process")) {
            processFile();
        }
    }

    private void actionMapper(ActionEvent e) {
        actionMapper(e.getActionCommand());
    }

    /**
     * Reads the selected file, asks the server to compare it with stored payments for the chosen
     * system and period, and loads the four result lists. It is also the refresh step after every
     * row action.
     */
    private void processFile() {
        File file = selectFilePanel.getSelectedFile();
        // With no file selected, an error dialog is shown and no request is sent.
        if (file == null) {
            JOptionPane.showMessageDialog(this, "Выберите файл!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String fileString = null;
        try {
            // The whole file is read into memory and decoded as windows-1251; if reading or
            // decoding fails, a dialog shows the message and nothing is sent.
            fileString = new String(Utils.readByBlock(new FileInputStream(file)), "windows-1251");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Ошибка загрузки файла в кодировке: windows-1251; " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        }

        Request req = new Request();
        req.setModule(module);
        req.setAction("RevisePayments");
        req.setModuleID(mid);

        // The combo is empty before setData or when the server lists no systems; then no "system"
        // attribute is sent and currentMPS keeps its previous value.
        ComboBoxItem item = (ComboBoxItem) mpsTypeCombo.getSelectedItem();
        if (item != null) {
            currentMPS = String.valueOf(item.getObject());
            req.setAttribute("system", currentMPS);
        }

        req.setAttribute("file", fileString);
        req.setAttribute("fileName", file.getName());
        req.setAttribute("from", periodPanel.getDateString1());
        req.setAttribute("until", periodPanel.getDateString2());

        // The tables are replaced only when checkStatus accepts the reply; otherwise they keep
        // their earlier contents.
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(getParentFrame(), doc)) {
            // Each table is filled from its own node of the reply: mis_table goes to dbTable and
            // sup_table to exTable.
            dbTable.updateData(XMLUtils.getNode(doc, "mis_table"));
            exTable.updateData(XMLUtils.getNode(doc, "sup_table"));
            canTable.updateData(XMLUtils.getNode(doc, "can_table"));
            disTable.updateData(XMLUtils.getNode(doc, "dis_table"));
        }
    }

    /**
     * Guards setData so the system list is requested and the default period is set only once for
     * this panel.
     */
    private boolean init = false;

    /**
     * On first call, loads the payment systems with "ListMPS" into the combo and sets both period
     * ends to yesterday. Later calls do nothing, so the user's choices of system and dates are not
     * reset.
     */
    public void setData() {
        if (!init) {
            Request request = new Request();
            request.setModule(module);
            request.setModuleID(mid);
            request.setAction("ListMPS");
            Document doc = getDocument(request);
            ClientUtils.buildComboBox(mpsTypeCombo, XMLUtils.getNode(doc, "services"), null);
            init = true;

            // Subtracting one day from the current date gives yesterday's date for both ends of
            // the period.
            Calendar yesterday = new GregorianCalendar();
            yesterday.add(Calendar.DATE, -1);
            periodPanel.setDateCalendar1(yesterday);
            periodPanel.setDateCalendar2(yesterday);
        }
    }

    /**
     * Sends the selected rows of a table back to the server with the given param ("add", "cancel"
     * or "restore"). The action is the same "RevisePayments" as for file processing, but this
     * request carries "payments" and "param" instead of the file and period.
     */
    private void process(BGTable table, String param) {
        int[] rows = table.getSelectedRows();
        // With no row selected, a message is shown and nothing is sent.
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "Выберите строку", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
        dFactory.setNamespaceAware(true);
        Document doc = null;
        try {
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // The document holds a single payments root with one payment child per selected row.
        Element payments = doc.createElement("payments");
        doc.appendChild(payments);

        // Rows are taken in selection order; for example, selected rows 2 and 5 give two payment
        // elements, each with the seven attributes read by column key from that row.
        for (int i = 0; i < rows.length; i++) {
            Element payment = doc.createElement("payment");
            payments.appendChild(payment);
            payment.setAttribute("trans_id", table.getRowID(rows[i], "trans"));
            payment.setAttribute("cid", table.getRowID(rows[i], "cid"));
            payment.setAttribute("summ", table.getRowID(rows[i], "summ"));
            payment.setAttribute("time", table.getRowID(rows[i], "date"));
            payment.setAttribute("pid", table.getRowID(rows[i], "pid"));
            payment.setAttribute("rawNumber", table.getRowID(rows[i], "rawNumber"));
            payment.setAttribute("type", table.getRowID(rows[i], "type"));
        }

        // The list is serialized in windows-1251, the same encoding used for the registry file.
        String result = XMLUtils.serializeXML(doc, "windows-1251").toString();

        Request req = new Request();
        req.setModule(module);
        req.setModuleID(mid);
        req.setAction("RevisePayments");
        req.setAttribute("payments", result);
        req.setAttribute("param", param);
        // currentMPS comes from the last processFile, so the action goes to the system whose
        // results are on screen, even if the combo has changed since.
        req.setAttribute("system", currentMPS);
        // After a successful action, the file that is selected now is processed again to refresh
        // every table; if the selection was cleared, this shows the "select a file" error instead.
        if (ClientUtils.checkStatus(getParentFrame(), getDocument(req))) {
            processFile();
        }
    }
}
