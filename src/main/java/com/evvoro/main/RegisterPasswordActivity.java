/*
 * Last registration step: reads username, nickname and code from intent extras, checks the
 * password and its confirmation, then starts RegisterTask with all four values. Checks stop at the
 * first rule that fails and show its message in one error view, which is hidden again only when
 * all pass. The previous button rebuilds the extras and returns to the nickname step, so nothing
 * typed earlier is lost. Both buttons only show a toast while offline.
 */
package com.evvoro.main;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tasks.RegisterTask;
import com.example.util.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterPasswordActivity extends BaseActivity {
 
	/**
	 * Keys match RegisterNicknameActivity so extras pass unchanged between the two screens.
	 */
	public static final String EXTRAS_REGISTER_USERNAME = "REGISTER_USERNAME";
	public static final String EXTRAS_REGISTER_NICKNAME = "REGISTER_NICKNAME";
	public static final String EXTRAS_REGISTER_CODE = "REGISTER_CODE";
	private String username;
	private String nickname;
	private String code;
	private String password;
	private String pw_confirm;
	private TextView tv_password_error;
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_password);
		
		ActionBar actionBar = getActionBar(); 	
		actionBar.hide();
		Intent intent =  getIntent();
		username = intent.getStringExtra(EXTRAS_REGISTER_USERNAME);
		nickname = intent.getStringExtra(EXTRAS_REGISTER_NICKNAME);
		code = intent.getStringExtra(EXTRAS_REGISTER_CODE);
		
		tv_password_error = (TextView) findViewById(R.id.tv_password_error);
		
		final EditText etPassword = (EditText) findViewById(R.id.et_new_pw);
		final EditText etPassword_confirm = (EditText) findViewById(R.id.et_new_pw_confirm);
		
		//Set up complete button to submit the registration.
		Button btRegisterComplete = (Button) findViewById(R.id.btRegisterComplete);
		btRegisterComplete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					ConnectionDetector cd;
					cd = new ConnectionDetector(getApplicationContext());
					Boolean isInternetPresent = cd.isConnectingToInternet();
					// Lookaheads require a digit and a lowercase letter anywhere; any characters
					// count toward 8 to 20: "abc12345" passes, "ABC12345" and "abcdefgh" fail,
					// "Abc12345" passes.
					final Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z]).{8,20})");//8-20位, 至少含一个数字和一个小写字母
					if (!isInternetPresent){
						Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
					}else{
						password = etPassword.getText().toString();
						pw_confirm = etPassword_confirm.getText().toString();						
						final Matcher matcher = pattern.matcher(password);	
						// Order matters: empty, format, empty confirmation, mismatch; only the
						// first failure is shown.
						if (password.equals("")){
							tv_password_error.setVisibility(View.VISIBLE);
    						tv_password_error.setText("请输入密码");
						}else if (!matcher.matches()){
							tv_password_error.setVisibility(View.VISIBLE);
							tv_password_error.setText("输入密码为8-20位,包含字母和数字");
						}else if (pw_confirm.equals("")){
							tv_password_error.setVisibility(View.VISIBLE);
							tv_password_error.setText("请输入密码确认");
						}else if (!pw_confirm.equals(password)){
							tv_password_error.setVisibility(View.VISIBLE);
							tv_password_error.setText("输入密码不相同");
						}else {				
							//Validate User Input and Ask Server
							tv_password_error.setVisibility(View.INVISIBLE);
							try {	
								// Argument order is username, password, nickname, code, which
								// differs from the extras order; keep it when editing.
								new RegisterTask(RegisterPasswordActivity.this, username, password, nickname, code, v, pd).execute();
							}catch (Exception e) { 
								// A failure to create or start the task is only logged; the error
								// view stays hidden.
								Log.e("RegisterActivity", e.toString());
							}		
						}
					}
			}
		});
		
		//Set up register button to allow user go back to register nickname step.
		Button bt_register_password_previous = (Button) findViewById(R.id.bt_register_password_previous);
		bt_register_password_previous.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					ConnectionDetector cd;
					cd = new ConnectionDetector(getApplicationContext());
					Boolean isInternetPresent = cd.isConnectingToInternet();
					if (!isInternetPresent){
						Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
					}else{
						// The code goes back too, so the nickname step can forward it again on the
						// next try.
						Intent intent = new Intent(RegisterPasswordActivity.this, RegisterNicknameActivity.class);
						intent.putExtra(EXTRAS_REGISTER_USERNAME, username);
						intent.putExtra(EXTRAS_REGISTER_NICKNAME, nickname);
						intent.putExtra(EXTRAS_REGISTER_CODE, code);
						startActivity(intent);
						finish();
					}
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			//This ID represents the Home or Up button.
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Takes a View, so it is an overload and not the system back handler.
	 */
	public void onBackPressed(View view) {
	    Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
