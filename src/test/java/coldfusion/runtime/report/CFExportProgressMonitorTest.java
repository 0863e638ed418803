/*
 * Exports a two-page JasperPrint named "sales" to CSV in memory, with a CFExportProgressMonitor
 * built from that print as the progress monitor. While the export runs, System.err is captured,
 * and the output must contain one progress line per page: "1 of 2 pages exported to sales" and "2
 * of 2 pages exported to sales". The page count and name in those lines come from the print handed
 * to the monitor.
 */
package coldfusion.runtime.report;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.junit.Test;

public class CFExportProgressMonitorTest {

    @Test
    public void reportsEachExportedPage() throws Exception {
        JasperPrint print = new JasperPrint();
        print.setName("sales");
        print.addPage(new JRBasePrintPage());
        print.addPage(new JRBasePrintPage());
        JRCsvExporter exporter = new JRCsvExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleWriterExporterOutput(new ByteArrayOutputStream()));
        SimpleCsvReportConfiguration conf = new SimpleCsvReportConfiguration();
        conf.setProgressMonitor(new CFExportProgressMonitor(print));
        exporter.setConfiguration(conf);
        // System.err is swapped and restored in finally, so a failing export does not leave the
        // stream redirected for later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            exporter.exportReport();
        } finally {
            System.setErr(err);
        }
        String text = captured.toString();
        assertTrue(text, text.contains("1 of 2 pages exported to sales"));
        assertTrue(text, text.contains("2 of 2 pages exported to sales"));
    }
}
