/*
 * Charting service with a single call that sets up its watermark.
 */
package coldfusion.server;

public interface GraphingService {

    void setUpWatermark();
}
