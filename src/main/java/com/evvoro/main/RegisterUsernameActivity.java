/*
 * Collects a phone number or email and a verification code for registration, with two buttons that
 * share one validation path. The send-code button and the next button each check connectivity,
 * lowercase the typed username, and require it to match either the email or the phone pattern
 * before starting a task: RequireCodeTask to request a code, or VerifyCodeTask to check the typed
 * one. The username field can be prefilled from the REGISTER_USERNAME extra, and the username and
 * code fields hold the values from the latest click.
 */
package com.evvoro.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tasks.RequireCodeTask;
import com.example.tasks.VerifyCodeTask;
import com.example.util.BaseActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")  
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RegisterUsernameActivity extends BaseActivity {
	
	public static final String EXTRAS_REGISTER_NICKNAME = "REGISTER_NICKNAME";
	/**
	 * Intent extra key read in onCreate to prefill the username field; it has the same string
	 * value as the key ResetPasswordActivity reads.
	 */
	public static final String EXTRAS_REGISTER_USERNAME = "REGISTER_USERNAME";
	private TextView tv_username_error;
	/**
	 * Overwritten on each click with the lowercased field text, so after any click it holds the
	 * last value checked rather than the extra from onCreate.
	 */
	private String username;
	private String code;
	private EditText etCode;
	ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_username);
		ActionBar actionBar = getActionBar();
         actionBar.hide();
              
		Intent intent = getIntent();
		username = intent.getStringExtra(EXTRAS_REGISTER_USERNAME);
		
		tv_username_error = (TextView)findViewById(R.id.tv_username_error);
		final EditText etUsername = (EditText)findViewById(R.id.et_new_user);
		etCode = (EditText)findViewById(R.id.et_code);
		
		if(username != null){
			etUsername.setText(username);
			// Puts the cursor after the prefilled text so typing appends to it.
			etUsername.setSelection(username.length());
		}
		
		final Button bt_send_code = (Button)findViewById(R.id.bt_send_code);
		bt_send_code.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
			    Boolean isInternetPresent = cd.isConnectingToInternet();
				Pattern pattern = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}");
				// Eleven digits: a leading 1, then 3, 4, 5, 7 or 8, then nine more, so 13812345678
				// passes and 12345678901 fails on its second digit.
				Pattern pattern_phone = Pattern.compile("^[1][34578][0-9]{9}$");
			    //check for internet connection, if no network then display alert message
			    if (!isInternetPresent) { 
			    	Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
			    	
			    } else {
			    	username = etUsername.getText().toString().toLowerCase(Locale.ROOT);	
					Matcher matcher = pattern.matcher(username);
					Matcher matcher_phone = pattern_phone.matcher(username);
					// Empty input gets its own message before the format check, though both
					// patterns would also reject it.
					if(username.equals("")){
						tv_username_error.setVisibility(View.VISIBLE);
						tv_username_error.setText("请输入手机号或邮箱");
					}
					else if(!matcher.matches() && !matcher_phone.matches()){
						tv_username_error.setVisibility(View.VISIBLE);
						tv_username_error.setText("输入手机号或邮箱格式有误");
					} else{
			
						try{
							// The button and error view go to the task along with the username and
							// the "Register" purpose string.
							new RequireCodeTask(RegisterUsernameActivity.this, username, v,bt_send_code ,tv_username_error, "Register", pd).execute();
						} catch(Exception e){
							Log.e("LoginActivity", e.toString());
						}
					}
					
					
				}
			}
		});
		Button btRegisterNext = (Button)findViewById(R.id.register_next);
		btRegisterNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				// The code is taken as typed, before the connectivity check, and has no format
				// check of its own here.
				code = etCode.getText().toString();
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
			    Boolean isInternetPresent = cd.isConnectingToInternet();
				Pattern pattern = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}");
				Pattern pattern_phone = Pattern.compile("^[1][34578][0-9]{9}$");
			    //check for internet connection, if no network then display alert message
			    if (!isInternetPresent) { 
			    	Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
			    	
			    } else {
			    	// Re-reads the username field instead of reusing the value from the send-code
			    	// click, so an edit made after requesting a code is what gets verified.
			    	username = etUsername.getText().toString().toLowerCase(Locale.ROOT);	
					Matcher matcher = pattern.matcher(username);
					Matcher matcher_phone = pattern_phone.matcher(username);
					if(username.equals("")){
						tv_username_error.setVisibility(View.VISIBLE);
						tv_username_error.setText("请输入手机号或邮箱");
					}
					else if(!matcher.matches() && !matcher_phone.matches()){
						tv_username_error.setVisibility(View.VISIBLE);
						tv_username_error.setText("输入手机号或邮箱格式有误");
					}  else{
			
						try{
							// Sends the username and typed code with the same "Register" string
							// used when the code was requested.
							new VerifyCodeTask(RegisterUsernameActivity.this, username, code, v, tv_username_error, "Register", pd).execute();
						} catch(Exception e){
							Log.e("LoginActivity", e.toString());
						}
					}
					
					
				}
			}
		});
		
		
	}// on create
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; return to login
            Intent intent = new Intent(this, LoginActivity.class);
            // Starting login and then finishing keeps this screen off the back stack.
            startActivity(intent);
            finish();
            return true;
  
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	/**
	 * Takes a View, so it is an overload that the back key never calls; its signature fits a
	 * layout onClick handler, and it does the same as the home item.
	 */
	public void onBackPressed(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	    
}
