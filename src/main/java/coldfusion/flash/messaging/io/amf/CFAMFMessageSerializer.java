package coldfusion.flash.messaging.io.amf;

import flex.messaging.io.amf.AmfMessageSerializer;

/**
 * Writes the AMF answers of the AMF endpoint.
 */
public class CFAMFMessageSerializer extends AmfMessageSerializer {
}
