package coldfusion.license;

import coldfusion.util.RB;

final class EditionD extends g {

    p license = null;

    EditionD() {
        // Zeroed default so every accessor has a non-null license.
        license = new p(0,0,0,false);
    }

    EditionD(p license) {
        this.license = license;
    }

    boolean if__2()    { return license.h(); }
    int c()          { return 11; }
    String j()       { return RB.getString(this, "License.Edition-d"); }
    boolean goto_()        { return license.f(); }
    /**
     * Empty when if__2() is false, otherwise the multi-platform label.
     */
    String b()     { return (if__2())? RB.getString(this,"License.Platform.Multi"):""; }
    String n()     { return ""; }
    long g()   { return 10000L; }
    boolean byte_()   { return true; }
    boolean case_()  { return true; }
    int void_()   { return 1; }
    boolean new_()   { return true; }
    boolean char_()   { return true; }
    boolean int_()   { return true; }
}
