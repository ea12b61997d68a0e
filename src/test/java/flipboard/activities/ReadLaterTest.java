/*
 * Tests that the read-later settings screen lists its one service, starts that service's login for
 * a result and shows the row as linked once the result comes back. title reads the first row's
 * title from a freshly built row view.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import flipboard.Await;
import flipboard.app.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadLaterTest {
    @Test
    public void listsServicesAndLinksOne() throws Exception {
        LoginTest.signUp();
        ReadLaterActivity a = Robolectric.buildActivity(ReadLaterActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Read Later", title(list));
        shadowOf(list).performItemClick(0);
        // Tapping the row starts ServiceLoginActivity for a result, with request code 2 and the
        // service name in the "service" extra.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent login = started.intent;
        assertEquals("readlater", login.getStringExtra("service"));
        assertEquals(2, started.requestCode);

        ServiceLoginActivity s = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        ServiceLoginTest.login(s, "saver@example.com", "later1234");
        Await.until("linked", s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Handing RESULT_OK back makes the screen show the row as linked, with its checkbox on.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("Read Later (linked)", title(list));
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.settingsRowCheckbox)).isChecked());
    }

    static String title(ListView list) {
        // Building the row anew with a null convert view reads the adapter's current state rather
        // than an older view.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.settingsRowTitle)).getText().toString();
    }
}
