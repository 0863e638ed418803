/*
 * Exports a filled JasperReports print through the Graphics2D exporter, drawing onto a Graphics2D
 * taken from a FlashPaperWriter over a CFDocument, and creates that document and writer lazily
 * when none were supplied. exportReportToGraphics2D drives the run: it sets hints and scaling
 * once, then for each page starts a document page, clips to it, calls exportPage, adds a page
 * anchor and saves the page content. exportPage draws non-text elements first and sorted text
 * after, then adds a watermark for developer licenses. Image and text rendering are overridden to
 * attach links and font data, and exportReport closes the writer.
 */
package coldfusion.runtime.report;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentInvalidWaterMarkFileException;
import coldfusion.document.FlashPaperWriter;
import coldfusion.document.FlexGraphics2D;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.util.JRStyledText;
import net.sf.jasperreports.engine.util.JRStyledTextParser;

public class CFFlashPaperExporter2 extends JRGraphics2DExporter
{
    /**
     * Composed with the fixed 0.05 factor in exportReportToGraphics2D; nothing shown changes it,
     * so the net scale stays 0.05.
     */
    private float zoom = 1.0F;
    private Document document = null;
    private FlashPaperWriter writer = null;
    protected JRStyledTextParser styledTextParser = new JRStyledTextParser();

    /**
     * Leaves document and writer null, so getGraphics2D builds both from the print's page size and
     * the OUTPUT_STREAM parameter.
     */
    public CFFlashPaperExporter2() throws JRException {
        this.textRenderer = new CFFlashPaperTextRenderer();
    }

    /**
     * Uses a caller-supplied document and writer; getGraphics2D then creates neither, and
     * exportReport closes this writer.
     */
    public CFFlashPaperExporter2(Document document, FlashPaperWriter writer) throws JRException {
        this.document = document;
        this.writer = writer;
        this.textRenderer = new CFFlashPaperTextRenderer();
    }

    /**
     * Creates the document and writer only when both are null, sizing a margin-free CFDocument
     * page to the print and writing to the stream in the OUTPUT_STREAM parameter, which must be
     * set before this runs. A fresh page-sized Graphics2D is stored as the GRAPHICS_2D parameter
     * and returned; if obtaining it throws NullPointerException, null is stored and returned
     * instead.
     */
    public Graphics2D getGraphics2D()
    {
        Graphics2D result;
        if ((this.writer == null) && (this.document == null))
        {
            this.document = new CFDocument(new Rectangle(this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight()), 0.0F, 0.0F, 0.0F, 0.0F);
            this.document.open();
            OutputStream os = (OutputStream)this.parameters.get(JRExporterParameter.OUTPUT_STREAM);
            this.writer = FlashPaperWriter.getInstance((CFDocument)this.document, os);
        }
        try
        {
            result = this.writer.getDirectContent().createGraphics(this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
        }
        catch (NullPointerException ex)
        {
            result = null;
        }
        this.parameters.put(JRGraphics2DExporterParameter.GRAPHICS_2D, result);

        return result;
    }

    /**
     * The finally block closes the writer, whether supplied or created in getGraphics2D, even when
     * the inherited export throws; a null writer is skipped.
     */
    public void exportReport() throws JRException
    {
        try
        {
            super.exportReport();
        }
        finally
        {
            if (this.writer != null)
                this.writer.close();
        }
    }

    /**
     * Needs grx to be a FlexGraphics2D and document a CFDocument, since both are cast below.
     */
    public void exportReportToGraphics2D() throws JRException
    {

        this.grx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        this.grx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        this.grx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // The zoom scale and the 0.05 scale compose into one transform: with zoom 1.0F, a
        // coordinate of 100 is drawn at 5.
        AffineTransform atrans = new AffineTransform();
        atrans.scale(this.zoom, this.zoom);

        BasicStroke s = new BasicStroke();
        this.grx.setStroke(s);

        atrans.scale(0.05D, 0.05D);
        this.grx.transform(atrans);

        ((FlexGraphics2D)this.grx).clippingOff();
        ((FlexGraphics2D)this.grx).defineTextCacheOn();

        // The total page count goes to the document before any page is started.
        List pages = this.jasperPrint.getPages();

        ((CFDocument)this.document).setTotalPageCount(pages.size());

        // Pages are exported in list order; a failure while starting a document page or setting
        // its number is ignored and the page is still drawn.
        for (int i = 0; i < pages.size(); i++) {
            try
            {
                this.document.newPage();
                ((CFDocument)this.document).setCurrentPageNumber(i);
            }
            catch (Exception ignore)
            {
            }
            // The previous clip is saved and restored in finally, so one page's clip never carries
            // over to the next, even if exportPage throws.
            Shape oldClipShape = this.grx.getClip();

            this.grx.setClip(0, 0, this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
            try
            {
                JRPrintPage page = (JRPrintPage)pages.get(i);
                exportPage(page);
            }
            finally
            {
                this.grx.setClip(oldClipShape);
            }
            ((FlexGraphics2D)this.grx).addLink("JR_PAGE_ANCHOR_" + (i + 1), 1, null, new java.awt.Rectangle(0,0,0,0));
            // The anchor added just above uses the 1-based page number (index 0 gives
            // JR_PAGE_ANCHOR_1), matching the names exportImage builds for page links; saveContent
            // then writes out the finished page.
            this.writer.getDirectContent().saveContent();
        }
    }

    /**
     * Exports each element in the given order; a null or empty list draws nothing, and every
     * element must be a JRPrintText, which exportPage guarantees.
     */
    private void printTextElements(List elements)
    {
        JRPrintText element = null;

        if ((elements != null) && (elements.size() > 0))
        {
            Iterator it = elements.iterator();
            while (it.hasNext())
            {
                element = (JRPrintText)it.next();
                exportText(element);
            }
        }
    }

    /**
     * Fills the page white, then draws in two passes: elements that are not JRPrintText go first
     * in their original order, and text is drawn afterwards so it lands on top of them.
     */
    protected void exportPage(JRPrintPage page)
            throws JRException
    {
        this.grx.setColor(Color.white);
        this.grx.fillRect(0,0,this.jasperPrint.getPageWidth(),this.jasperPrint.getPageHeight());
        this.grx.setColor(Color.black);
        grx.setStroke(new BasicStroke(1.0F));
        // The copy starts with all elements; the loop moves every non-text element out, leaving
        // only text here.
        List textElements = new ArrayList(page.getElements());
        List elements = new ArrayList();
        for (Iterator it = textElements.iterator(); it.hasNext(); ) {
            JRPrintElement element = (JRPrintElement)it.next();
            if (!(element instanceof JRPrintText)) {
                elements.add(element);
                it.remove();
            }
        }
        exportElements(elements);

        // Text is sorted by y, then x, so it is emitted top-to-bottom and left-to-right.
        Collections.sort(textElements, new PrintElementComparator());

        printTextElements(textElements);
        // With a developer license a watermark image is stretched over the whole page after all
        // content; a missing image aborts the page with DocumentInvalidWaterMarkFileException.
        LicenseService ls = ServiceFactory.getLicenseService();
        if (ls.isDeveloper()){

            Image image = null;
            // Under a security manager the image is fetched inside doPrivileged, so the lookup
            // runs with this code's permissions rather than those of its callers.
            if (System.getSecurityManager() == null)
                image = ServiceFactory.getDocumentService().getWmimage();
            else
            {
                image = (Image)AccessController.doPrivileged(new PrivilegedAction()
                {
                    public Object run() {
                        return ServiceFactory.getDocumentService().getWmimage();
                    }
                });
            }
            if (image == null){
                throw new DocumentInvalidWaterMarkFileException();
            }
            Image wmimage = image.getScaledInstance(this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight(), 1);

            grx.drawImage(wmimage, 0, 0, new JPanel());
        }
    }

    protected void addAltText(java.awt.Rectangle imageRect, String altText) {
        ((FlexGraphics2D)this.grx).addAltText(imageRect, altText);
    }

    /**
     * Draws the image through the inherited exporter, turning any exception into a JRException,
     * then adds a link over the returned rectangle, chosen by the hyperlink type; types other than
     * 1 to 6 add no link.
     */
    protected java.awt.Rectangle exportImage(JRPrintImage printImage)
            throws JRException
    {
        java.awt.Rectangle imageRect = null;
        try
        {
            imageRect = super.exportImage(printImage);
        } catch (Exception e) {
            throw new JRException("Unable to export image.");
        }

        switch (printImage.getHyperlinkType()) {
            case 1:
                // Case 1 links the element's own anchor name; cases 1 to 5 skip the link when the
                // value they need is null.
                if (printImage.getAnchorName() != null) {
                    AffineTransform trans = new AffineTransform();

                    ((FlexGraphics2D)this.grx).addLink(printImage.getAnchorName(), 1, trans, imageRect);
                }

                break;
            case 2:
                if (printImage.getHyperlinkReference() != null) {
                    AffineTransform trans = new AffineTransform();
                    ((FlexGraphics2D)this.grx).addLink(printImage.getHyperlinkReference(), 0, trans, imageRect);
                }

                break;
            case 3:
                if (printImage.getHyperlinkAnchor() != null) {
                    AffineTransform trans = new AffineTransform();
                    ((FlexGraphics2D)this.grx).addLink(printImage.getHyperlinkAnchor(), 2, trans, imageRect);
                }

                break;
            case 4:
                // A page number such as 3 becomes JR_PAGE_ANCHOR_3, the anchor
                // exportReportToGraphics2D added after the third page.
                if (printImage.getHyperlinkPage() != null) {
                    AffineTransform trans = new AffineTransform();
                    ((FlexGraphics2D)this.grx).addLink("JR_PAGE_ANCHOR_" + printImage.getHyperlinkPage().toString(), 2, trans, imageRect);
                }

                break;
            case 5:
                // Both reference and anchor are required; doc.html and sec2 give the target
                // doc.html#sec2.
                if ((printImage.getHyperlinkReference() != null) && (printImage.getHyperlinkAnchor() != null)) {
                    AffineTransform trans = new AffineTransform();
                    ((FlexGraphics2D)this.grx).addLink(printImage.getHyperlinkReference() + "#" + printImage.getHyperlinkAnchor(), 0, trans, imageRect);
                }

                break;
            case 6:
                AffineTransform trans = new AffineTransform();
                ((FlexGraphics2D)this.grx).addLink(printImage.getHyperlinkReference(), 0, trans, imageRect);
        }

        return imageRect;
    }

    /**
     * Loads this element's offsets, hyperlink data, print and graphics into the shared
     * CFFlashPaperTextRenderer before the inherited rendering runs, replacing the state left by
     * the previous text element. The font information is the attribute map at the start of the
     * styled text, or null when there is none.
     */
    protected void renderText(int x, int y, int width, int height, int topPadding, int leftPadding, int bottomPadding, int rightPadding, JRPrintText text, JRStyledText styledText, String allText)
    {
        ((CFFlashPaperTextRenderer)this.textRenderer).offsetX = getOffsetX();
        ((CFFlashPaperTextRenderer)this.textRenderer).offsetY = getOffsetY();
        ((CFFlashPaperTextRenderer)this.textRenderer).hyperlinkInfo = text;
        ((CFFlashPaperTextRenderer)this.textRenderer).jasperPrint = this.jasperPrint;
        ((CFFlashPaperTextRenderer)this.textRenderer).setGraphics2D(this.grx);
        Map fontInformationMap = null;
        if ((styledText != null) && (styledText.getAttributedString() != null))
        {
            fontInformationMap = styledText.getAttributedString().getIterator().getAttributes();
        }
        ((CFFlashPaperTextRenderer)this.textRenderer).setFontInformation(fontInformationMap);
        super.renderText(x, y, width, height, topPadding, leftPadding, bottomPadding, rightPadding, text, styledText, allText);
    }

    /**
     * Orders elements by ascending y, then ascending x, and equal positions compare as 0; for
     * example (x 50, y 10) sorts before (x 0, y 20), and (x 5, y 10) before (x 50, y 10).
     */
    static class PrintElementComparator
            implements Comparator
    {
        public int compare(Object first, Object second)
        {
            JRPrintElement firstElement = (JRPrintElement)first;
            JRPrintElement secondElement = (JRPrintElement)second;

            if (firstElement.getY() > secondElement.getY()) {
                return 1;
            }if (firstElement.getY() == secondElement.getY()) {
                if (firstElement.getX() > secondElement.getX())
                    return 1;
                if (firstElement.getX() == secondElement.getX()) {
                    return 0;
                }
                return -1;
            }

            return -1;
        }
    }
}
