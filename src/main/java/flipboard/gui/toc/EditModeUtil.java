/*
 * Decides whether a TOC page's tiles may flip: false unless the page's parent is a TocLayout that
 * is activated, not editing, and showing that page.
 */
package flipboard.gui.toc;

import flipboard.gui.TOCPage;

/**
 * When a tile of a TOC page may flip to its new content: the page is the one shown, its screen is
 * in front, and the TOC is not being edited.
 */
public final class EditModeUtil {
    private EditModeUtil() {
    }

    public static boolean isFlippable(TOCPage page) {
        TocLayout toc = page.getParent() instanceof TocLayout ? (TocLayout) page.getParent() : null;
        return toc != null && toc.isActivated() && !toc.isEditing() && toc.currentTocPage() == page;
    }
}
