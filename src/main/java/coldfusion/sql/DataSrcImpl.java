/*
 * clearSqlProxy has an empty body, so calling it at any point changes no state.
 */
package coldfusion.sql;

/**
 * Data source helpers. This server keeps no per-request SQL proxy, so there is none to clear.
 */
public class DataSrcImpl {

    public static void clearSqlProxy() {
    }
}
