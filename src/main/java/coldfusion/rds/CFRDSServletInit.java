/*
 * Maps RDS command names to the servlet classes that handle them, building a new HashMap on each
 * call, so changes a caller makes to one result never reach the next.
 */
package coldfusion.rds;

import flex.rds.server.servlet.IRDSServletInit;

import java.util.HashMap;
import java.util.Map;

public class CFRDSServletInit implements IRDSServletInit {
    public Map<String, Class> getServletCommandMap() {
        Map<String, Class> servletCommandMap = new HashMap<>();
        servletCommandMap.put("BROWSEDIR_STUDIO", BrowseDirServlet.class);
        // BROWSEDIR_STUDIO and BROWSEDIR both map to BrowseDirServlet, so either name selects the
        // same handler class.
        servletCommandMap.put("BROWSEDIR", BrowseDirServlet.class);
        servletCommandMap.put("FILEIO", FileServlet.class);
        servletCommandMap.put("DBFUNCS", DbFuncsServlet.class);
        servletCommandMap.put("IDE_DEFAULT", IdeDefaultServlet.class);
        servletCommandMap.put("ADMINAPI", AdminApiServlet.class);
        servletCommandMap.put("GRAPHING", GraphingServlet.class);
        servletCommandMap.put("DBGREQUEST", CFDebuggerServlet.class);
        return servletCommandMap;
    }
}
