/*
 * Orders sections by ascending position: positions 3 and 5 compare as -2, so 3 sorts first.
 */
package flipboard.sync;

import java.util.Comparator;

final class SectionPosComparator implements Comparator {
	final SectionStore store;

	SectionPosComparator(SectionStore store) {
		this.store = store;
	}

	@Override
	public final int compare(Object object, Object object2) {
		Section section1 = (Section) object;
		Section section2 = (Section) object2;
		return section1.position - section2.position;
	}
}
