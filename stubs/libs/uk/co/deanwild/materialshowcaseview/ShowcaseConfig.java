// Stand-in for the showcase library's sequence config: the delay before each hint of a sequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delayMs) {
        delay = delayMs;
    }
}
