// Stand-in for OpenInstall's install adapter, under its minified name: an attribution service not served here.
package jb;

public abstract class a_2 {
    public abstract void b(kb.a_2 appData);
}
