/*
 * Runs the forgotten-password screen: the user enters a phone number or email, asks the server for
 * a code, then submits that code for checking. Both submit buttons repeat the same connectivity
 * and format checks, then hand off to RequireCodeTask or VerifyCodeTask with "Resetpwd". Every
 * validation message goes to one shared error TextView. Views are looked up in onCreate and
 * listeners are attached in onResume, so the lookups are always done before any click can be
 * handled. Two other buttons leave for the login or registration screen and finish this one.
 */
package com.evvoro.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tasks.RequireCodeTask;
import com.example.tasks.VerifyCodeTask;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lint warning is suppressed because the input is lowercased with Locale.ROOT, so device
 * language never changes the result.
 */
@SuppressLint("DefaultLocale")
public class ForgetPwActivity extends Activity {

	//UI references.
	LinearLayout ll_username_submit;
	TextView tv_username_submitted;
	Button bt_submit_account, bt_submit_email, bt_login_view, bt_register_view;
	EditText etUsername;
	private EditText etCode;
	private TextView tv_forget_error;
	 /**
	  * Progress dialog handed to both tasks; onDestroy dismisses it whenever it is non-null.
	  */
	 ProgressDialog pd;
	/**
	 * Verification code taken from etCode on each click of bt_submit_email.
	 */
	private String code;

	@Override
	protected void onDestroy() {
		// Dismissing an open dialog before teardown keeps it from leaking its window.
		if(pd!=null){
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pw);	

		//Set up the form.
		ll_username_submit = (LinearLayout) findViewById(R.id.ll_username_submit);
		tv_username_submitted = (TextView) findViewById(R.id.tv_username_submitted);
		tv_forget_error = (TextView) findViewById(R.id.tv_forget_error);
		
		bt_submit_account = (Button) findViewById(R.id.bt_submit_account);
		bt_submit_email = (Button) findViewById(R.id.bt_submit_email);
		bt_login_view = (Button) findViewById(R.id.bt_login_view);
		bt_register_view = (Button) findViewById(R.id.bt_register_view);
		etUsername = (EditText) findViewById(R.id.et_username);
		etCode = (EditText) findViewById(R.id.et_code);	

	}

	@Override
	protected void onResume() {
		super.onResume();
 	
		//Set up the button for submitting user account
		bt_submit_account.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						ConnectionDetector cd;
						cd = new ConnectionDetector(getApplicationContext());
						Boolean isInternetPresent = cd.isConnectingToInternet();
						final Pattern pattern = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}");//顶级域名限定为2-4位字母
						// Eleven digits, starting with 1, then one of 3, 4, 5, 7 or 8: 13800000000
						// passes, 12800000000 fails.
						final Pattern pattern_phone = Pattern.compile("^[1][34578][0-9]{9}$"); 
						// Offline only shows a toast; the error view keeps whatever it showed
						// before.
						if (!isInternetPresent){
							Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
						}else{
							String username = etUsername.getText().toString().toLowerCase(Locale.ROOT);
							Matcher matcher = pattern.matcher(username);	
							Matcher matcher_phone = pattern_phone.matcher(username);
							// Empty input is checked first so it gets its own message, although it
							// would also fail both patterns.
							if (username.equals("")){
								tv_forget_error.setVisibility(View.VISIBLE);
			    				tv_forget_error.setText("请输入手机号或邮箱");
							}else if ((!matcher.matches())&& !matcher_phone.matches()){
								tv_forget_error.setVisibility(View.VISIBLE);
			    				tv_forget_error.setText("输入手机号或邮箱格式有误");
							}else{
								try {	
									new RequireCodeTask(ForgetPwActivity.this, username, v, bt_submit_account, tv_forget_error,"Resetpwd", pd).execute();
								}catch (Exception e) { 
									// A failure to create or start the task is only logged;
									// nothing is shown to the user.
									Log.e("LoginActivity", e.toString());
								}
							}
						}
				}
		});
		
		bt_submit_email.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						// The code is read before the network check and is not validated here; any
						// text, even empty, goes to VerifyCodeTask.
						code = etCode.getText().toString();
						ConnectionDetector cd;

						cd = new ConnectionDetector(getApplicationContext());
						final Pattern pattern = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}");//顶级域名限定为2-4位字母
						final Pattern pattern_phone = Pattern.compile("^[1][34578][0-9]{9}$"); 
						Boolean isInternetPresent = cd.isConnectingToInternet();
						if (!isInternetPresent){
							Toast.makeText(ForgetPwActivity.this.getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
						}else{
							// The username is read and checked again here because the field can
							// change after a code was requested.
							String username = etUsername.getText().toString().toLowerCase(Locale.ROOT);
							Matcher matcher = pattern.matcher(username);
							Matcher matcher_phone = pattern_phone.matcher(username);
							if (username.equals("")){
								tv_forget_error.setVisibility(View.VISIBLE);
			    				tv_forget_error.setText("请输入手机号或邮箱");
							}else if ((!matcher.matches())&& !matcher_phone.matches()){
								tv_forget_error.setVisibility(View.VISIBLE);
			    				tv_forget_error.setText("输入手机号或邮箱格式有误");
							}else {				
								//Validate User Input and Ask Server		
								
								try {	
									// Username and code travel together, so the code is checked
									// against the account entered at this moment.
									new VerifyCodeTask(ForgetPwActivity.this, username, code, v, tv_forget_error, "Resetpwd", pd).execute();
								}catch (Exception e) { 
									Log.e("LoginActivity", e.toString());
								}
			  				}
						}
				}
		});
		//Set up back button to allow user go back to login activity.
		bt_login_view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
				// finish() removes this screen, so going back from login does not return here.
				finish();
			}
		});
		//Set up register button to allow user go directly to register when click.
		bt_register_view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), RegisterUsernameActivity.class);
				startActivity(intent);
				// Same as the login button: open registration and drop this screen.
				finish();
			}
		});
	}	
}
