/*
 * Shows a modal dialog with two date pickers and an OK button, and its constructor does not return
 * until the dialog is disposed. Pressing the button formats each picked date as yyyy-MM-dd into
 * the fields and disposes the dialog. Closing the window any other way leaves both fields null.
 * Callers read the getters after construction.
 */
package com.miredor.ipfilter;

import com.toedter.calendar.JDateChooser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Permet de saisir une date de ... jusqu'à ...
 * On retourne les dates au format yyyy-MM-dd.
 */
public final class DateRangeDialog implements ActionListener {

	JDialog dialog;
	JDateChooser startChooser;
	JDateChooser endChooser;
	/**
	 * Written only by actionPerformed, so these are non-null only after the button was pressed
	 * with a date picked.
	 */
	String startDate;
	String endDate;

	public DateRangeDialog(JFrame trsUI, ResourceBundle bundle) {

		// The true flag makes the dialog modal, which is why setVisible at the end of the
		// constructor blocks.
		dialog = new JDialog(trsUI, bundle.getString("UI054"), true);
		dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

		JLabel startLabel;
		JLabel endLabel;

		JButton okButton;

		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		startLabel = new JLabel(bundle.getString("UI052"));
		endLabel = new JLabel(bundle.getString("UI053"));
		startChooser = new JDateChooser();
		endChooser = new JDateChooser();

		// Labels go in column 0 and pickers in column 1, one row per date.
		c.gridx = 0;
		c.gridy = 0;
		c.insets.set(5, 5, 5, 5);
		panel.add(startLabel, c);
		c.insets.set(5, 5, 5, 5);
		c.gridx = 1;
		c.gridy = 0;
		c.insets.set(5, 5, 5, 5);
		panel.add(startChooser, c);

		c.insets.set(5, 5, 5, 5);
		c.gridx = 0;
		c.gridy = 1;
		c.insets.set(5, 5, 5, 5);
		panel.add(endLabel, c);
		c.insets.set(5, 5, 5, 5);
		c.gridx = 1;
		c.gridy = 1;
		c.insets.set(5, 5, 5, 5);
		panel.add(endChooser, c);

		okButton = new JButton(bundle.getString("UI075"));
		// actionPerformed reacts only to this exact command string.
		okButton.setActionCommand("DateChoosed");
		okButton.addActionListener(this);
		c.gridx = 0;
		c.gridy = 2;
		// Makes the button span both columns under the pickers.
		c.gridwidth = 2;
		panel.add(okButton, c);

		panel.setPreferredSize(new Dimension(200, 150));
		dialog.getContentPane().add(panel);
		dialog.setSize(new Dimension(250, 200));

		// Modal: blocks until the dialog is disposed
		dialog.setVisible(true);

	}

	
	/**
	 * Stays null if the dialog was closed without pressing the button or without choosing this
	 * date; otherwise a yyyy-MM-dd string.
	 */
	public final String getStartDate(){
		return this.startDate;
	}


	/**
	 * Follows the same null rule as getStartDate, for the end picker.
	 */
	public final String getEndDate() {
		return endDate;
	}


	public final void actionPerformed(ActionEvent e) {
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("yyyy-MM-dd");

			if (e.getActionCommand().equals("DateChoosed")){
				// Each picker is checked on its own, so picking only a start date gives a start
				// string and a null end.
				startDate = startChooser.getDate() == null ? null : sdf.format(startChooser.getDate());
				endDate = endChooser.getDate() == null ? null : sdf.format(endChooser.getDate());
				// Disposing ends the modal wait, letting the constructor return.
				dialog.dispose();
			}
	}

}
