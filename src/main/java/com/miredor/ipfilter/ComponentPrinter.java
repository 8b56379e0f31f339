/*
 * Prints a Swing component on a thread of its own: run opens the platform print dialog and, if
 * confirmed, the print job calls print once per page index. Each page shows a horizontal strip of
 * the component as tall as the imageable area, squeezed only in width to fit the page.
 */
package com.miredor.ipfilter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

public final class ComponentPrinter extends Thread implements Printable {
    
    // the component to print
    JComponent component;
    
    public ComponentPrinter(JComponent component) {
        this.component = component;
    }
    
    public final void run() {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintable(this);
        // Nothing is printed when the dialog is cancelled; print errors are shown in a message box
        // parented on the component.
        if(printJob.printDialog()) {
            try {
                printJob.print();
            } catch(Exception e) {
                JOptionPane.showMessageDialog(this.component, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // get the pageformat values for the printjob
        double pageHeight = pageFormat.getImageableHeight();
        double pageWidth = pageFormat.getImageableWidth();
        
        // check the dimensions of the panel to print
        int panelWidth = this.component.getWidth();
        int panelHeight = this.component.getHeight();
        
        // check if we have more pages
        if(pageIndex >= ((int)(Math.ceil(panelHeight/pageHeight)))) {
            return Printable.NO_SUCH_PAGE;
        }
        
        // prepare Graphics 2D and scaled to fit
        Graphics2D g2 = (Graphics2D) g;
        
        g2.translate(pageFormat.getImageableX(),pageFormat.getImageableY());
        // Moves the drawing up by one page height per index so this page's strip of the component
        // falls inside the imageable area.
        g2.translate(0,(-pageIndex * pageHeight));
        double scaleFactor = 1;
        
        if(panelWidth > pageWidth) {
            scaleFactor = pageWidth / panelWidth;
        }
        
        // Only x is scaled, so the strips still match the unscaled height used for the page count;
        // a 900-wide panel on a 468-wide page is drawn at 0.52 across.
        g2.scale(scaleFactor, 1);
        
        // disable double buffering while painting the component
        RepaintManager repaintManager = RepaintManager.currentManager(this.component);
        // Off while painting so the component draws straight into the printer graphics, and turned
        // back on afterwards for screen painting.
        repaintManager.setDoubleBufferingEnabled(false);
        this.component.paint(g2);
        repaintManager.setDoubleBufferingEnabled(true);
        
        return Printable.PAGE_EXISTS;
    }
}
