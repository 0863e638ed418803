/*
 * Fields default to zero.
 */
package serialkey.codec.core;

/**
 * Stand-in for the outside decoder's result: the fields of a decoded key.
 */
public class DecodedLicense {

    public int productCode;
    public int version;
    public long editionCode;
}
