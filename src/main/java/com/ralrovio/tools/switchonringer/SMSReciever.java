/*
 * Listens for incoming SMS broadcasts and, when the body of the first message part equals the code
 * saved under "smsCode" in the "smsPref" preferences, switches the ringer to normal mode at the
 * ring stream's maximum volume. The code is written by the SwitchOnRinger screen into the same
 * preferences file, so both must use the same file name and key.
 */
package com.ralrovio.tools.switchonringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class SMSReciever extends BroadcastReceiver {

    public static final String SMS_BUNDLE = "pdus";
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private Context mContext;
    private AudioManager am=null;

    @Override
    public void onReceive(Context context, Intent intent) {
        pref = context.getSharedPreferences("smsPref", Context.MODE_PRIVATE);
        // Null until a code has been saved; equals(null) is false, so no message matches in that
        // case.
        String smsCode = pref.getString("smsCode", null);
        if(am==null) {
            // Fetched once and kept in the field for later broadcasts handled by this instance.
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            /* Get Messages */
            Object pdus = intentExtras.get(SMS_BUNDLE);
            if (!(pdus instanceof Object[])) {
                return;
            }
            Object[] sms = (Object[]) pdus;
            // only the first message part is checked
            for (int i = 0; i < 1 && i < sms.length; ++i) {
                /* Parse Each Message */
                if (!(sms[i] instanceof byte[])) {
                    continue;
                }
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
                if (smsMessage == null || smsMessage.getMessageBody() == null) {
                    continue;
                }

                String sourceSMSCode = smsMessage.getMessageBody();
                smsMessage.getOriginatingAddress();
                if(sourceSMSCode.equals(smsCode)){

                    // Stops this ordered broadcast from reaching receivers of lower priority.
                    this.abortBroadcast();
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    // Flag 0 sets the volume without showing volume UI or playing a sound.
                    am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(
                            AudioManager.STREAM_RING), 0);
                    Toast.makeText(context,"RINGER MODE ACTIVATED",Toast.LENGTH_SHORT).show();
                }
            }


        }
    }
}
