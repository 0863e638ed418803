/*
 * Answers the edition queries inherited from g, either with constants or with values read from a
 * wrapped p; the no-argument constructor builds a default p from zeros and false so delegating
 * methods have an object to call.
 */
package coldfusion.license;

import coldfusion.util.RB;

final class EditionE extends g {

    p license = null;

    EditionE() {
        license = new p(0,0,0,false);
    }

    EditionE(p license) {
        this.license = license;
    }

    boolean if__2()   { return license.h(); }
    int c()          { return 7; }
    String j()       { return RB.getString(this, "License.Edition-e"); }
    boolean goto_()        { return license.f();}	
    String do_()      { return "Warning"; }
    boolean e()          { return (license.d()); }

    p version() { return license.void_(); }

    /**
     * Maps license.long_() codes 1 through 6 to platform label keys looked up through RB; any
     * other code falls through to an empty string.
     */
    String b() {
        switch (license.long_()) {
            case 1:
                return RB.getString(this, "License.Platform.Win");
            case 2:
                return RB.getString(this, "License.Platform.Lin");
            case 3:
                return RB.getString(this, "License.Platform.Sol");
            case 4:
                return RB.getString(this, "License.Platform.Hpux");
            case 5:
                return RB.getString(this, "License.Platform.Mac");
            case 6:
                return RB.getString(this, "License.Platform.Multi");
        }
        return "";
    }

    String n()     { return ""; }
    /**
     * For example, if__5() true with else_() "oracle" gives 125000, while else_() "ibm" or if__5()
     * false gives 250000.
     */
    long g()   {
        if (license.if__5() && !license.else_().equals("ibm"))
            return 125000L;
        return 250000L;
    }
    boolean byte_()   { return true; }
	
    boolean char_()   { return true; }

    int void_()   { return 8; }
    boolean new_()   { return false; }
    boolean int_()   { return true; }
    boolean k()  { return true; }
    boolean f()  { return true; }
    boolean case_()  { return true; }
    /**
     * True only when license.case_() is exactly 5.
     */
    boolean m()  { return (license.case_() == 5); }
}
