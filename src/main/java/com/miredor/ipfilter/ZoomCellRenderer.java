/*
 * Table cell renderer that draws every cell of its column as one shared button showing a zoom
 * icon, ignoring the cell value, row and column.
 */
package com.miredor.ipfilter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * implements a button for tables holding zoom icons
 */
final class ZoomCellRenderer extends JButton implements TableCellRenderer {
    /** Creates a new instance of ZoomCellRenderer */
    public ZoomCellRenderer() {
        this.setIcon(
                new ImageIcon(this.getClass().getClassLoader().getResource
                ("com/miredor/ipfilter/resource/ZoomIn16.gif"))
                );
        // Opaque so the background colours set per cell are actually painted.
        this.setOpaque(true);
    }
    
    /* Function to render the cell (public) */
    public final Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus,
            int row, int column) {
        // Selected cells take the table's selection colours; the others use the look-and-feel's
        // button background.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else{
            setForeground(table.getForeground());
            setBackground(UIManager.getColor("Button.background"));
        }
        
        // The same instance serves every cell, so the colours must be reset on each call, as both
        // branches above do.
        return this;
    }
}
