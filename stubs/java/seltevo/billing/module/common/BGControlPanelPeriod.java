// Stand-in for the billing host's admin client: a period, two dates dd.MM.yyyy.
package seltevo.billing.module.common;

import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import seltevo.billing.common.TimeUtils;

public class BGControlPanelPeriod extends JPanel {
	private final JTextField date1 = new JTextField(8);
	private final JTextField date2 = new JTextField(8);

	public BGControlPanelPeriod() {
		setBorder(new BGTitleBorder(" Период "));
		add(new JLabel("с"));
		add(date1);
		add(new JLabel("по"));
		add(date2);
	}

	public void setDateCalendar1(Calendar date) {
		date1.setText(TimeUtils.format(date.getTime(), "dd.MM.yyyy"));
	}

	public void setDateCalendar2(Calendar date) {
		date2.setText(TimeUtils.format(date.getTime(), "dd.MM.yyyy"));
	}

	public String getDateString1() {
		return date1.getText().trim();
	}

	public String getDateString2() {
		return date2.getText().trim();
	}
}
