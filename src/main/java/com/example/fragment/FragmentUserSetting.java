/*
 * Shows and edits the signed-in account's settings, reading the account name, nickname, passcode
 * state and toggle flags from the private "mypref" preferences into views when the view is built.
 * Listeners are wired in onResume: switches flip stored "1"/"0" flags, and the auto-unlock flag
 * also starts or stops ConnectionService based on active device ids from DatabaseImp. Password and
 * nickname dialogs check input locally before handing it to background update tasks. Logout wipes
 * preferences and database records. onAttach must run first because every later step reads
 * preferences through the stored activity.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.security.PinEntryView;
import com.example.services.ConnectionService;
import com.example.tasks.UpdateNicknameTask;
import com.example.tasks.UpdatePasswordTask;
import com.example.util.DefaultExceptionHandler;
import com.evvoro.main.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting activity is cast to DeviceManageActivity by the share button and the passcode
 * toggle, so this fragment only works inside that activity.
 */
@SuppressLint({ "ValidFragment", "HandlerLeak", "SimpleDateFormat", "NewApi" })
public class FragmentUserSetting extends Fragment {
	// Set in onAttach and used by onCreate and every handler; it is null until attachment, so none
	// of them may run earlier.
	private Activity activity;
	// Static, so the value read in onCreateView is shared by all instances; logout and both update
	// tasks use it.
	private static String username;
	// Seeds the nickname edit dialog; setNickname lets other code replace it after an update.
	private String nickname;
	private String password;
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	private TextView usernameView;
	private TextView nicknameView;
	private Button bt_share;
	private Button bt_logout;
	private Switch pattern_vibra_switch;
	private TextView tv_current_verson;
	private TextView tv_reset_passcode;
	private View lastLine;
	private Switch unlock_pattern_switch;
	private ImageButton password_edit;
	private ImageButton nickname_edit;
	private Switch tb_passcode_setting;
	ProgressDialog pd;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_setting, null);
		usernameView = (TextView) view.findViewById(R.id.username);
		nicknameView = (TextView) view.findViewById(R.id.nickname);
		bt_share = (Button) view.findViewById(R.id.bt_share);
		bt_logout = (Button) view.findViewById(R.id.bt_logout);
		// Every setting on this screen lives in the one "mypref" file, so the keys read here are
		// the same ones the handlers below write.
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
  		username = sharedPref.getString("username", "");
  		nickname = sharedPref.getString("nickname", "");
  		password = sharedPref.getString("password","");
  		usernameView.setText(username);
  		nicknameView.setText(nickname);
  		
  		//ImageButton's background is changed by it's pressed state
  		//ImageView's background isn't changed by it's pressed state
  		password_edit = (ImageButton) view.findViewById(R.id.password_edit);
  		nickname_edit = (ImageButton) view.findViewById(R.id.nickname_edit);
  		tb_passcode_setting=(Switch)view.findViewById(R.id.tb_passcode_switch);
   		String passcode = sharedPref.getString("passcode", "");
   		// Any non-empty stored passcode counts as set; an empty string or missing key leaves the
   		// switch off and makes the reset entry unclickable.
   		tb_passcode_setting.setChecked(passcode.equals("")?false:true);
   		tv_reset_passcode = (TextView) view.findViewById(R.id.tv_update_passcode);
   		tv_reset_passcode.setClickable(passcode.equals("")?false:true);
   		tv_current_verson=(TextView)view.findViewById(R.id.tv_current_verson);
   		// Fallback label that stays only if the package lookup throws.
   		String versionName = "无版本信息";
   		try {
   			PackageInfo pi=view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0);
   			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
   		tv_current_verson.setText(versionName);
   		lastLine = view.findViewById(R.id.lastLine);
   		// With no passcode both the reset row and its divider line are hidden; the else branch
   		// leaves lastLine at whatever visibility the layout gives it.
   		if(passcode.equals("")){
   			tv_reset_passcode.setVisibility(View.GONE);
   			lastLine.setVisibility(View.GONE);
   		} else {
   			tv_reset_passcode.setVisibility(View.VISIBLE);
   		}
   		
   		String vibration = sharedPref.getString("vibration", "");
   		String unlock_auto = sharedPref.getString("unlock_auto", "");
   		pattern_vibra_switch = (Switch) view.findViewById(R.id.tb_vibra_switch);
   		unlock_pattern_switch = (Switch) view.findViewById(R.id.unlock_pattern_switch);
   		// Only the exact string "1" counts as on, so a missing key, "" and "0" all show the switch
   		// off. These setChecked calls happen before onResume attaches listeners, so loading state
   		// does not fire the toggle handlers.
   		pattern_vibra_switch.setChecked(vibration.equals("1"));
   		unlock_pattern_switch.setChecked(unlock_auto.equals("1"));
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
        String username = sharedPref.getString("username", "");
        String password = sharedPref.getString("password","");
        
        // Installs a process-wide handler for uncaught exceptions on all threads, built with the
        // credentials read just above; this relies on onAttach having already set activity.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler (activity.getApplicationContext(), username, password));
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Attached on every resume; each call replaces the previous listener instead of adding
		// another.
		pattern_vibra_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isChecked is ignored: the handler flips the stored value, which matches the
				// switch only because onCreateView seeded the switch from the same key.
				onToggleVibraClicked();
			}
		});
		unlock_pattern_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onToggleUnlockClicked();
			}
		});
		tb_passcode_setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onTogglePasscodeClicked();
			}
		});
		bt_share.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Log.i("Info", "Share button clicked");
				((DeviceManageActivity) activity).initOnekeyShare();
				((DeviceManageActivity) activity).getOks().show(activity.getApplicationContext());
			}
		});
		
		bt_logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title="账号登出";
				String message = "为保证您的账户安全，所有本地数据信息，包括临时密码等将全部被清除";
				// The positive button wipes all preferences, local database records and the push
				// account alias, then finishes the activity; the negative button has no listener
				// and just dismisses.
				AlertDialog ad = new AlertDialog.Builder(activity, R.style.PDTheme)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
								SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
						        SharedPreferences.Editor editor = sharedPref.edit();
								// clear removes every key, including passcode and the toggle
								// flags, so a later load shows all switches off.
								editor.clear();
								editor.commit();
								DatabaseImp db =new DatabaseImp(activity);
								db.open();
								db.clearRecord();
								db.close();
								
								// username is the static field read in onCreateView, so it still
								// holds the old account name after the preferences were cleared.
								MiPushClient.unsetUserAccount(activity, username, null);
								 
								activity.finish();
				         }
				       }
				).setNegativeButton(R.string.negative, null).show();
				
				// The title divider is looked up by name only after show(), when the dialog's
				// views exist; getIdentifier returns 0 and findViewById null when the theme lacks
				// it, hence the null check.
				int dividerId = ad.getContext().getResources()
				    .getIdentifier("android:id/titleDivider", null, null);
				View divider = ad.findViewById(dividerId);
				if (divider != null)
					divider.setBackgroundColor(getResources().getColor(R.color.theme));
			}
		});
		
		password_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity, R.style.DTheme);
				dialog.setContentView(R.layout.prompts_pw);
				dialog.setTitle("更新密码");
				final EditText cpwInput = (EditText) dialog.findViewById(R.id.editcpwInput);
				final EditText npwInput = (EditText) dialog.findViewById(R.id.editnpwInput);
				final EditText npwcInput = (EditText) dialog.findViewById(R.id.editnpwcInput);
				
				// The lookaheads require at least one digit and one lowercase letter anywhere, and
				// .{8,20} bounds the total length; "abc12345" matches, while "ABC12345" (no
				// lowercase), "abcdefgh" (no digit) and any 21-character string fail.
				final Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z]).{8,20})");
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
				dialogButtonOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String cpw = cpwInput.getText().toString();
						String npw = npwInput.getText().toString();
						Matcher matcher = pattern.matcher(npw);
						String npwc = npwcInput.getText().toString();
						
						// Checks run in order: empty fields, then format, then confirmation. Only
						// the first failing rule is reported, and the task starts only when all
						// pass. The current password is checked only for emptiness here.
						if(cpw.equals("") || npw.equals("") || npwc.equals("")){
							Toast.makeText(activity, "输入不能为空", Toast.LENGTH_SHORT).show();
						} else {
							if(!matcher.matches()){
								Toast.makeText(activity, "输入密码为8-20位,包含字母和数字", Toast.LENGTH_SHORT).show();
							} else {
								if(!npw.equals(npwc)){
									Toast.makeText(activity, "密码输入不一致", Toast.LENGTH_SHORT).show();
								} else {
									try {
			    						// The dialog and pd go to the task; this handler does not
			    						// dismiss the dialog itself on the success path.
			    						new UpdatePasswordTask(activity, username, cpw, npw, v, pd, dialog).execute();
			    					} catch(Exception e) {
			    						Log.e("FragmentUserSetting", e.toString());
			    					}
								}
							}
						}
					}
				});

				Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
		
		nickname_edit.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity, R.style.DTheme);
				dialog.setContentView(R.layout.prompts_nickname);
				dialog.setTitle("更新昵称");
				final EditText userInput = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
				userInput.setText(nickname);
				// Puts the cursor after the existing text; with no stored nickname the value is ""
				// and the position is 0.
				userInput.setSelection(nickname.length());
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
				// Accepts 2 to 10 characters, each a CJK unified ideograph in U+4E00–U+9FA5 or an
				// ASCII letter. "ab" passes, while "a1", "a" and anything with spaces or
				// punctuation fail.
				final Pattern pattern = Pattern.compile("[\u4e00-\u9fa5a-zA-Z]{2,10}");
				dialogButtonOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Matcher matcher = pattern.matcher(userInput.getText().toString());
						// The empty check comes first so an empty box gets its own message, though
						// the pattern would also reject it.
						if(userInput.getText().toString().equals("")){
							Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
						} else {
							if (!matcher.matches()) {
								Toast.makeText(activity, "昵称应为2-10位中英文", Toast.LENGTH_SHORT).show();
							} else {
								final String nnickname = userInput.getText().toString();
								try {
		    						// Receives the old nickname and the new one, along with this
		    						// fragment and nicknameView.
		    						new UpdateNicknameTask(activity, FragmentUserSetting.this, username, password, nickname, nnickname, nicknameView, v, pd, dialog).execute();
		    					} catch (Exception e) {
		    						Log.e("FragmentUserSetting", e.toString());
		    					}
							}
						}
					}
				});

				Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
	}
	// Flips the stored "vibration" flag: a missing key, "" or "0" becomes "1", and "1" becomes
	// "0". commit writes synchronously on the calling thread.
	private void onToggleVibraClicked() {
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
		String vibration = sharedPref.getString("vibration", "");
		if (!vibration.equals("1")){
			editor.putString("vibration", "1");
		} else {
			editor.putString("vibration", "0");
		}
		editor.commit();
	}
	
	// Starts ConnectionService only when the database lists at least one active device id for the
	// stored username; with none, a running service is left alone.
	public void startConnectionService(){
		//Start ConnectionService
		DatabaseImp db = new DatabaseImp(activity);
		db.open();
		String client_email = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE).getString("username", "");
		LinkedList<String> active_device_ids = db.getActiveIds(client_email);
		// The database is closed right after the query; the returned list is used afterwards.
		db.close();
		if(active_device_ids.size() > 0){
			Intent intent_startService = new Intent(activity.getBaseContext(), ConnectionService.class);
			if(activity.startService(intent_startService) == null){
				activity.startService(intent_startService);
			}
		}
	}
	
	// Stops the service unconditionally; stopping one that is not running has no effect.
	public void stopConnectionService(){
		activity.stopService(new Intent(activity.getBaseContext(), ConnectionService.class));
	}
	
	// Same flip as the vibration toggle, with a side effect. For example, stored "" writes "1" and
	// calls startConnectionService, while stored "1" writes "0" and stops the service. The write
	// is committed only after the service call returns.
	private void onToggleUnlockClicked() {
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
		String unlock_auto = sharedPref.getString("unlock_auto", "");
		
		if (!unlock_auto.equals("1")){
			editor.putString("unlock_auto", "1");
			
			//Start ConnectionService
			startConnectionService();
		} else {
			editor.putString("unlock_auto", "0");
			
			//Stop ConnectionService
			stopConnectionService();
		}
		editor.commit();
	}
	
	// Picks the PinEntryView action from whether a passcode is stored: none gives "setupPasscode",
	// otherwise "removePasscode". Nothing is written to preferences here, so the switch change
	// itself is not saved; the stored passcode changes only through PinEntryView.
	public void onTogglePasscodeClicked() {
        SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        String passcode = sharedPref.getString("passcode", "");
        if(passcode.equals("")){
            final Intent intent = new Intent(activity, PinEntryView.class);
            intent.putExtra("SECURITY_ACTION", "setupPasscode");
            intent.putExtra("ACTIVITY_FROM", activity.getLocalClassName());
            // The fragment name comes from DeviceManageActivity's main layout and tells
            // PinEntryView which screen started it, alongside the activity name.
            intent.putExtra("FRAGMENT_NAME", ((DeviceManageActivity)activity).getMainLayout().getFragment().getClass().getSimpleName());
            startActivity(intent);
        } else {
            final Intent intent = new Intent(activity, PinEntryView.class);
            intent.putExtra("SECURITY_ACTION", "removePasscode");
            intent.putExtra("ACTIVITY_FROM", activity.getLocalClassName());
            intent.putExtra("FRAGMENT_NAME", ((DeviceManageActivity)activity).getMainLayout().getFragment().getClass().getSimpleName());
            startActivity(intent);
        }
        // Runs after either branch's startActivity, so this settings screen closes whenever the
        // passcode switch is toggled.
        activity.finish();
	}

	@Override
	public void onDestroy() {
		// pd stays null unless something assigned it; dismissing it here keeps the dialog from
		// outliving the fragment.
		if (pd != null) {
    		pd.dismiss();
    	}
		super.onDestroy();
	}
}
