package com.brinonex.extra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.flyco.animation.BaseAnimatorSet;
import com.flyco.dialog.widget.base.BottomBaseDialog;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import mobi.dallario.Constants;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Logger;
import mobi.dallario.LoginActivity;
import mobi.dallario.MiControlActivity;
import mobi.dallario.R;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.ServerCmds;
import mobi.dallario.enums.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet that confirms one remote command for one device and sends it to the server through
 * ServerCommandTask. The target fields set in showCommand (command, deviceId, fName, devicename)
 * are read later by the task, so they must be set before a task starts.
 */
public class IOSTaoBaoDialog extends BottomBaseDialog<IOSTaoBaoDialog> {
    private static final String MY_TAG = IOSTaoBaoDialog.class.getSimpleName();
    private static final String TAG = "IOSTaoBaoDialog";
    private CircularProgressButton btnGo;
    private TextView cmdInfo;
    private EditText cmdLock;
    private EditText cmdMsg;
    private EditText cmdMsg1;
    private CheckBox enableLock;
    private CheckBox enableMsg;
    private TextView hdr;
    private TextView commandStatus;
    ServerCmds command;
    private ProgressDialog dialog;
    private String deviceId;
    private String deviceOwner;
    private String devicename;
    private CheckBox enableRinger;
    private CircularProgressButton btnYes;
    private CircularProgressButton btnNo;
    private String fName;
    private Context mContext;
    String lockCodeText;
    String lockDisplayMsg;
    String lockDisplayMsg1;
    String lockCodeText1;
    boolean isRingerOn;
    String locate;

    String MY_MY_TAG = IOSTaoBaoDialog.class.getSimpleName();

    public IOSTaoBaoDialog(Context paramContext) {
        super(paramContext);
    }

    private BaseAnimatorSet mWindowInAs;

    private BaseAnimatorSet mWindowOutAs;

    String countryCode = "";
    private String deviceLaungage = "";
    int app_version_code = 0;

    byte[] userLaungage_byte;
    byte[] deviceLaungage_byte;

    public IOSTaoBaoDialog(Context paramContext, View paramView) {
        super(paramContext, paramView);
        mContext = paramContext;
    }


    public View onCreateView() {
        View localView = View.inflate(mContext, R.layout.command_layout, null);

        hdr = ((TextView) localView.findViewById(R.id.cmdHdr));

        cmdInfo = ((TextView) localView.findViewById(R.id.cmdInfo));

        enableMsg = ((CheckBox) localView.findViewById(R.id.enableMsg));

        enableLock = ((CheckBox) localView.findViewById(R.id.enableLock));

        enableRinger = ((CheckBox) localView.findViewById(R.id.enableRinger));

        cmdMsg = ((EditText) localView.findViewById(R.id.cmdMsg));

        cmdMsg1 = ((EditText) localView.findViewById(R.id.cmdMsg1));

        cmdLock = ((EditText) localView.findViewById(R.id.cmdLock));


        btnGo = ((CircularProgressButton) localView.findViewById(R.id.btnGo));

        btnYes = ((CircularProgressButton) localView.findViewById(R.id.btnYes));

        btnNo = ((CircularProgressButton) localView.findViewById(R.id.btnNo));

        commandStatus = ((TextView) localView.findViewById(R.id.commandStatus));

        return localView;
    }

    /**
     * Counter for the ticker in doInBackground. From 30 it rises by one per tick, and the ticker
     * stops re-posting once it passes 90. Starting at 30, that is 61 ticks: the first after 10 ms
     * and then 60 × 800 ms, about 48 s.
     */
    int progress = 30;

    /**
     * CMD_SHARE opens a separate invite alert and leaves this dialog unshown. Every other command
     * shows this dialog for the given device. With paramBoolean true every input and checkbox is
     * cleared; with false the typed text is kept and only the status line is cleared.
     */
    public void showCommand(boolean paramBoolean, ServerCmds paramCommand, String paramName,
                            String devId, String ownerName, String name) {
        if (ServerCmds.CMD_SHARE.equals(paramCommand)) {
            Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Add");
            final AlertDialog alert11 = new AlertDialog.Builder(getContext()).create();
            alert11.setTitle(getContext().getResources().getString(R.string.alert));
            alert11.setMessage(getContext().getResources().getString(R.string.invite_another_user_to_join));

            alert11.setIcon(R.drawable.dallario_white_small);
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
            alert11.setButton(-1, getContext().getResources().getString(R.string.next), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String shareDetails = SelectQueries.getSetting(mContext, Settings.GROUP_SHARE_DETAILS);

                    JSONObject shareDetailJson = null;

                    // A parse failure leaves shareDetailJson null, and the fixed share text below
                    // is used instead; a missing text_share key falls back to the same text.
                    try {
                        shareDetailJson = new JSONObject(shareDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String shareText = shareDetailJson != null
                            ? shareDetailJson.optString("text_share", "Share Findly")
                            : "Share Findly";
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Findly");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    // The chooser makes the user pick a target app on every share.
                    mContext.startActivity(Intent.createChooser(shareIntent, "Share Findly via"));
                }
            });

            alert11.setButton(-2, getContext().getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert11.dismiss();
                }
            });

            alert11.show();

        } else {
            // show() runs first so that onCreateView has bound the view fields before resetViews
            // and the setError calls touch them.
            show();
            deviceOwner = ownerName;
            resetViews(paramBoolean);
            cmdLock.setError(null);
            cmdMsg.setError(null);
            cmdMsg1.setError(null);
            command = paramCommand;
            fName = paramName;
            devicename = name;
            deviceId = devId;
            // hdr text is still filled per command below, but the header stays hidden for every
            // command in this method.
            hdr.setVisibility(View.GONE);
            // The lock code box stays hidden. cmdMsg reappears only if enableMsg is still checked,
            // which can only happen when called with paramBoolean false, because true unchecks it
            // in resetViews.
            if (ServerCmds.CMD_LOCK.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Lock");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.lock_text)));
                cmdLock.setVisibility(View.GONE);
                enableMsg.setVisibility(View.VISIBLE);
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
                if (enableMsg.isChecked())
                    cmdMsg.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_RINGER.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Siren");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.siren_text)));
                hdr.setText(getContext().getResources().getString(R.string.run_a_siren) + paramName + getContext().getResources().getString(R.string.device));
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_SOS.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Seekie");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.seekie_text)));
                hdr.setText(getContext().getResources().getString(R.string.invoke_seekie) + paramName + getContext().getResources().getString(R.string.device));
                // Only SOS offers the ringer checkbox; its state becomes isRingerOn in
                // checkForValidation.
                enableRinger.setVisibility(View.VISIBLE);
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_UNDO.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Undo");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.undo_text)));
                hdr.setText(getContext().getResources().getString(R.string.undo_all_action) + paramName + getContext().getResources().getString(R.string.device));
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_HELP.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Remove");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.remove_text)));
                hdr.setText(getContext().getResources().getString(R.string.do_you_want) + paramName + getContext().getResources().getString(R.string.device));
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_SNEAKIE.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Peekie");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.peekie_text)));
                hdr.setText(getContext().getResources().getString(R.string.capture_a_peekie) + paramName + getContext().getResources().getString(R.string.device));
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_PLDR.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Locate");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.locate_text)));
                hdr.setText(getContext().getResources().getString(R.string.capture_location) + paramName + getContext().getResources().getString(R.string.device));
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            } else if (ServerCmds.CMD_WIPE.equals(paramCommand)) {
                Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Wipe");
                cmdInfo.setText(Html.fromHtml(getContext().getString(R.string.wipe_text)));
                hdr.setText(getContext().getResources().getString(R.string.proceed_wipe_for) + paramName + getContext().getResources().getString(R.string.device));
                btnGo.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * true resets the whole form, including btnGo progress back to 0. false keeps inputs and
     * checkbox states, so a retry can reuse what was typed.
     */
    private void resetViews(boolean paramBoolean) {
        if (paramBoolean) {
            btnGo.setProgress(0);
            btnNo.setVisibility(View.GONE);
            enableMsg.setVisibility(View.GONE);
            enableLock.setVisibility(View.GONE);
            enableRinger.setVisibility(View.GONE);
            cmdMsg.setVisibility(View.GONE);
            cmdMsg1.setVisibility(View.GONE);
            cmdLock.setVisibility(View.GONE);
            commandStatus.setVisibility(View.GONE);
            enableMsg.setChecked(false);
            enableLock.setChecked(false);
            enableRinger.setChecked(false);
            cmdMsg.setText("");
            cmdMsg1.setText("");
            cmdLock.setText("");
            commandStatus.setText("");
        } else {
            commandStatus.setVisibility(View.GONE);
            commandStatus.setText("");
        }
    }

    /**
     * Hides every input and the header while the command is being sent, leaving btnGo as the
     * progress display.
     */
    private void showCommandDialog() {
        enableMsg.setVisibility(View.GONE);
        enableLock.setVisibility(View.GONE);
        enableRinger.setVisibility(View.GONE);
        cmdMsg.setVisibility(View.GONE);
        cmdMsg1.setVisibility(View.GONE);
        cmdLock.setVisibility(View.GONE);
        hdr.setVisibility(View.GONE);
        commandStatus.setVisibility(View.GONE);
    }

    /**
     * Switches btnGo to its final state, 100 for success or -1 for error. In both cases btnGo then
     * becomes a close button. The error format takes two arguments, the command and the message.
     */
    @SuppressLint("StringFormatInvalid")
    private void showResultText(boolean paramBoolean, ServerCmds paramCommand, String paramString1) {
        commandStatus.setVisibility(View.VISIBLE);

        if (paramBoolean) {    //SUCCESS
            btnGo.setProgress(100);
            commandStatus.setText(String.format(mContext.getString(R.string.cmd_status_success), paramCommand.toString()));
            btnGo.setClickable(true);
            btnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithAnim();
                }
            });
        } else {    //ERROR
            btnGo.setProgress(-1);
            commandStatus.setText(String.format(mContext.getString(R.string.cmd_status_error), paramCommand.toString(), paramString1));
            btnGo.setClickable(true);
            btnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithAnim();
                }
            });
        }
    }


    /**
     * Wires the checkbox and Yes/No listeners on the views bound in onCreateView.
     */
    public void setUiBeforShow() {
        Log.d(MY_TAG, "inside setUiBeforeShow");
        enableMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking "message" shows the message box and moves focus into it; unchecking
                // hides it, but its text is kept.
                if (isChecked) {
                    cmdMsg.setVisibility(View.VISIBLE);
                    cmdMsg.requestFocus();
                } else {
                    cmdMsg.setVisibility(View.GONE);
                }
            }
        });
        enableLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            // Yes/No are hidden so the same confirmation cannot be tapped again while the command
            // runs.
            public void onClick(View v) {
                btnNo.setVisibility(View.GONE);
                btnYes.setVisibility(View.GONE);
                // Wipe sends nothing from here. It opens LoginActivity with the first entry of the
                // stored devices list, not with deviceId.
                if (command.equals(ServerCmds.CMD_WIPE)) {
                    JSONObject devicesJson = null;
                    JSONArray devicesJsonJSONArray = null;
                    JSONObject deviceDetails = null;

                    try {
                        devicesJson = new JSONObject(SelectQueries.getSetting(getContext(), Settings.DEVICE_INFO_JSON));
                        devicesJsonJSONArray = devicesJson.getJSONArray("devices");

                        // A missing setting key, a missing "devices" array or an empty array
                        // throws here and leaves deviceDetails null.
                        deviceDetails = devicesJsonJSONArray.getJSONObject(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // With no device details there is a toast and an early return, and
                    // LoginActivity is not opened.
                    if (deviceDetails == null) {
                        Toast.makeText(getContext(), "No device found", Toast.LENGTH_LONG).show();
                        return;
                    } else {    //get device details for open LoginActivity
                        String devId = deviceDetails.optString("device_id", "N.A");
                        String name = deviceDetails.optString("first_name", "N.A");
                        String deviceName = deviceDetails.optString("device_name", "N.A");

                        Intent iDashBrd = new Intent(getContext(), LoginActivity.class);
                        iDashBrd.putExtra("wipe", true);
                        iDashBrd.putExtra("devid", devId);
                        iDashBrd.putExtra("name", name);
                        iDashBrd.putExtra("deviceName", deviceName);

                        getContext().startActivity(iDashBrd);
                        dismiss();
                    }
                } else if (command.equals(ServerCmds.CMD_SOS)) {
                    cmdInfo.setVisibility(View.GONE);
                    hdr.setVisibility(View.GONE);
                    enableRinger.setVisibility(View.GONE);

                    final AlertDialog alert11 = new AlertDialog.Builder(getContext()).create();
                    alert11.setTitle(R.string.alert);
                    alert11.setMessage(getContext().getResources().getString(R.string.this_will_lock) + " " + fName + " " + devicename + " " + getContext().getResources().getString(R.string.and_reset_the));

                    alert11.setIcon(R.drawable.dallario_white_small);
                    alert11.setButton(-1, getContext().getResources().getString(R.string.reconfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            btnGo.setVisibility(View.VISIBLE);
                            btnGo.setProgress(0);
                            // Hides the soft keyboard before the progress animation starts.
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            if (btnGo.getProgress() == 0) {
                                // Validation fills the lock, message and ringer fields that the
                                // task reads; the task starts only when validation passes.
                                // enableRinger keeps its checked state after the dismiss above,
                                // and that is the value read here.
                                if (checkForValidation()) {
                                    /*
                                     * send command to server
                                     */
                                    ServerCommandTask task = new ServerCommandTask();
                                    task.execute();
                                }
                            } else if (btnGo.getProgress() == 100) {
                                dismiss();
                            } else if (btnGo.getProgress() == -1) {
                                showCommand(false, command, fName, deviceId, deviceOwner, devicename);
                                btnGo.setProgress(0);
                            }

                        }
                    });

                    alert11.setButton(-2, getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alert11.dismiss();
                        }
                    });

                    alert11.show();
                    dismiss();
                } else { // All other commands
                    btnGo.setVisibility(View.VISIBLE);
                    btnGo.setProgress(0);
                    // Same flow as the SOS reconfirm, without the extra alert.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    if (btnGo.getProgress() == 0) {
                        if (checkForValidation()) {
                            /*
                             * send command to server
                             */
                            ServerCommandTask task = new ServerCommandTask();
                            task.execute();
                        }
                    } else if (btnGo.getProgress() == 100) {
                        dismiss();
                    } else if (btnGo.getProgress() == -1) {
                        showCommand(false, command, fName, deviceId, deviceOwner, devicename);
                        btnGo.setProgress(0);
                    }
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }

        });
    }

    /**
     * Does nothing while dialog is null.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }


    /**
     * Fills the outputs read by ServerCommandTask and returns whether a send may start. The
     * outputs are cleared first so values from an earlier command never carry over. Commands not
     * listed here, such as CMD_WIPE or CMD_SIMCHANGE, return false, so no task runs for them.
     */
    private boolean checkForValidation() {

        Log.d(MY_TAG, "inside checkForValidation");


        lockCodeText = "";
        lockDisplayMsg = "";
        lockDisplayMsg1 = "";
        lockCodeText1 = "";
        isRingerOn = false;
        boolean isValid = false;

        if (ServerCmds.CMD_LOCK.equals(this.command)) {
            isValid = true;
            if (cmdLock.getText().toString().trim().length() == 0)
                lockCodeText = cmdLock.getText().toString().trim();
            else {
                cmdLock.setError(getContext().getResources().getString(R.string.enter_lock_of));
                btnGo.setVisibility(View.INVISIBLE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
                isValid = false;
            }

            // The optional display message must be 5 to 50 characters inclusive: a 4-character
            // message fails, 5 passes, 50 passes, 51 fails. Length is counted untrimmed.
            if (enableMsg.isChecked()) {
                if (cmdMsg.getText().toString().length() < 5) {
                    cmdMsg.setError(getContext().getResources().getString(R.string.enter_message_greater));
                    btnGo.setVisibility(View.INVISIBLE);
                    btnYes.setVisibility(View.VISIBLE);
                    btnNo.setVisibility(View.VISIBLE);
                    isValid = false;
                }
                if (cmdMsg.getText().toString().length() > 50) {
                    cmdMsg.setError(getContext().getResources().getString(R.string.enter_message_less_than));
                    btnGo.setVisibility(View.INVISIBLE);
                    btnYes.setVisibility(View.VISIBLE);
                    btnNo.setVisibility(View.VISIBLE);
                    isValid = false;
                }
                // lockDisplayMsg stays "" unless every check passed, and "" means no DISPLAY
                // command is added.
                if (isValid)
                    lockDisplayMsg = cmdMsg.getText().toString();
            }

        } else if (ServerCmds.CMD_RINGER.equals(this.command)) {
            isValid = true;

        } else if (ServerCmds.CMD_UNDO.equals(this.command)) {
            isValid = true;

        } else if (ServerCmds.CMD_SNEAKIE.equals(this.command)) {
            isValid = true;

        } else if (ServerCmds.CMD_HELP.equals(this.command)) {
            isValid = true;

        } else if (ServerCmds.CMD_PLDR.equals(this.command)) {
            isValid = true;

        } else if (ServerCmds.CMD_SOS.equals(this.command)) {
            isValid = true;
            // isRingerOn is sent as the SOS command_data "true" or "false".
            if (enableRinger.isChecked()) {
                isRingerOn = true;
            } else {
                isRingerOn = false;
            }
        }

        return isValid;
    }

    /**
     * Sends the current command to the server. The result is {status, message}, where status is
     * "success" or "error".
     */
    class ServerCommandTask extends AsyncTask<Void, Integer, String[]> {

        private JSONObject json;

        @Override
        protected String[] doInBackground(Void... params) {
            Log.d(MY_TAG, "inside doInBackground");

            // Starts as a generic error, so any path that does not overwrite it reports failure.
            String[] data = new String[2];
            data[0] = "error";
            data[1] = "Something went wrong!";

            Runnable progressTicker = null;
            HttpURLConnection httpClient = null;
            final Handler handler = new Handler(Looper.getMainLooper());

            try {
                URL url = new URL(Constants.serverUrl() + "/appdashboard/micontrols");
                Logger.d(TAG, url + ", command is " + command);

                httpClient = (HttpURLConnection) url.openConnection();
                // Progress steps are 5, 15 and 30, then the ticker climbs toward 91, then 90 when
                // the reply is read; -1 marks failure. onPostExecute later sets 100 or -1.
                publishProgress(5);
                //Reading sessid from DB and appending to cookie

                json = new JSONObject(SelectQueries.getSetting(getContext(), Settings.SESSION_DETAILS));
                // The Cookie value is "<session_name>=<sessid>". A missing key throws
                // JSONException, and the outer catch reports it as a connection error.
                String sessid = json.getString("session_name") + "=" + json.getString("sessid");
                String token = json.getString("token");

                httpClient.setDoInput(true);
                httpClient.setDoOutput(true);
                httpClient.setUseCaches(false);

                httpClient.setRequestMethod("POST");
                httpClient.setRequestProperty("Content-Type", "application/json"); // set header

                httpClient.setRequestProperty("X-CSRF-Token", token);
                httpClient.setRequestProperty("Cookie", sessid); // set header

                JSONObject mainJsonParam = new JSONObject();
                JSONObject jsonParam = new JSONObject();

                /*
                 * put device ID
                 */
                mainJsonParam.put("device_id", deviceId);
                publishProgress(15);

                // Each entry is {command, command_data}. LOCK may add a second DISPLAY entry.
                // Commands with no branch here send an empty list.
                JSONArray jsonArray2 = new JSONArray();

                if (ServerCmds.CMD_LOCK.equals(command)) {
                    /*
                     * lock phone
                     */
                    jsonParam.put("command", "LOCK");
                    jsonParam.put("command_data", lockCodeText);
                    jsonArray2.put(jsonParam);
                    if (!"".equals(lockDisplayMsg)) {
                        JSONObject h = new JSONObject();
                        h.put("command", "DISPLAY");
                        h.put("command_data", lockDisplayMsg);
                        jsonArray2.put(h);
                    }
                } else if (ServerCmds.CMD_RINGER.equals(command)) {
                    jsonParam.put("command", "SIREN");
                    jsonParam.put("command_data", "");
                    jsonArray2.put(jsonParam);
                } else if (ServerCmds.CMD_PLDR.equals(command)) {
                    jsonParam.put("command", "PLDR");
                    jsonParam.put("command_data", "");
                    jsonArray2.put(jsonParam);
                } else if (ServerCmds.CMD_SOS.equals(command)) {
                    if (isRingerOn) {
                        Log.d(MY_TAG, "isReingerOn :" + isRingerOn);
                        jsonParam.put("command", "SOS");
                        jsonParam.put("command_data", "true");
                    } else {
                        Log.d(MY_TAG, "else isReingerOn :" + isRingerOn);
                        jsonParam.put("command", "SOS");
                        jsonParam.put("command_data", "false");
                    }
                    jsonArray2.put(jsonParam);
                } else if (ServerCmds.CMD_UNDO.equals(command)) {

                    jsonParam.put("command", "UNDO");
                    jsonParam.put("command_data", "");
                    jsonArray2.put(jsonParam);

                } else if (ServerCmds.CMD_SNEAKIE.equals(command)) {
                    Log.d(MY_TAG, "sneaky");
                    jsonParam.put("command", "SNEAKIE");
                    jsonParam.put("command_data", "");
                    jsonArray2.put(jsonParam);
                } else if (ServerCmds.CMD_HELP.equals(command)) {
                    Log.d(MY_TAG, "help");
                    jsonParam.put("command", "REMOVE_DEVICE");
                    jsonParam.put("command_data", "");
                    jsonArray2.put(jsonParam);
                } else if (ServerCmds.CMD_SIMCHANGE.equals(command)) {
                    Log.d(MY_TAG, "CMD_SIMCHANGE");
                    jsonParam.put("command", "CMD_SIMCHANGE");
                    jsonParam.put("command_data", "");
                    jsonArray2.put(jsonParam);
                }

                // Country code and version code are best effort. On failure the previous field
                // values ("" and 0 at first) are sent. getSimCountryIso can return "" when there
                // is no SIM.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        countryCode = telephonyManager.getSimCountryIso().toUpperCase();
                        InsertQueries.setSetting(mContext, Settings.COUNTRY_CODE, countryCode);
                    } catch (Exception ex) {
                    }

                    try {
                        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        app_version_code = pInfo.versionCode;
                        InsertQueries.setSetting(mContext, Settings.APPVERSIONCODE, app_version_code);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // If this setting comes back null, getBytes below throws and the request ends in
                // the catch before anything is sent.
                String userLaungage = SelectQueries.getSetting(mContext, Settings.USERLANGUAGE);

                deviceLaungage = Locale.getDefault().getLanguage();

                deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                userLaungage_byte = userLaungage.getBytes("UTF-8");

                /*
                 * combine all JSON objects for endpoint data
                 */
                mainJsonParam.put("commands", jsonArray2)
                        .put("app_version_code", app_version_code)
                        .put("country_code", countryCode);


                Log.d(MY_MY_TAG, "mainJsonParam" + mainJsonParam);


                /*
                 * we got the data, publish to progr.bar
                 */
                publishProgress(30);
                // Runs on the main looper and moves the button one step every 800 ms while the
                // request blocks, so the user sees movement. The paths below remove it once the
                // reply arrives, and the error paths then publish -1.
                progressTicker = new Runnable() {
                    @Override
                    public void run() {
                        progress++;
                        publishProgress(progress);
                        if (progress <= 90) {
                            handler.postDelayed(this, 800);
                        } else {
                            handler.removeCallbacks(this);
                        }
                    }
                };
                handler.postDelayed(progressTicker, 10);

                DataOutputStream printout = new DataOutputStream(httpClient.getOutputStream());
                printout.writeBytes(mainJsonParam.toString());
                printout.flush();
                printout.close();

                // Only 200 is read as a reply. Within it, the body's status decides success, and
                // msg is forwarded in both cases.
                int rspStatusCode = httpClient.getResponseCode();
                StringBuffer response1 = new StringBuffer();
                Log.d(MY_TAG, "status code :" + rspStatusCode);
                if (rspStatusCode == 200) {
                    handler.removeCallbacks(progressTicker);
                    // Get the server response
                    BufferedReader reader = null;
                    String line = null;
                    reader = new BufferedReader(new InputStreamReader(httpClient.getInputStream(), "utf-8"));
                    while ((line = reader.readLine()) != null) {
                        response1.append(line);
                    }
                    /*
                     * we got the data, transport to process layer
                     */
                    publishProgress(90);
                    reader.close();

                    json = new JSONObject(response1.toString());
                    Log.d(MY_TAG, "json :" + json);

                    String status = json.optString("status");
                    String sts_msg = json.optString("msg");

                    if ("success".equals(status)) {
                        data[0] = "success";
                        data[1] = sts_msg;
                        Log.d(MY_TAG, "success" + json.toString());
                    } else {
                        data[0] = "error";
                        data[1] = sts_msg;
                    }
                } else {
                    handler.removeCallbacks(progressTicker);
                    publishProgress(-1);
                    data[0] = "error";
                    // Non-200 codes are turned into user text by Commons.getWSErrors.
                    data[1] = Commons.getWSErrors(mContext, rspStatusCode);
                }
                httpClient.disconnect();

            } catch (Exception e) {
                Log.d(MY_TAG, "inside catch");
                /*
                 * error occured
                 */
                handler.removeCallbacks(progressTicker);
                publishProgress(-1);
                data[0] = "error";
                data[1] = "Please check if internet connection is available!";
                if (httpClient != null) httpClient.disconnect();
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            Log.d(MY_TAG, "inside PreExecute");
            super.onPreExecute();
            // Progress 1 puts the button into its progress state before the first update arrives.
            btnGo.setProgress(1);
            showCommandDialog();
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // The refresh flag is cleared whatever the outcome.
            MiControlActivity.isRefreshOn = false;
            Log.d(MY_TAG, "inside PostExecute");
            // A null or short result is shown as a generic send error.
            if (result != null && result.length > 1) {
                String status = result[0];
                String text = result[1];
                if ("success".equalsIgnoreCase(status)) {
                    showResultText(true, command, text);
                } else {

                    showResultText(false, command, text);
                }
            } else {
                showResultText(false, command, "Error sending command.");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first value is used; -1 shows the button's error state.
            btnGo.setProgress(values[0]);
        }
    }

    @Override
    protected BaseAnimatorSet getWindowInAs() {
        // Created once and reused for every show.
        if (mWindowInAs == null) {
            mWindowInAs = new WindowsInAs();
        }
        return mWindowInAs;
    }

    @Override
    protected BaseAnimatorSet getWindowOutAs() {
        if (mWindowOutAs == null) {
            mWindowOutAs = new WindowsOutAs();
        }
        return mWindowOutAs;
    }


    /**
     * Scales the view from 1 to 0.8 and tilts it 0→10° over 200 ms, then 10→0° in 150 ms starting
     * at 200 ms. It also lifts the view by 10% of the screen height: on a 1920 px screen that is
     * 1920 × -0.1 = -192 px.
     */
    class WindowsInAs extends BaseAnimatorSet {

        @Override
        public void setAnimation(View view) {
            ObjectAnimator rotationX2 = ObjectAnimator.ofFloat(view, "rotationX", 10f, 0f).setDuration(150);
            rotationX2.setStartDelay(200);

            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f).setDuration(350),
                    ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f).setDuration(350),
                    ObjectAnimator.ofFloat(view, "rotationX", 0f, 10f).setDuration(200),
                    rotationX2,
                    ObjectAnimator.ofFloat(view, "translationY", 0f, mDisplayMetrics.heightPixels * -0.1f).setDuration(350)
            );
        }
    }

    /**
     * Reverses WindowsInAs: scale 0.8 back to 1 and lift back to 0, with the same tilt-and-return.
     */
    class WindowsOutAs extends BaseAnimatorSet {

        @Override
        public void setAnimation(View view) {
            ObjectAnimator rotationX2 = ObjectAnimator.ofFloat(view, "rotationX", 10f, 0f).setDuration(150);
            rotationX2.setStartDelay(200);

            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f).setDuration(350),
                    ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f).setDuration(350),
                    ObjectAnimator.ofFloat(view, "rotationX", 0f, 10f).setDuration(200),
                    rotationX2,
                    ObjectAnimator.ofFloat(view, "translationY", mDisplayMetrics.heightPixels * -0.1f, 0f).setDuration(350)
            );
        }
    }


}
