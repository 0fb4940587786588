/*
 * Robolectric tests of the SwitchOnRinger activity's code screen, which keeps the trigger code
 * under "smsCode" in the private "smsPref" preferences. A mode button toggles the code field
 * between locked and editable, and a discard button drops an edit. Outcomes are reported through
 * toasts. Each test starts a fresh activity through setup(), then looks up its views by id through
 * the small helpers. Preferences written in one activity stay visible to the next start() in the
 * same test, and the first test relies on that.
 */
package com.ralrovio.tools.switchonringer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwitchOnRingerTest {

    /**
     * Reads the store the assertions expect the activity to write; it lives in the application, so
     * it outlives any single activity.
     */
    private SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("smsPref", Context.MODE_PRIVATE);
    }

    private SwitchOnRinger start() {
        // setup() runs create, start and resume, so the layout is inflated and the permission
        // request has been made before the test looks.
        return Robolectric.buildActivity(SwitchOnRinger.class).setup().get();
    }

    private EditText field(SwitchOnRinger a) { return a.findViewById(R.id.smsCodeTxt); }
    private Button mode(SwitchOnRinger a) { return a.findViewById(R.id.modeBtn); }
    private View discard(SwitchOnRinger a) { return a.findViewById(R.id.discardBtn); }
    private View image(SwitchOnRinger a) { return a.findViewById(R.id.imgUpd); }

    @Test
    public void startShowsSavedOrDefaultCodeAndAsksForAccess() {
        SwitchOnRinger a = start();
        assertEquals("ringeron", field(a).getText().toString());
        assertEquals("ringeron", pref().getString("smsCode", null));
        // The saved code is shown read-only until the mode button is clicked.
        assertFalse(field(a).isEnabled());
        assertEquals(Manifest.permission.READ_SMS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // the receiver needs RECEIVE_SMS, asked for even when READ_SMS is already granted
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECEIVE_SMS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        assertTrue(Arrays.asList(shadowOf(start()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECEIVE_SMS));
        shadowOf(a).getNextStartedActivity(); // the permission request, started last
        // The second started activity, after the permission request, opens the notification policy
        // access settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        // commit() writes synchronously, so the activity started next reads the new code at
        // startup.
        pref().edit().putString("smsCode", "wakeup").commit();
        assertEquals("wakeup", field(start()).getText().toString());
    }

    @Test
    public void changeCodeEnablesEditing() {
        SwitchOnRinger a = start();
        // The first click switches to edit mode: the field is enabled, the button is relabelled,
        // discard is shown and the image is hidden.
        mode(a).performClick();
        assertTrue(field(a).isEnabled());
        assertEquals("Update Code", mode(a).getText().toString());
        assertEquals(View.VISIBLE, discard(a).getVisibility());
        assertEquals(View.GONE, image(a).getVisibility());
    }

    @Test
    public void updateCodeSavesItAndEmptySavesNothing() throws InterruptedException {
        SwitchOnRinger a = start();
        mode(a).performClick();
        // An empty code on update is rejected with a toast, and the stored value stays "ringeron".
        field(a).setText("");
        mode(a).performClick();
        assertEquals("No SMS Code Entered, hence it will not be updated!", ShadowToast.getTextOfLatestToast());
        assertEquals("ringeron", pref().getString("smsCode", null));

        field(a).setText("wakeup");
        mode(a).performClick();
        assertEquals("wakeup", pref().getString("smsCode", null));
        assertEquals("SMS code updated to wakeup", ShadowToast.getTextOfLatestToast());
        assertEquals("Change Code", mode(a).getText().toString());
        assertFalse(field(a).isEnabled());
        assertEquals(View.GONE, discard(a).getVisibility());
        assertEquals(View.VISIBLE, image(a).getVisibility());
        // The image hides itself after a delay, so this loop sleeps in real time and idles the
        // looper up to 50 times, about 5 seconds in all, stopping as soon as the image is gone.
        for (int i = 0; i < 50 && image(a).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, image(a).getVisibility());
    }

    @Test
    public void discardRestoresSavedCode() {
        SwitchOnRinger a = start();
        mode(a).performClick();
        field(a).setText("typo");
        // Discard reverts the field to the saved code rather than keeping the typed text, and
        // relocks it.
        discard(a).performClick();
        assertEquals("ringeron", field(a).getText().toString());
        assertFalse(field(a).isEnabled());
        assertEquals(View.GONE, discard(a).getVisibility());
        assertEquals("Change Code", mode(a).getText().toString());
    }

    @Test
    public void permissionAnswerIsToasted() {
        SwitchOnRinger a = start();
        String[] sms = {Manifest.permission.READ_SMS};
        // The callback is invoked directly with one permission, and the toast text follows the
        // grant result.
        a.onRequestPermissionsResult(1, sms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("SMS read permission granted", ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(1, sms, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("SMS permission not granted", ShadowToast.getTextOfLatestToast());
    }
}
