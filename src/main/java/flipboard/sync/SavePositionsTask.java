/*
 * Writes each section's position into its sections row, for the list held by the runnable that
 * created this task.
 */
package flipboard.sync;

import android.content.ContentValues;

import java.util.List;

final class SavePositionsTask extends DatabaseOperation {
	final SectionPositionsRunnable runnable;

	SavePositionsTask(SectionPositionsRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public final void perform() {
		for (Section section : (List<Section>) runnable.sections) {
			ContentValues values = new ContentValues();
			values.put("pos", section.position);
			// Only the pos column changes, matched by numericId; a row that was not updated is
			// skipped without a log.
			if(update(values, "id = ?", new String[] { String.valueOf(section.numericId) })){
				SectionStore.log.info( "set db section pos: %s: %d ", section.title, section.position);
			}
		}
	}
}
