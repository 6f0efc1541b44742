// Stand-in for the support library's ActionBarDrawerToggle, as this app calls it: a toolbar
// navigation button that opens and closes the DrawerLayout stand-in.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawer;
    private final Toolbar toolbar;
    private final int openDesc;
    private final int closeDesc;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openDesc, int closeDesc) {
        this.drawer = drawer;
        this.toolbar = toolbar;
        this.openDesc = openDesc;
        this.closeDesc = closeDesc;
    }

    public void onDrawerOpened(View drawerView) {
        toolbar.setNavigationContentDescription(closeDesc);
    }

    public void onDrawerClosed(View drawerView) {
        toolbar.setNavigationContentDescription(openDesc);
    }

    public void syncState() {
        // A fixed platform icon here; ActionBarDrawerToggle draws an animated hamburger-to-arrow
        // icon.
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationContentDescription(openDesc);
        // Clicks do nothing until syncState runs here; the support toggle wires the toolbar button
        // in its constructor.
        toolbar.setNavigationOnClickListener(v -> {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                drawer.openDrawer(Gravity.START);
            }
        });
    }
}
