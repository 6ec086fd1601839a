// Stand-in for OpenInstall's wake-up adapter, under its minified name: an attribution service not served here.
package jb;

public abstract class d_2 {
    public abstract void b(kb.a_2 appData);
}
