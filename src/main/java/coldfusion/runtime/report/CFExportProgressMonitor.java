/*
 * Counts pages as a JasperReports export reports each finished page, and prints a running "n of
 * total pages exported to name" line to standard error, taking the total from the print's page
 * list.
 */
package coldfusion.runtime.report;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRExportProgressMonitor;

public class CFExportProgressMonitor implements JRExportProgressMonitor
{
    private int pagesExported = 0;
    private JasperPrint jasperPrint;

    public CFExportProgressMonitor(JasperPrint jasperPrint)
    {
        this.jasperPrint = jasperPrint;
    }

    public void afterPageExport()
    {
        this.pagesExported++;
        System.err.println(this.pagesExported + " of " + this.jasperPrint.getPages().size() + " pages exported to " + this.jasperPrint.getName());
    }
}
