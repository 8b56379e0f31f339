package com.miredor.ipfilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 
 * SettingsDialog is the dialog where the user configures application settings
 */
public final class SettingsDialog implements ActionListener
{
	
	JDialog dialog;
	JTextField internalField, dmzField;
	JTextField topField;
	Hashtable settings;
	ResourceBundle bundle;
	
	/**
	 * The license check runs first and ends the process on failure, before any UI is built. The
	 * dialog is modal, so this constructor only returns after it is closed. By then settings holds
	 * any submitted values.
	 */
	public SettingsDialog(JFrame root, Hashtable settings)
	{
		
		LicenseChecker.verifyCertificates();
		
		//stores a reference to the application parameters and state
		this.settings = settings;
		
		//gets the language bundle according to the user's platform
		bundle = ResourceBundle.getBundle("com.miredor.ipfilter.resource.languageBundle",
                                          Locale.getDefault());
        
		//creates a new dialog
		dialog = new JDialog(root, bundle.getString("UI071"), true);
		
		//creates a new panel
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setPreferredSize(new Dimension(310, 180));
		
		JLabel headerLabel = new JLabel(bundle.getString("UI045"));
		headerLabel.setPreferredSize(new Dimension(300, 35));
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		JLabel topLabel = new JLabel(bundle.getString("UI072"));
		topLabel.setPreferredSize(new Dimension(150, 20));
		topLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		topField = new JTextField(10);
		topField.setPreferredSize(new Dimension(120, 20));
		// Unlike dmz and internal, top gets no default here. Its text is later parsed as an
		// integer by the analysis editor.
		topField.setText((String)settings.get("top"));
		
		JLabel dmzLabel = new JLabel(bundle.getString("UI046"));
		dmzLabel.setPreferredSize(new Dimension(150, 20));
		dmzLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		//creates a new DMZ address textbox with the current reference
		dmzField = new JTextField(10);
		dmzField.setPreferredSize(new Dimension(120, 20));
		
		if(settings.containsKey("dmz"))
		{
			dmzField.setText((String)settings.get("dmz"));
		}
		else
		{
			dmzField.setText("0.0.0.0/0");
		}
		
		JLabel internalLabel = new JLabel(bundle.getString("UI047"));
		internalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		internalLabel.setPreferredSize(new Dimension(150, 20));
		
		//creates a new internal network address textbox with the current reference
		internalField = new JTextField("0.0.0.0/24", 10);
		internalField.setPreferredSize(new Dimension(120, 20));
		
		if(settings.containsKey("internal"))
		{
			internalField.setText((String)settings.get("internal"));
		}
		else
		{
			internalField.setText("0.0.0.0/0");
		}
		
		//the button used to submit the settings
		JButton submitButton = new JButton(bundle.getString("UI075"));
		submitButton.setActionCommand("Submit");
		submitButton.addActionListener(this);
		
		//adds the objects to the panel
		fieldsPanel.add(headerLabel);
		fieldsPanel.add(topLabel);
		fieldsPanel.add(topField);
		fieldsPanel.add(dmzLabel);
		fieldsPanel.add(dmzField);
		fieldsPanel.add(internalLabel);
		fieldsPanel.add(internalField);
		fieldsPanel.add(submitButton);
		
		//adds the panel to the dialog
		dialog.getContentPane().add(fieldsPanel);
		
		dialog.setSize(320, 190);
		// Modal: this call blocks until actionPerformed disposes the dialog.
		dialog.setVisible(true);
		
	}
	
	public final void actionPerformed(ActionEvent event)
	{
		
		if(event.getActionCommand().equals("Submit"))
		{
			
			// Values are stored as typed; top only when it is a whole number, as the reports parse
			// it. Closing the window any other way leaves settings unchanged.
			if(topField.getText().matches("-?\\d{1,9}"))
			{
				settings.put("top", topField.getText());
			}
			settings.put("dmz", dmzField.getText());
			settings.put("internal", internalField.getText());
			
			dialog.dispose();
			
		}
		
	}
	
}
