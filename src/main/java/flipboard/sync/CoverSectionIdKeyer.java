/*
 * A key function that maps a Section to its sectionId; it is used to comma-join the cover sections
 * for the updateFeed request.
 */
package flipboard.sync;

import flipboard.util.KeyFunction;

final class CoverSectionIdKeyer implements KeyFunction {
    final FeedUpdateTask owner;
    
    CoverSectionIdKeyer(FeedUpdateTask owner) {
        this.owner = owner;
    }
    
    @Override
    public final String toKey(Object object) {
        return ((Section) object).sectionId;
    }
}
