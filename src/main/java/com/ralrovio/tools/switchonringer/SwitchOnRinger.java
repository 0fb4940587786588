/*
 * Settings screen for the SMS code that the receiver compares incoming messages against. On
 * creation it loads the code from the "smsPref" preferences, saving and showing a default when
 * none or an empty one is stored, and on API 23+ it sends the user to the do-not-disturb access
 * settings and asks for SMS permissions. Editing is a two-state toggle keyed on the mode button's
 * label: "Change Code" unlocks the field, the next click saves it, and discard restores the saved
 * value and relocks the field.
 */
package com.ralrovio.tools.switchonringer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class SwitchOnRinger extends AppCompatActivity {

    /**
     * An incoming SMS of exactly this text turns the ringer on until the user saves another code.
     */
    private static final String DEFAULT_SMS_CODE = "ringeron";
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private EditText smsCode;
    private Button modeButton;
    private Button discardButton;
    private ImageView imgUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_on_ringer);

        smsCode=findViewById(R.id.smsCodeTxt);
        modeButton=findViewById(R.id.modeBtn);
        discardButton=findViewById(R.id.discardBtn);
        imgUpdated=findViewById(R.id.imgUpd);

        //codes on loading of page

        pref = getApplicationContext().getSharedPreferences("smsPref",
                Context.MODE_PRIVATE);
        // Kept in a field and reused by setCustomPreference for every save.
        this.editor = pref.edit();

        String currentSmsCode=pref.getString("smsCode",null);
        //display the saved code on edit text
        if("".equals(currentSmsCode) || currentSmsCode==null){
            // if no SMS code in shared pref then set default
            editor.putString("smsCode",DEFAULT_SMS_CODE);
            smsCode.setText(DEFAULT_SMS_CODE);
            // commit writes synchronously, so the default is stored before this method goes on.
            editor.commit();
        }
        else {
            smsCode.setText(currentSmsCode);
        }

        //Following code is for API 23+ only
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

            Toast.makeText(getApplicationContext(),"SDK VERSION HIGH ACCESSED",Toast.LENGTH_LONG).show();

            //check whether Notification poicy permission is allowed or not
            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Changing the ringer mode while do-not-disturb is on needs notification policy
            // access, so the settings page opens only when that access is missing; the user must
            // grant it there.
            setPolicyAccess(notificationManager);



            //check/request READ SMS and RECEIVE SMS permissions
            requestSmsPermission();

        }


    }


    /**
     * The button label holds the state: with "Change Code" the click unlocks the field and shows
     * discard; with any other label, such as "Update Code" after unlocking, the click saves.
     */
    public void updateCodeButtonClicked(View v) {

        if (("Change Code").equals(modeButton.getText().toString())) {
            // click to enable changes in edittext
            modeButton.setText("Update Code");
            smsCode.setEnabled(true);
            imgUpdated.setVisibility(View.GONE);
            discardButton.setVisibility(View.VISIBLE);
        } else {
            //save changes to the shared pref
            setCustomPreference();
        }
    }
    private void setCustomPreference() {
        //added try for error handling
        try {
            String message="";

            // An empty field is not saved: nothing is written, the buttons stay in edit mode, and
            // the toast below explains why.
            if (!"".equals(smsCode.getText().toString())) {
                editor.putString("smsCode", smsCode.getText().toString());
                Toast.makeText(getApplicationContext(), "SMS code updated to " + smsCode.getText().toString(), Toast.LENGTH_LONG).show();
                modeButton.setText("Change Code");
                smsCode.setEnabled(false);
                imgUpdated.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.GONE);
                editor.commit();

                // hide the "updated" image again after 3 seconds
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Waiting on a background thread keeps the 3-second delay off the UI
                            // thread; the view change must then go back through runOnUiThread. An
                            // interrupt just ends the wait early.
                            sleep(3000);
                        } catch (InterruptedException e) {

                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgUpdated.setVisibility(View.GONE);
                            }
                        });
                    }
                };
                thread.start();
            }
            else {
                message="No SMS Code Entered, hence it will not be updated!";
            }

            if (!"".equals(message)) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
            pref = null;
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Drops any unsaved edit by reloading the stored code, then returns the buttons to the locked
     * state.
     */
    public void discardChanges(View v){
        pref = getApplicationContext().getSharedPreferences("smsPref",
                Context.MODE_PRIVATE);
        smsCode.setText(pref.getString("smsCode",null));
        smsCode.setEnabled(false);
        discardButton.setVisibility(View.GONE);
        modeButton.setText("Change Code");
        pref=null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setPolicyAccess(NotificationManager notificationManager) {
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent= new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            startActivity(intent);
        }
    }

    private void requestSmsPermission(){
        String permission= Manifest.permission.READ_SMS;
        int grant= ContextCompat.checkSelfPermission(this,permission);
        // READ_SMS and RECEIVE_SMS are requested together whenever either is missing, under
        // request code 1.
        if (grant!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,Manifest.permission.RECEIVE_SMS)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{permission,Manifest.permission.RECEIVE_SMS},1);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestcode,@NonNull String permission[],@NonNull int[] grant_results){
        super.onRequestPermissionsResult(requestcode,permission,grant_results);
        if(requestcode==1){
            // Only the first result, READ_SMS, is checked, so the toast reports on that permission
            // alone.
            if(grant_results.length > 0 && grant_results[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getApplicationContext(),"SMS read permission granted",Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getApplicationContext(),"SMS permission not granted",Toast.LENGTH_SHORT).show();

            }
        }
    }
}
