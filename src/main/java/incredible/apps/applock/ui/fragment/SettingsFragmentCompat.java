/*
 * Builds the app-lock settings screen from an XML preference resource and keeps each bound list
 * preference's summary in step with its stored value. A shared change listener checks lock type,
 * passcode length and security-question choices. When the chosen option has no saved secret yet,
 * it opens SetLockActivity or an answer dialog and rejects the change. onActivityResult then
 * applies the value once SetLockActivity returns OK. Other listeners start or stop the overlay
 * service, reload the lock service, and switch device-admin status, which backs uninstall
 * protection and the uninstall shortcut. Several changes reach other components through broadcasts
 * posted 500 ms later.
 */
package incredible.apps.applock.ui.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import incredible.apps.applock.R;
import incredible.apps.applock.receiver.DeviceAdminReceiver;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.PreferenceSettings;

public class SettingsFragmentCompat extends PreferenceFragmentCompat {

    /**
     * Request code for the system device-admin activation screen; onActivityResult tells it apart
     * from codes 2 and 3, which are used for SetLockActivity results.
     */
    private static final int ACTIVATION_REQUEST = 47;
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mDeviceAdminReceiver;
    /**
     * Shared listener that bindPreferenceSummaryToValue attaches and also calls directly to set up
     * summaries; returning false rejects the new value, so the stored preference stays as it was.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not among the entry values, for
                // example the empty string passed on first bind when nothing is stored, so the
                // summary stays "None".
                int index = listPreference.findIndexOfValue(stringValue);
                CharSequence summary = "None";
                if (index >= 0) summary = listPreference.getEntries()[index];
                // Index 0 is paired with the pattern recovery value and the stealth-pattern
                // option, index 1 with the passcode recovery value and the passcode options.
                if (preference.getKey().equals("lock_type")) {
                    // Switching to a type with no saved recovery value first sends the user to set
                    // one; request code 2 brings the result to onActivityResult, which sets the
                    // list value and reruns this listener.
                    if (index == 1 && PreferenceSettings.getRecoveryPasscode() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 1), 2);
                        return false;
                    } else if (index == 0 && PreferenceSettings.getRecoveryPattern() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 0), 2);
                        return false;
                    } else {
                        // Only reached when the chosen type already has its secret, so the
                        // dependent options are enabled to match: the stealth option for 0, the
                        // length and shuffle options for 1.
                        findPreference("change_lock").setSummary(getString(R.string.pref_description_change_lock, summary.toString()));
                        findPreference("steath_pattern").setEnabled(index == 0);
                        findPreference("passcode_length").setEnabled(index == 1);
                        findPreference("suffle_passcode").setEnabled(index == 1);
                        // The lock service is reloaded only when the chosen index differs from the
                        // stored lock style type.
                        if (index != PreferenceSettings.getLockStyleType()){
                            LockService.reloadLock(getActivity());
                        }
                    }
                } else if (preference.getKey().equals("passcode_length")) {
                    // The entry index maps to a digit count by adding 4: index 0 gives 4 and index
                    // 2 gives 6; an unmatched value (index -1) gives 3.
                    int length = index + 4;
                    // A passcode of the new length is demanded only while the passcode type (1) is
                    // active; otherwise the length is just stored. Request code 3 handles the
                    // return.
                    if (PreferenceSettings.getRecoveryPasscode(length) == null
                            && PreferenceSettings.getLockStyleType() == 1) {
                        startActivityForResult(SetLockActivity.getIntentNumberReset(getActivity(), length), 3);
                        return false;
                    }
                    if (length != PreferenceSettings.getPasscodeLengthValue()){
                        LockService.reloadLock(getActivity());
                    }
                    // Saved here as well as by the list preference itself once true is returned
                    // below.
                    PreferenceSettings.setPasscodeLength(length);
                } else if (preference.getKey().equals("sequestion")) {
                    // Each question index has its own stored answer; an empty one opens the answer
                    // dialog and rejects the change, and a save in that dialog sets the list value
                    // itself.
                    String userAnswer = PreferenceSettings.getUserAnswer(index);
                    Preference userAnswerPref = findPreference("user_answer_pop");
                    if (userAnswer.isEmpty()) {
                        showAlert(getActivity(), index);
                        return false;
                    }else {
                        userAnswerPref.setSummary(userAnswer);
                    }
                } else if (preference.getKey().equals("relock_timeout")) {
                    // The stored relock value is turned into a string so it can be compared with
                    // the chosen entry value.
                    String oldRelock = "" + PreferenceSettings.getRelock(getActivity());
                    // Uses the raw entry value rather than the display summary, since that is what
                    // setRelock stores.
                    String newRelock = listPreference.getEntryValues()[index].toString();
                    if (!oldRelock.equals(newRelock))    {
                        PreferenceSettings.setRelock(getActivity(), newRelock);
                        final Activity activity = getActivity();
                        // The broadcast goes out half a second later and only to this package; the
                        // Activity is captured first because getActivity() can return null once
                        // the fragment is detached.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(activity.getPackageName()));
                            }
                        } ,500);
                    }
                }

                // Set the summary to reflect the new value.
                preference.setSummary(summary);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference persist the new value.
            return true;
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each findPreference below needs its key to exist in this resource, or it returns null.
        addPreferencesFromResource(R.xml.pref_generalcompat);

        // Each bind attaches the shared listener and runs it at once with the stored string, so
        // summaries and enabled states are right when the screen first shows.
        bindPreferenceSummaryToValue(findPreference("relock_timeout"));
        bindPreferenceSummaryToValue(findPreference("sequestion"));
        bindPreferenceSummaryToValue(findPreference("alert_loudness"));
        bindPreferenceSummaryToValue(findPreference("alert_attempt"));
        bindPreferenceSummaryToValue(findPreference("alert_time"));
        bindPreferenceSummaryToValue(findPreference("intruder_attempt"));


        // Master switch: the overlay service is started or stopped and the flag saved at once,
        // while the broadcast with the new state follows 500 ms later. Any exception is swallowed
        // and the switch still accepts the value.
        findPreference("applock_state").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                try {
                    OverlayService.startStop(getActivity(), Boolean.valueOf(newValue.toString()));
                    PreferenceSettings.saveEnable(getActivity(), Boolean.valueOf(newValue.toString()));
                    final Activity activity = getActivity();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", Boolean.valueOf(newValue.toString())));
                        }
                    } ,500);
                }catch (Exception e){ /*Empty*/}
                return true;
            }
        });
        // The reload runs after this listener has returned true and the new shuffle value has been
        // saved.
        findPreference("suffle_passcode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                final Activity activity = getActivity();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockService.reloadLock(activity);
                    }
                }, 500);

                return true;
            }
        });
        // The lock_type bind calls findPreference on change_lock, steath_pattern, passcode_length
        // and suffle_passcode to set their summary and enabled state.
        bindPreferenceSummaryToValue(findPreference("lock_type"));
        bindPreferenceSummaryToValue(findPreference("passcode_length"));

        findPreference("change_lock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request code 1 has no branch of its own in onActivityResult. Returning false
                // from the click does not stop the activity from opening.
                startActivityForResult(SetLockActivity.getIntentForReset(getActivity()), 1);
                return false;
            }
        });

        // Shows the current question's answer as the summary; a click opens the answer dialog for
        // the saved question index.
        Preference preference = findPreference("user_answer_pop");
        preference.setSummary(PreferenceSettings.getUserAnswer());
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlert(getActivity(), PreferenceSettings.getQuestionIndex());
                return false;
            }
        });
        // The uninstall-protection switch starts from the real device-admin state rather than from
        // its stored preference value.
        mDevicePolicyManager = (DevicePolicyManager) getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(getActivity(), DeviceAdminReceiver.class);
        final SwitchPreferenceCompat adminPreference = (SwitchPreferenceCompat) findPreference("uninstall_protection");
        adminPreference.setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        adminPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = Boolean.valueOf(newValue.toString());
                // Turning protection on needs the system activation screen, so the change is
                // rejected here and onActivityResult sets the switch from the actual outcome.
                if (checked && !mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)){
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,mDeviceAdminReceiver);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getActivity().getString(R.string.pref_explain_device_admin));
                    startActivityForResult(intent, ACTIVATION_REQUEST);
                    return false;
                }else if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver) && !checked){
                    mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                    return true;
                }
                // The other cases (already active and checked, or inactive and unchecked) leave
                // the switch as it is.
                return false;
            }
        });
        findPreference("uninstall_applock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Admin rights are dropped before asking to remove the package, because
                    // Android will not uninstall an app that is an active device admin.
                    if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)){
                        mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                        adminPreference.setChecked(false);
                    }
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                }catch (Exception e){ /*Empty*/ }
                return false;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result code, the switch is re-read from DevicePolicyManager.
        if (requestCode == ACTIVATION_REQUEST ){
            ((SwitchPreferenceCompat)findPreference("uninstall_protection")).setChecked(
                    mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        }else if (requestCode == 3) {
            ListPreference preference = (ListPreference) findPreference("passcode_length");
            if (resultCode == Activity.RESULT_OK){
                // Reverses the mapping in the listener: a stored length of 5 gives index 1.
                int index = PreferenceSettings.getPasscodeLengthValue() - 4;
                preference.setValueIndex(index);
                preference.setSummary(index >= 0 ? preference.getEntries()[index] : "4 Digit");
            }else {
                // Runs when the passcode screen was cancelled or failed, so the new length is not
                // kept.
                PreferenceSettings.invalidPasscodeLength();
            }
        } else if (requestCode == 2) {
            ListPreference preference = (ListPreference) findPreference("lock_type");
            if (resultCode == Activity.RESULT_OK){
                // The list takes the stored lock type, and the listener reruns with the stored
                // value so summaries and enabled options update.
                preference.setValueIndex(PreferenceSettings.getLockStyleType());
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
            }
        }
    }

    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                sharedPreferences.getString(preference.getKey(), ""));
    }

    /**
     * Dialog for the answer to the question at index; its save button stays off until text is
     * typed, unless an answer is already saved.
     */
    private void showAlert(final Activity context, final int index) {
        final String[] questions = context.getResources().getStringArray(R.array.pref_questions_list_titles);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(questions[index]);
        View editView = context.getLayoutInflater().inflate(R.layout.layout_edit, null);
        builder.setView(editView);
        final EditText editText = editView.findViewById(R.id.et_answer);
        // An empty saved answer means this question had none, so saving also makes it the selected
        // question.
        final String savedAnswer = PreferenceSettings.getUserAnswer(index);
        editText.setText(savedAnswer);

        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onTextChanged checks the untrimmed text, so input of only spaces enables the
                // button yet is saved as an empty answer.
                String value = editText.getText().toString().trim();
                PreferenceSettings.saveUserAnswer(value, index);
                if (savedAnswer.isEmpty()) {
                    PreferenceSettings.saveQuestionIndex(index);
                    ((ListPreference) findPreference("sequestion")).setValueIndex(index);
                    findPreference("sequestion").setSummary(questions[index]);
                }
                findPreference("user_answer_pop").setSummary(value);
                dialog.dismiss();
            }
        })
                .setNegativeButton(R.string.btn_cancel, null);
        final AlertDialog dialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the enabling logic is attached in
        // the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(savedAnswer != null && !savedAnswer.isEmpty());
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s != null) {
                                button.setEnabled(!s.toString().isEmpty());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }
        });
        dialog.show();
    }
}
