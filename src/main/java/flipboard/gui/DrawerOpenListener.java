/*
 * Runs when the drawer opens and asks the hosting ContentDrawerActivity to refresh its pages. The
 * drawer's context must therefore be that activity.
 */
package flipboard.gui;

import flipboard.activities.ContentDrawerActivity;

/**
 * Posted when the drawer opens: its pages show the rows the content guide holds now.
 */
final class DrawerOpenListener implements Runnable {
    final ContentDrawer drawer;

    DrawerOpenListener(ContentDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public final void run() {
        ((ContentDrawerActivity) drawer.getContext()).refreshPages();
    }
}
