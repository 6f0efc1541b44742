// Stand-in for the showcase library's hint listener: told when a hint is shown and dismissed.
// An abstract class, not an interface, so a(findViewById(..)) on the hint builder stays unambiguous.
package d.a.a.a;

public abstract class d_2 {
    public abstract void a(f hint);

    public abstract void b(f hint);
}
