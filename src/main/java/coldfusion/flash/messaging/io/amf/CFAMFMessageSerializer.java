package coldfusion.flash.messaging.io.amf;

import flex.messaging.io.amf.AmfMessageSerializer;

/**
 * Writes the AMF answers of the CF endpoint.
 */
public class CFAMFMessageSerializer extends AmfMessageSerializer {
}
