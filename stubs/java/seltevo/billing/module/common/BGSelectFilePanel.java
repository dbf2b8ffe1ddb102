// Stand-in for the billing host's admin client: a file name field with a button that opens a file chooser
// (a save dialog when save is true).
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BGSelectFilePanel extends JPanel {
	private final JTextField fileName = new JTextField(30);

	public BGSelectFilePanel(Component parent, boolean save) {
		super(new BorderLayout(5, 0));
		JButton choose = new JButton("...");
		choose.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(getSelectedFile());
			int result = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
			if (result == JFileChooser.APPROVE_OPTION) {
				fileName.setText(chooser.getSelectedFile().getPath());
			}
		});
		add(fileName, BorderLayout.CENTER);
		add(choose, BorderLayout.EAST);
	}

	/** null, если файл не выбран */
	public File getSelectedFile() {
		String name = fileName.getText().trim();
		return name.isEmpty() ? null : new File(name);
	}
}
