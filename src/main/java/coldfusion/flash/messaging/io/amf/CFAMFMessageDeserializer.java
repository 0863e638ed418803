package coldfusion.flash.messaging.io.amf;

import flex.messaging.io.amf.AmfMessageDeserializer;

/**
 * Reads the AMF requests of the AMF endpoint.
 */
public class CFAMFMessageDeserializer extends AmfMessageDeserializer {
}
