package flipboard.sync;

/**
 * An action that can be applied to the section store.
 */
interface SectionAction {
	/**
	 * Returns true if state changed as a result of this action.
	 */
	boolean execute();
}
