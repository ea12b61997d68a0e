/*
 * Runs a request whose address comes from the subclass and passes the outcome to a callback.
 * execute is final, so subclasses change only the URL.
 */
package flipboard.sync;

import java.io.IOException;

import flipboard.json.EventParams;

/**
 * A request whose subclass supplies only the URL (service xAuth login, profile update). The
 * one-line result object goes to the UrlCallback.
 */
abstract class UrlTask extends FlapTask {
    /**
     * Must be assigned before execute runs, because the constructor leaves it null.
     */
    UrlCallback callback;

    UrlTask(ApiService api, SectionStore store) {
        super(api, store);
    }

    protected abstract String buildUrl();

    @Override
    protected final void execute() {
        EventParams result;
        try {
            // The URL is built on each run, just before the request is sent.
            result = AccountRequestTask.request(this, buildUrl());
        } catch (IOException e) {
            // The exception's message may be null. The return keeps onSuccess from also being
            // called after a failure.
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess(result);
    }
}
