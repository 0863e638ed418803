/*
 * Both decode methods always throw, carrying the constructor's fileId.
 */
package serialkey.codec.core;

/**
 * Stand-in for the outside serial key decoder, which no registry serves. It refuses every key, so
 * no key passes a licence check here.
 */
public class SerialKeyDecoder {

    private final int fileId;

    public SerialKeyDecoder(int fileId) {
        this.fileId = fileId;
    }

    public DecodedLicense decode(String key, byte[] licenseData) throws KeyDecodeException {
        throw new KeyDecodeException(fileId);
    }

    public DecodedLicense readEditionData(String key) throws KeyDecodeException {
        throw new KeyDecodeException(fileId);
    }
}
