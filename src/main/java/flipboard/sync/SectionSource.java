/*
 * Lets MetadataStore find and update its owner's row and notify the owner after loading.
 */
package flipboard.sync;

/**
 * A row of the database that owns a MetadataStore: its row id, its table, and the hook run after
 * its metadata is loaded.
 */
public interface SectionSource {
    int getNumericId();

    String getType();

    void loadPlaceHolderState();
}
