/*
 * An object line stream that reads each object of a userInfo response as a UserInfo from the
 * inherited buffer.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

final class UserInfoParser extends ObjectLineStream {
    final UserInfoTask owner;
    
    UserInfoParser(UserInfoTask owner, InputStream stream) {
        super(stream, true, true);
        this.owner = owner;
    }

    @Override
    public final Object parseObject() throws IOException {
        return buffer.readUserInfo();
    }
}
