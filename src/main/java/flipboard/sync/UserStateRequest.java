/*
 * A social state task for user state: both fetch methods call SocialStateTask.execute with the
 * kind user, and parseResponse reads one UserState through UserStateParser.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

import flipboard.model.StateResponse;
import flipboard.model.UserState;

final class UserStateRequest extends SocialStateTask {
    final ApiService service2;

    @Override
    protected final StateResponse parseResponse(InputStream stream) throws IOException {
        return (UserState) new UserStateParser(this, stream).readObject();
    }

    UserStateRequest(ApiService service, SectionStore store) {
        super(service, store);
        this.service2 = service;
    }

    /**
     * Fetches by numeric id, without a revision.
     */
    public final SocialStateTask fetchUserById(int userId, ObjectListener listener) {
        return super.execute("user", userId, listener);
    }

    public final SocialStateTask fetchUserState(UserState userState, ObjectListener listener) {
        // Uses the id and revision of an existing state, so userState.userInfo must not be null.
        return super.execute("user", userState.userInfo.id.toString(), userState.getRevision(), listener);
    }
}
