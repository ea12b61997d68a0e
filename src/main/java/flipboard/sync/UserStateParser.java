/*
 * Parses one UserState from a line stream; when the response root holds state.data.tocSectionPages
 * and the state has user info, that list is attached to the user info before the state is
 * returned.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import flipboard.model.UserState;

final class UserStateParser extends ObjectLineStream {
    final UserStateRequest owner;
    
    UserStateParser(UserStateRequest owner, InputStream stream) {
        super(stream, true, true);
        this.owner = owner;
    }

    @Override
    public final Object parseObject() throws IOException {
        UserState state = buffer.readUserState();
        List tocSectionPages = (List) root.get("state.data.tocSectionPages");
        if (state.userInfo != null && tocSectionPages != null) {
            state.userInfo.setTocSectionPages(tocSectionPages);
        }
        return state;
    }
}
