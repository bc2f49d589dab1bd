// Stand-in for the rm report engine's viewer: pages one below the other at a zoom, page selection and printing.
package com.garvozo.rm.viewer;

import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JViewport;

public class RMViewer extends JComponent {
    public enum ZoomMode { ZoomToFit }

    private static final int GAP = 10;

    private RMDocument document;
    private float zoomFactor = 1f;
    private boolean zoomToFit;
    private int selectedPageIndex;
    private int viewY;

    public RMViewer() {
        // Scrolling the enclosing viewport onto another page selects that page.
        addHierarchyListener(e -> {
            if (e.getChanged() == this && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0
                && getParent() instanceof JViewport viewport) {
                viewY = 0;
                viewport.addChangeListener(c -> viewportChanged(viewport));
            }
        });
        // A new size, after a zoom or in a new viewport, keeps the selected page in view.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                scrollToSelectedPage();
            }
        });
    }

    public void setContent(RMDocument document) {
        this.document = document;
        revalidate();
        repaint();
    }

    public RMDocument getDocument() {
        return document;
    }

    public int getPageCount() {
        return (document != null) ? document.getPageCount() : 0;
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        zoomToFit = false;
        revalidate();
        repaint();
    }

    /**
     * ZoomToFit fits a whole page into the enclosing viewport, and keeps it fitted as the viewport is resized.
     */
    public void setZoomMode(ZoomMode mode) {
        zoomToFit = (mode == ZoomMode.ZoomToFit);
        revalidate();
        repaint();
    }

    public void setSelectedPageIndex(int index) {
        int old = selectedPageIndex;
        selectedPageIndex = index;
        scrollToSelectedPage();
        firePropertyChange("selectedPage", old, index);
    }

    private void scrollToSelectedPage() {
        if (getParent() instanceof JViewport viewport) {
            // Known before the viewport moves, so this scroll is not taken for the user's.
            viewY = Math.max(0, Math.min(selectedPageIndex * pageHeight(), getHeight() - viewport.getHeight()));
            viewport.setViewPosition(new Point(viewport.getViewPosition().x, viewY));
        }
    }

    private void viewportChanged(JViewport viewport) {
        int y = viewport.getViewPosition().y;
        if (viewport.getView() == this && y != viewY && getPageCount() > 0) {
            viewY = y;
            int old = selectedPageIndex;
            selectedPageIndex = Math.min((y + pageHeight() / 2) / pageHeight(), getPageCount() - 1);
            firePropertyChange("selectedPage", old, selectedPageIndex);
        }
    }

    private float zoom() {
        if (zoomToFit && getParent() instanceof JViewport viewport && viewport.getWidth() > 0) {
            return Math.min(viewport.getWidth() / (float) RMPage.WIDTH, (viewport.getHeight() - GAP) / (float) RMPage.HEIGHT);
        }
        return zoomFactor;
    }

    private int pageHeight() {
        return Math.round(RMPage.HEIGHT * zoom()) + GAP;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(Math.round(RMPage.WIDTH * zoom()), getPageCount() * pageHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        float zoom = zoom();
        for (int index = 0; index < getPageCount(); index++) {
            Graphics2D page = (Graphics2D) g.create();
            page.translate(Math.max(0, (getWidth() - Math.round(RMPage.WIDTH * zoom)) / 2), index * pageHeight() + GAP / 2);
            page.scale(zoom, zoom);
            document.getPage(index).draw(page);
            page.dispose();
        }
    }

    /**
     * Prints the pages. The stand-in printer writes PostScript to "printerName.ps", or "printer.ps", in the working
     * directory.
     */
    public void print(String printerName, boolean showDialog) throws PrinterException {
        try (OutputStream out = new FileOutputStream(((printerName != null) ? printerName : "printer") + ".ps")) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(PrinterJob.lookupStreamPrintServices("application/postscript")[0].getPrintService(out));
            job.setPrintable((graphics, format, index) -> {
                if (index >= getPageCount()) {
                    return Printable.NO_SUCH_PAGE;
                }
                document.getPage(index).draw((Graphics2D) graphics);
                return Printable.PAGE_EXISTS;
            });
            if (!showDialog || job.printDialog()) {
                job.print();
            }
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        }
    }
}
