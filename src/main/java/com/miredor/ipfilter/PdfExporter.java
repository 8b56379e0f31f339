/*
 * Renders a Swing panel onto one A4 page of a new PDF file, drawing it through the Graphics2D
 * object the iText library provides for the page.
 */
package com.miredor.ipfilter;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.FileOutputStream;

import javax.swing.JPanel;

public final class PdfExporter {
    
    /**
     * Writes <reportName>.pdf in the working directory. Exceptions go on to the caller, and close
     * still runs afterwards.
     */
    public static void printToPdf(String reportName, JPanel reportPanel) throws Exception {
        
        Document pdf = new Document();
        
        try {
            PdfWriter pdfWriter = PdfWriter.getInstance
            (pdf, new FileOutputStream(reportName + ".pdf"));
            
            pdf.open();
            
            PdfContentByte cb = pdfWriter.getDirectContent();
            // The drawing surface is a single A4 page; content past its height is not carried onto
            // further pages.
            Graphics2D g2 = cb.createGraphics(PageSize.A4.width(), PageSize.A4.height());
            
            double scaleFactor = 1;
            
            // Only width is scaled: a 735-wide panel on 595-point A4 is drawn at about 0.81 across
            // and at full height.
            if(reportPanel.getWidth() > PageSize.A4.width()) {
                scaleFactor = PageSize.A4.width() / reportPanel.getWidth();
            }
            
            g2.scale(scaleFactor, 1);
            
            reportPanel.paint(g2);
            // The graphics are disposed before the document closes so the drawn content reaches
            // the page.
            g2.dispose();
            
        } finally {
            pdf.close();
        }
    }
    
    
}
