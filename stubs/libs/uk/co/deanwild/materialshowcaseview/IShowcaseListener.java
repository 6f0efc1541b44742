// Stand-in for the showcase library's hint listener: told when a hint is shown and dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView hint);

    void onShowcaseDismissed(MaterialShowcaseView hint);
}
