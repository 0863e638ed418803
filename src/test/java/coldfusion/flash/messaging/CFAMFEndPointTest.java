/*
 * Builds a nested Flex ConfigMap holding a "coldfusion" node with an "access" node and
 * "use-structs". It checks that CFAMFEndPoint.readCFProperties yields three settings from it and
 * that initializeRemotingContext applies them to a RemotingContext and makes that context current.
 * Changing method-access-level from public to remote turns on remote access, and an empty map
 * yields no settings.
 */
package coldfusion.flash.messaging;

import static org.junit.Assert.*;

import coldfusion.flash.messaging.io.RemotingContext;

import flex.messaging.config.ConfigMap;

import java.util.Map;

import org.junit.Test;

public class CFAMFEndPointTest {

    @Test
    public void coldfusionSettingsReachTheRemotingContext() {
        ConfigMap access = new ConfigMap();
        access.addProperty("use-mappings", "false");
        access.addProperty("method-access-level", "public");
        ConfigMap cf = new ConfigMap();
        cf.addProperty("access", access);
        cf.addProperty("use-structs", "true");
        ConfigMap properties = new ConfigMap();
        properties.addProperty("coldfusion", cf);

        Map settings = CFAMFEndPoint.readCFProperties(properties);
        // Three entries means the two access properties and use-structs are read as separate
        // settings.
        assertEquals(3, settings.size());
        RemotingContext context = new RemotingContext();
        CFAMFEndPoint.initializeRemotingContext(settings, context);
        assertFalse(context.isUseMappings());
        assertFalse(context.isRemoteAccess());
        assertSame(context, RemotingContext.getCurrent());

        // The shared access map is changed in place and readCFProperties is called again, so the
        // new level is picked up from the map and not from the earlier result.
        access.put("method-access-level", "remote");
        RemotingContext remote = new RemotingContext();
        CFAMFEndPoint.initializeRemotingContext(CFAMFEndPoint.readCFProperties(properties), remote);
        assertTrue(remote.isRemoteAccess());
        assertTrue(CFAMFEndPoint.readCFProperties(new ConfigMap()).isEmpty());
    }
}
