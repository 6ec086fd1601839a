// Stand-in for OpenInstall's app data, under its minified name: an attribution service not served here.
package kb;

public class a_2 {
    /** The channel code. */
    public final String a;
    /** The bind data. */
    public final String b;

    public a_2(String a, String b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return "AppData{channel=" + a + ", data=" + b + "}";
    }
}
