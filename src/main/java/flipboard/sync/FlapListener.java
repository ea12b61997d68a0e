package flipboard.sync;

import flipboard.model.SectionResponse;

/**
 * ItemFetchTask's listener: onResult with the parsed page, or ObjectListener's onError.
 */
public interface FlapListener extends ObjectListener {
    void onResult(SectionResponse response);
}
