/*
 * Shows a modal analysis of one workstation, picked by clicking a button inside a table cell. The
 * table first calls getTableCellEditorComponent, which records the cell's Integer address in
 * workstationIp and returns the shared button. A click on that button runs actionPerformed. It
 * queries type 1 rows with that source address in the stored time range, grouped by target port.
 * The results feed a 3D bar chart and a table of the top ports, followed by an others row and a
 * total row. Frame, top count, time range and log writer are read from the settings once, in the
 * constructor.
 */
package com.miredor.ipfilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * WorkstationAnalysisEditor provides information on a workstation selected from
 * one of the 2 workstation utilization tables.	 
 */
final class WorkstationAnalysisEditor extends AbstractCellEditor implements TableCellEditor,
								     							  			ActionListener
{
	
	/**
	 * Parent of each analysis dialog, so the dialog is modal over the main window.
	 */
	JFrame frame;
	JButton button;
	/**
	 * Kept as a field so the close button's listener can dispose the dialog built in
	 * actionPerformed.
	 */
	JDialog dialog;
	LogWriter log;
	/**
	 * Written by getTableCellEditorComponent and read by actionPerformed, so the cell must be
	 * activated before its button is clicked.
	 */
	int workstationIp;
	/**
	 * Number of ports shown individually; any further ports are folded into the others row.
	 */
	int topCount;
	/**
	 * Start and stop bounds, both exclusive, bound as strings to the timestamp comparisons in the
	 * query.
	 */
	String[] timeRange = new String[2];
	
	public WorkstationAnalysisEditor(Hashtable settings)
	{
		
		this.frame = (JFrame)settings.get("root");
		// The top setting must hold an integer string, or parseInt throws and no editor is built.
		this.topCount = Integer.parseInt((String)settings.get("top"));
		this.timeRange[0] = (String)settings.get("start");
		this.timeRange[1] = (String)settings.get("stop");
		this.log = (LogWriter)settings.get("log");
		
		button = new JButton();
			    
		button.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/miredor/ipfilter/resource/ZoomIn16.gif")));
		button.setOpaque(true);
		button.addActionListener(this);
		
	}
	
	public final void actionPerformed(ActionEvent event)
	{
			
		dialog = new JDialog(frame, "Workstation analysis", true);
		
		//gets the language bundle according to the user's platform
		ResourceBundle bundle = ResourceBundle.getBundle("com.miredor.ipfilter.resource.languageBundle",
		                                                 Locale.getDefault());
		
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		
		String user = "sa";
		String password = "DB_PASSWORD";
		Connection dbConnection = null;
		
		//number formats for counts and percentages
		DecimalFormat formatterLarge = new DecimalFormat("#,###,###");
		// Drops a fractional part that is zero, so a share of 25.0 prints as 25 with no decimals.
		DecimalFormat formatterSmall = new DecimalFormat("#,###,###.##");
	
		try
		{
			dbConnection = DriverManager.getConnection("jdbc:hsqldb:file:db/firewall",
													   user, 
													   password);
		}
		catch(Exception exception)
		{
			
			// On failure dbConnection stays null, so prepareStatement below throws and that catch
			// logs it as well. The dialog then shows only the others and total rows, both zero.
			log.log("Internal: Error while connecting to database!\n");
			
		}
		
		JPanel analysisPanel = new JPanel();
		analysisPanel.setPreferredSize(new Dimension(580, 630));
		
		Vector analysisResult = new Vector();
		int rowCount = 0;
		long uploadTotal = 0, otherUpload = 0;
		long sessionCount = 0, otherCount = 0;
		
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
		
		//stores a string to be used as a query that retrieves data needed for a report section
		try
		{
			String query = "select t_port,"+
						   "count(*),"+
						   "sum(transfer) from ipfilter where type = 1 and "+
						   "s_ip = ? and "+
						   "timestamp > ? and "+
						   "timestamp < ? "+
						   "group by t_port "+
						   "order by sum(transfer) desc";
			
						   
			// Results come largest transfer first, so the first topCount rows are the top ports.
			PreparedStatement preparedStatement = dbConnection.prepareStatement(query);
			preparedStatement.setInt(1, workstationIp);
			preparedStatement.setString(2, timeRange[0]);
			preparedStatement.setString(3, timeRange[1]);
			ResultSet resultSet = preparedStatement.executeQuery();
			
			while(resultSet.next() == true)
			{
				
				// With topCount 3 and five ports, the first three rows go to the chart and table,
				// and the last two are summed into the others counters.
				if(rowCount < topCount)
				{
					
					//adds values to the bar chart
					dataSet.setValue(new Long(resultSet.getLong(3)/1024), 
									new Integer(resultSet.getInt(1)), 
									"");
					
					//stores result data in a Vector
					Vector resultRow = new Vector();
					
					// Column 0 is the rank, counting from 1.
					resultRow.add(new Integer(rowCount+1));
					resultRow.add(new Integer(resultSet.getInt(1)));
					resultRow.add(formatterLarge.format(resultSet.getInt(2)));
					// Integer division truncates, so 1500 bytes shows as 1 and anything under 1024
					// shows as 0.
					resultRow.add(formatterLarge.format(resultSet.getLong(3)/1024));
					// Holds the raw byte count for now, because the percentage can only be worked
					// out once uploadTotal is complete after the loop.
					resultRow.add(new Long(resultSet.getLong(3)));
					
					analysisResult.add(resultRow);
					
				}
				else
				{
					
					// Rows beyond the top are added to the others totals and also to the grand
					// totals below, so the shown rows plus others add up to the total.
					otherUpload += resultSet.getLong(3);
					otherCount += resultSet.getLong(2);
					
				}
				
				//increments counters
				uploadTotal += resultSet.getLong(3);
				sessionCount += resultSet.getLong(2);
				rowCount++;
				
			}
			
			preparedStatement.close();
			dbConnection.close();
			
		}
		catch(Exception exception)
		{
			
			log.log("INTERNAL: Error while querying internal outgoing utilization!\n"+
					     "JAVA: "+exception+"\n");
			
		}
		
		// Only the top rows are in the vector at this point, so only those still hold a Long in
		// column 4.
		for(int i=0; i < analysisResult.size(); i++)
		{
			
			Vector row = (Vector)analysisResult.get(i);
			
			//replaces the raw byte count with its percentage of the total upload
			float percentage = ((float)((Long)row.get(4)).longValue()/uploadTotal)*100;
			row.setElementAt(formatterSmall.format(percentage)+"%", 4);
			
		}
		
		//creates a "others" row and adds it to the result Vector
		Vector others = new Vector();
		others.add(bundle.getString("UI057"));
		others.add("");
		others.add(formatterLarge.format(otherCount));
		others.add(formatterLarge.format((otherUpload)/1024));
			
		// With no rows, uploadTotal is 0 and this float division gives NaN rather than throwing.
		float otherPercentage = ((float)otherUpload/uploadTotal)*100;
		others.add(formatterSmall.format(otherPercentage)+"%");
		analysisResult.add(others);
		
		//creates a grand total row and adds it to the result Vector
		Vector totalRow = new Vector();
		totalRow.add(bundle.getString("UI027"));
		totalRow.add("");
		totalRow.add(formatterLarge.format(sessionCount));
		totalRow.add(formatterLarge.format(uploadTotal/1024));
		totalRow.add("100%");
		analysisResult.add(totalRow);
		
		//creates a Label containing the bar chart
		JLabel chartLabel = new JLabel();
		chartLabel.setPreferredSize(new Dimension(560, 250));
		
		//creates a new chart
		JFreeChart chart = ChartFactory.createBarChart3D("Top "+topCount+" "+bundle.getString("UI074"),
														 bundle.getString("UI042"),
														 bundle.getString("UI031"),
														 dataSet,
														 PlotOrientation.VERTICAL,
														 false,
														 true,
														 false);
															 
		//creates an Image from the chart
		BufferedImage chartImage = chart.createBufferedImage(560, 250);
		chartLabel.setIcon(new ImageIcon(chartImage));
		
		Vector tableHeader = new Vector();
		
		//stores table headers in a Vector
		tableHeader.add("#");
		tableHeader.add(bundle.getString("UI042"));
		tableHeader.add(bundle.getString("UI030"));
		tableHeader.add(bundle.getString("UI031"));
		tableHeader.add(bundle.getString("UI032"));
		
		// One width for each of the five header columns, in the same order.
		int[] headerWidth = {50, 80, 90, 100, 80};
		
		//creates a JTable and populates it with data analysis data
		JTable analysisTable = new JTable(new DefaultTableModel() 
		{
			
			//disables cell editing
			public final boolean isCellEditable(int row, int column)
			{
				// The model is read-only, so this grid never opens an editor of its own.
				return false;
			}
			
		});
		
		DefaultTableModel tableModel = (DefaultTableModel)analysisTable.getModel();
		tableModel.setDataVector(analysisResult, tableHeader);
		
		for(int i=0; i < headerWidth.length; i++)
		{
			
			analysisTable.getColumnModel().getColumn(i).setPreferredWidth(headerWidth[i]);
			
		}
		
		//sets renderers of numeric columns to be right aligned
		analysisTable.getColumnModel().getColumn(0).setCellRenderer(rightRenderer);
		analysisTable.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);
		analysisTable.getColumnModel().getColumn(3).setCellRenderer(rightRenderer);
		analysisTable.getColumnModel().getColumn(4).setCellRenderer(rightRenderer);
		
		JScrollPane analysisPane = new JScrollPane(analysisTable);
		analysisPane.setPreferredSize(new Dimension(560, 300));
		
		JLabel headerLabel = new JLabel();
		headerLabel.setText("<html><h2>"+bundle.getString("UI073")+" "+
							CidrBlock.formatAddress(workstationIp)+"</h2></html>");
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		headerLabel.setPreferredSize(new Dimension(560, 30));
		
		//creates the close dialog button and adds an action listener to it
		JButton closeButton = new JButton(bundle.getString("UI075"));
		
		closeButton.addActionListener(new ActionListener() 
		{
			
			public final void actionPerformed(ActionEvent event)
			{
				
				dialog.dispose();
				
			}
			
		});
		
		//adds the label and the table panel to the panel
		analysisPanel.add(headerLabel);
		analysisPanel.add(chartLabel);
		analysisPanel.add(analysisPane);
		analysisPanel.add(closeButton);
		
		//adds the panels to the dialog
		dialog.getContentPane().add(analysisPanel);
		
		dialog.setSize(new Dimension(630, 680));
		dialog.setVisible(true);
		
	}
	
	/**
	 * Returns the address taken from the cell, so the table keeps its original value when editing
	 * stops.
	 */
	public final Object getCellEditorValue()
	{
		  
		return new Integer(workstationIp);
		  
	}

	public final Component getTableCellEditorComponent(JTable table, 
														Object value,
								                        boolean isSelected, 
								                        int row, 
								                        int column)
	{

		// Matches the button's colours to the row's selection state, so it blends with the row it
		// is drawn in.
		if(isSelected)
		{
			
			button.setForeground(table.getSelectionForeground());
		    button.setBackground(table.getSelectionBackground());
		    
		}
		else
		{
			
			button.setForeground(table.getForeground());
		    button.setBackground(UIManager.getColor("Button.background"));
		    
		}
		
		// The cell value must be an Integer, or the cast throws.
		this.workstationIp = ((Integer)value).intValue();
		
		return button;
		
	}
	
}
