/*
 * Robolectric test that drives the SMS receiver end to end: it builds the activity so a code is
 * stored, silences the ringer, then delivers two SMS broadcasts and checks that the ringer changes
 * only for the message whose body matches the stored code. The receive helper wraps a raw PDU in
 * an SMS_RECEIVED intent and drains the main looper, so the receiver has finished before each
 * assertion runs.
 */
package com.ralrovio.tools.switchonringer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SMSRecieverTest {

    // GSM SMS-DELIVER PDUs from 5551234, 7-bit bodies "hello" and "ringeron"
    private static final String HELLO = "00040781551532F400006221810000000005E8329BFD06";
    private static final String RINGERON = "00040781551532F400006221810000000008F2B4FB5C96BFDD";

    private void receive(Context app, String pdu) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The "pdus" extra is an Object array of byte arrays, one per message part; each message
        // here is a single part.
        sms.putExtra("pdus", new Object[] {HexFormat.of().parseHex(pdu)});
        app.sendOrderedBroadcast(sms, null);
        // The ordered broadcast is only queued; idling the main looper runs the receiver, and
        // without it the asserts would still see the old ringer state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsWithSavedCodeTurnsRingerOn() {
        Robolectric.buildActivity(SwitchOnRinger.class).setup(); // saves the default code
        Context app = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from silent mode and zero ring volume makes both the mode change and the volume
        // change observable.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

        receive(app, HELLO);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));

        receive(app, RINGERON);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        // A match must also raise ring volume to the stream maximum, not just switch the mode.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("RINGER MODE ACTIVATED", ShadowToast.getTextOfLatestToast());
    }
}
