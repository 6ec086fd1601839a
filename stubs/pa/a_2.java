// Stand-in for AppConvert's configuration, under its minified name: an ad-conversion service not served here.
package pa;

public class a_2 {
    public boolean i;
    public boolean m;
    public boolean p;
    public boolean n;

    public void i(boolean value) {
        i = value;
    }

    public void m(boolean value) {
        m = value;
    }

    public void p(boolean value) {
        p = value;
    }

    public void n(boolean value) {
        n = value;
    }
}
