/*
 * Keeps one server-wide OEM id in a static field that setOEMID overwrites for every caller.
 */
package coldfusion.sql;

/**
 * A data source of the server; here the OEM id that its connections are opened with.
 */
public class CFDataSource {

    private static String oemId = "";

    public static void setOEMID(String id) {
        oemId = id;
    }
}
