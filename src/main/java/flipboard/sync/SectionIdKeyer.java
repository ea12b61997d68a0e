package flipboard.sync;

import flipboard.util.KeyFunction;

/**
 * Keys each SectionUpdate by its section id for the "sections" URL parameter.
 */
final class SectionIdKeyer implements KeyFunction {
    final FeedUpdateTask owner;
    
    SectionIdKeyer(FeedUpdateTask owner) {
        this.owner = owner;
    }
    
    @Override
    public final String toKey(Object object) {
        return ((SectionUpdate) object).section.sectionId;
    }
}
