/*
 * Byte codes for license states: 0x00 for none, 0x01 and 0x02 for active and expired, and 0x10 to
 * 0x14 for warning, grace, blocked, suspended and disabled.
 */
package coldfusion.license;

public interface LicenseTypes {

	public static final byte STATE_NONE 		= 0x00;

	public static final byte STATE_ACTIVE 		= 0x01;
	public static final byte STATE_EXPIRED 		= 0x02;
	public static final byte STATE_WARNING 		= 0x10;

	public static final byte STATE_GRACE	  	= 0x11;
	public static final byte STATE_BLOCKED	 	= 0x12;
	public static final byte STATE_SUSPENDED 	= 0x13;
	public static final byte STATE_DISABLED  	= 0x14;

}
