/*
 * ORM helpers. Closing sessions does nothing because this server never opens any.
 */
package coldfusion.orm;

/**
 * ORM helpers. This server opens no ORM sessions, so a request has none to close.
 */
public class ORMUtils {

    public static void closeAllSessions() {
    }
}
