// Stand-in for the billing host's admin client: its start. Opens the module's reconciliation tab
// ServiceConfigManagerRevise in a window. Arguments: the server's executer URL and the mid.
package seltevo.billing.client;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;
import seltevo.billing.module.services.mps.ServiceConfigManagerRevise;

public class Client {
	public static void main(String[] args) {
		String url = args.length > 0 ? args[0] : "http://localhost:8080/bgbilling/executer";
		int mid = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		SwingUtilities.invokeLater(() -> {
			ServiceConfigTabbedPanel.setServer(url, mid);
			ServiceConfigManagerRevise tab = new ServiceConfigManagerRevise();
			JFrame frame = new JFrame("BGBilling - MPS (" + url + ", mid=" + mid + ")");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(tab);
			tab.setData();
			frame.setSize(1000, 600);
			frame.setVisible(true);
		});
	}
}
