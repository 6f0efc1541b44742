// Stand-in for the showcase library's sequence config: the delay before each hint of a sequence.
package d.a.a.a;

public class i {
    long delay;

    public void a(long delayMs) {
        delay = delayMs;
    }
}
