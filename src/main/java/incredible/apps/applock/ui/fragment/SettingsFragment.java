/*
 * Builds the app-lock settings screen from a preference XML resource and wires each preference to
 * its effect: saving values through PreferenceSettings, starting or stopping the overlay service,
 * reloading the lock through LockService, and sending state broadcasts after a 500 ms delay. Most
 * list preferences share one summary listener. For the lock type, passcode length and security
 * question, that listener can reject the change and open SetLockActivity or an answer dialog
 * instead. Those activities report back through onActivityResult, keyed by request codes 2, 3 and
 * ACTIVATION_REQUEST, which then applies the list value and summary. The uninstall protection
 * switch is driven by the live DevicePolicyManager admin state.
 */
package incredible.apps.applock.ui.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.receiver.DeviceAdminReceiver;
import incredible.apps.applock.receiver.LockDisabledReceiver;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

/**
 * Shows settings UI as a Fragment
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Assigned in onCreate and read by the admin switch listener, the uninstall click and
     * onActivityResult, so all of those depend on onCreate having run first.
     */
    private ComponentName mDeviceAdminReceiver;
    private DevicePolicyManager mDevicePolicyManager;

    // request code for the device admin activation screen
    private static final int ACTIVATION_REQUEST = 47;


    public SettingsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findPreference call below, because the preference keys exist only
        // once the XML is inflated.
        addPreferencesFromResource(R.xml.pref_general);

        // time before relocking setting
        bindPreferenceSummaryToValue(findPreference("relock_timeout"));

        // Binding runs the listener at once, so if the current question has no saved answer, the
        // answer dialog can open while the fragment is still being created.
        bindPreferenceSummaryToValue(findPreference("sequestion"));

        // show alarm alert
        bindPreferenceSummaryToValue(findPreference("alert_loudness"));
        bindPreferenceSummaryToValue(findPreference("alert_attempt"));
        bindPreferenceSummaryToValue(findPreference("alert_time"));
        bindPreferenceSummaryToValue(findPreference("intruder_attempt"));

        Reprint.initialize(getActivity());
        // Only when fingerprint hardware is present and a fingerprint is enrolled does the
        // fingerlock switch take its default and enabled state from the stored flag.
        if(getActivity() instanceof Activity && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
            boolean fingerPrintEnable = PreferenceSettings.isFingerPrintEnable(getActivity());
            try {
                final Preference fingerlock = findPreference("fingerlock");
                fingerlock.setDefaultValue(fingerPrintEnable);
                fingerlock.setEnabled(fingerPrintEnable);
            } catch (Exception e) {
            }
        }


        // enable/disable applock
        findPreference("applock_state").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The switch value is converted through toString and Boolean.valueOf, so "true"
                // becomes true and any other text becomes false.
                OverlayService.startStop(getActivity(), Boolean.valueOf(newValue.toString()));
                PreferenceSettings.saveEnable(getActivity(), Boolean.valueOf(newValue.toString()));
                // The activity is captured now because the delayed runnable may run after the
                // fragment has detached, when getActivity could return null.
                final Activity activity = getActivity();
                // Sent 500 ms after the new flag has been saved, with the new switch value in the
                // "state" extra.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", Boolean.valueOf(newValue.toString())));
                    }
                }, 500);


                // If the user enables the lock without usage access granted, a notification is
                // shown, but the switch still turns on because the listener returns true.
                if(newValue.toString().equals("true") && !AppListHelper.isPackageAccessPermitted(getActivity())) {
                    LockDisabledReceiver.showNotification(getActivity());
                }
                return true;
            }
        });


        // reload lock on change of passcode shuffling
        findPreference("suffle_passcode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Activity activity = getActivity();
                // The framework stores the new value only after this listener returns true, so the
                // reload is posted 500 ms later instead of running inline.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                LockService.reloadLock(activity);
                            }
                        }, 500);
                return true;
            }
        });

        bindPreferenceSummaryToValue(findPreference("lock_type"));
        bindPreferenceSummaryToValue(findPreference("passcode_length"));

        findPreference("change_lock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request code 1 has no branch in onActivityResult, so the result of this reset is
                // not acted on here.
                startActivityForResult(SetLockActivity.getIntentForReset(getActivity()), 1);
                return false;
            }
        });



        Preference pref = findPreference("user_answer_pop");
        // The summary shows the stored answer for the currently selected question.
        pref.setSummary(PreferenceSettings.getUserAnswer());
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlert(getActivity(), PreferenceSettings.getQuestionIndex());
                return false;
            }
        });


        // Below Android N only, the notification switch defaults from
        // DeviceUtils.isKillableDevice, and the off-text changes on such devices.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            SwitchPreference showNotificationPref = (SwitchPreference) findPreference("show_notification");
            showNotificationPref.setDefaultValue(DeviceUtils.isKillableDevice());
            showNotificationPref.setSwitchTextOff(DeviceUtils.isKillableDevice() ? R.string.pref_desc_show_notification_huawei : R.string.pref_desc_show_notification_off);
            showNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    PreferenceSettings.setShowNotification(getActivity(), Boolean.valueOf(newValue.toString()));
                    final Activity activity = getActivity();
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the enable broadcast, this one is limited to this
                                    // package and carries the stored enable flag rather than the
                                    // switch value.
                                    activity.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", PreferenceSettings.isEnable()).setPackage(activity.getPackageName()));
                                }
                            }, 500);
                    return true;
                }
            });
        }


        mDevicePolicyManager = (DevicePolicyManager)getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(getActivity(), DeviceAdminReceiver.class);

        final SwitchPreference adminPreference = (SwitchPreference)findPreference("uninstall_protection");
        // The switch is set from the real admin state on every create, so it also reflects admin
        // changes made outside this screen.
        adminPreference.setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        adminPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = Boolean.valueOf(newValue.toString());
                // Turning the switch on returns false, so it stays off until onActivityResult
                // rereads isAdminActive after the system screen closes.
                if(value && !mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                    // Launch the activity to have the user enable our admin.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getActivity().getString(R.string.pref_explain_device_admin));
                    startActivityForResult(intent, ACTIVATION_REQUEST);
                    return false;
                }
                else if(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver) && !value) {
                    mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                    return true;
                }
                // Reached when the requested value already matches the admin state, for example
                // turning off while admin is inactive, and the change is rejected.
                return false;
            }
        });

        findPreference("uninstall_applock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Android will not uninstall a package while it is an active device admin, so
                    // the admin is removed and the switch cleared before the delete intent is
                    // sent.
                    if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                        mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                        adminPreference.setChecked(false);
                    }
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                }
                return false;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch follows the actual admin state whether the user accepted or declined
        // activation.
        if (requestCode == ACTIVATION_REQUEST) {
            ((SwitchPreference)findPreference("uninstall_protection")).setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
            return;
        } else if (requestCode == 3){
            ListPreference listPreference = (ListPreference)findPreference("passcode_length");

            if (resultCode == Activity.RESULT_OK) {
                // The list index is the stored length minus 4, e.g. length 6 gives index 2. A
                // negative index falls back to the "4 Digit" summary.
                int index = PreferenceSettings.getPasscodeLengthValue() - 4;
                listPreference.setValueIndex(index);
                listPreference.setSummary(index >= 0 ? listPreference.getEntries()[index] : "4 Digit");
                LockService.reloadLock(getActivity());
            }else{
                // On cancel, the listener had already returned false, so the list keeps its old
                // value while the stored length is marked invalid.
                PreferenceSettings.invalidPasscodeLength();
            }
        } else if(requestCode == 2) {
            ListPreference listPreference = (ListPreference)findPreference("lock_type");
            if (resultCode == Activity.RESULT_OK) {
                // The stored lock style is the list index. The shared listener is then rerun with
                // the persisted string to refresh the summary and the dependent preferences.
                listPreference.setValueIndex(PreferenceSettings.getLockStyleType());
                sBindPreferenceSummaryToValueListener.onPreferenceChange(listPreference, PreferenceManager.getDefaultSharedPreferences(listPreference.getContext()).getString(listPreference.getKey(), ""));
            }
        }
    }



    /**
     * Opens a dialog to enter the answer for the question at index, which must be a valid position
     * in pref_questions_list_titles.
     */
    private void showAlert(final Activity context, final int index) {
        final String[] questions = context.getResources().getStringArray(R.array.pref_questions_list_titles);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(questions[index]);

        final View view = context.getLayoutInflater().inflate(R.layout.layout_edit, null);
        builder.setView(view);

        final EditText editText = view.findViewById(R.id.et_answer);
        final String savedAnswer = PreferenceSettings.getUserAnswer(index);
        editText.setText(savedAnswer);

        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String answer = editText.getText().toString().trim();
                PreferenceSettings.saveUserAnswer(answer, index);

                // With no earlier answer, this question is also made the selected one. That covers
                // the case where the sequestion listener rejected the change in order to open this
                // dialog.
                if(savedAnswer == null || savedAnswer.isEmpty()) {
                    PreferenceSettings.saveQuestionIndex(index);
                    ((ListPreference) findPreference("sequestion")).setValueIndex(index);
                    findPreference("sequestion").setSummary(questions[index]);
                }

                // The summary shows the trimmed text, so leading or trailing spaces typed here
                // never appear.
                findPreference("user_answer_pop").setSummary(answer);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.btn_cancel, null);


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Dialog buttons exist only after the dialog is shown, which is why the enable
                // logic sits in onShow.
                if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Save starts disabled when there is no saved answer and turns on once the
                    // field is non-empty. Text of only spaces enables it and then saves an empty
                    // string after trimming.
                    positiveButton.setEnabled(!(savedAnswer == null || savedAnswer.isEmpty()));

                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if(s != null)
                                positiveButton.setEnabled(!s.toString().isEmpty());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {}
                    });
                }
            }
        });
        dialog.show();
    }


    /**
     * display summery of value to the preference
     */
    private void bindPreferenceSummaryToValue(Preference preference) {

        // The listener is attached for later changes and then called once with the stored string,
        // or "" if none, so the summary is right on first display.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));

    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {


        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For list preferences this is the entry value string, which is matched against
            // entryValues below.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when nothing matches, for example "" on first run,
                // and the summary then becomes "None".
                final int index = listPreference.findIndexOfValue(stringValue);

                final CharSequence summary = index >= 0
                        ? listPreference.getEntries()[index]
                        : "None";

                // Index 0 is checked against the recovery pattern and index 1 against the recovery
                // passcode. If the chosen style has none stored, SetLockActivity opens with
                // request 2 and the change is rejected until onActivityResult applies it.
                if(preference.getKey().equals("lock_type")) {
                    if(index == 1 && PreferenceSettings.getRecoveryPasscode() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 1), 2);
                        return false;
                    } else if(index == 0 && PreferenceSettings.getRecoveryPattern() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 0), 2);
                        return false;
                    }

                    findPreference("change_lock").setSummary(getString(R.string.pref_description_change_lock, summary.toString()));
                    // Only the controls for the selected style stay enabled: stealth pattern for
                    // index 0, passcode length and shuffle for index 1.
                    findPreference("steath_pattern").setEnabled(index == 0);
                    findPreference("passcode_length").setEnabled(index == 1);
                    findPreference("suffle_passcode").setEnabled(index == 1);
                    // The stored style has not been updated yet, so this comparison detects a real
                    // change and reloads only then.
                    if (index != PreferenceSettings.getLockStyleType()) {
                        LockService.reloadLock(getActivity());
                    }
                } else if(preference.getKey().equals("passcode_length")) {
                    // Entries map to lengths from 4 upward, e.g. index 2 gives 6 digits. Under the
                    // passcode style with no passcode of that length, a number reset opens with
                    // request 3 and the change is rejected.
                    final int length = index + 4;
                    if(PreferenceSettings.getRecoveryPasscode(length) == null && PreferenceSettings.getLockStyleType() == 1) {
                        startActivityForResult(SetLockActivity.getIntentNumberReset(getActivity(), length), 3);
                        return false;
                    }
                    // The reload compares against the stored length before it is overwritten by
                    // setPasscodeLength.
                    if(length != PreferenceSettings.getPasscodeLengthValue()) {
                        LockService.reloadLock(getActivity());
                    }
                    PreferenceSettings.setPasscodeLength(length);
                } else if(preference.getKey().equals("sequestion")) {
                    // A question with no saved answer opens the answer dialog and rejects the
                    // change. The dialog's save then selects the question.
                    String answer = PreferenceSettings.getUserAnswer(index);
                    Preference userAnswerPref = findPreference("user_answer_pop");

                    if(answer == null || answer.isEmpty()) {
                        showAlert(getActivity(), index);
                        return false;
                    } else {
                        userAnswerPref.setSummary(answer);
                    }

                } else if(preference.getKey().equals("relock_timeout")) {
                    // The stored relock value is compared as text with the chosen entry value.
                    // Only a real change is saved and followed 500 ms later by a package-limited
                    // broadcast.
                    String old = PreferenceSettings.getRelock(getActivity())+"";
                    String newVal = listPreference.getEntryValues()[index].toString();
                    if(!old.equals(newVal)) {
                        PreferenceSettings.setRelock(getActivity(), newVal);
                        final Activity activity = getActivity();
                        new Handler().postDelayed(
                                new Runnable() {
                            @Override
                            public void run() {
                                activity.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(activity.getPackageName()));
                            }
                        }, 500);
                    }
                }

                // Early returns above skip this line, so a rejected change keeps its previous
                // summary.
                preference.setSummary(summary);

            } else {
                // For other preference types, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the framework store the new value.
            return true;
        }
    };
}
