/*
 * Lets the user set a new password after a reset, using the username and code passed in through
 * the REGISTER_USERNAME and RESET_PASSWORD_CODE extras. The single button checks connectivity,
 * then runs the new password and its confirmation through a chain of checks that shows the first
 * failing message in one error view. Only when every check passes is the error hidden and a
 * ResetPasswordTask started with the username, password and code. The home item and the
 * View-taking back method both return to the login screen.
 */
package com.evvoro.main;

import android.annotation.SuppressLint;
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

import com.example.tasks.ResetPasswordTask;
import com.example.util.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi") 
public class ResetPasswordActivity extends BaseActivity {
	/**
	 * Same string value as the key in RegisterUsernameActivity, so an Intent built with either
	 * constant is read here.
	 */
	public static final String EXTRAS_REGISTER_USERNAME = "REGISTER_USERNAME";
	public static final String RESET_EXTRAS_CODE = "RESET_PASSWORD_CODE";
	private TextView tv_password_error;
	private String username;
	private String password;
	private String code;
	private String pw_confirm;
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		
		ActionBar actionBar = getActionBar();
        actionBar.hide();
		
		Intent intent = getIntent();
		username = intent.getStringExtra(EXTRAS_REGISTER_USERNAME);
		// Read once at creation; the button handler sends these stored values, and nothing on this
		// screen lets the user edit them.
		code = intent.getStringExtra(RESET_EXTRAS_CODE);
		
		tv_password_error = (TextView)findViewById(R.id.tv_password_error_reset);
		final EditText etPassword = (EditText)findViewById(R.id.et_new_pw_reset);
		final EditText etPassword_confirm = (EditText)findViewById(R.id.et_new_pw_confirm_reset);
		
		Button btResetPw = (Button)findViewById(R.id.btResetPw);
		btResetPw.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				Boolean isInternetPresent = cd.isConnectingToInternet();
				// Two lookaheads require at least one digit and one lowercase letter anywhere,
				// then 8 to 20 characters of any kind: abcd1234 passes, abcdefgh fails with no
				// digit, and ABCD1234 fails because the match is case-sensitive.
				Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z]).{8,20})");
				if(!isInternetPresent){
					Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
				}
				else{
					password = etPassword.getText().toString();
					pw_confirm = etPassword_confirm.getText().toString();
					Matcher matcher = pattern.matcher(password);
					// The checks run in order and stop at the first failure, so the confirmation
					// is compared only once the password itself is acceptable.
					if(password.equals("")){
						tv_password_error.setVisibility(View.VISIBLE);
						tv_password_error.setText("请输入密码");
					}
					else if(!matcher.matches()){
						tv_password_error.setVisibility(View.VISIBLE);
						tv_password_error.setText("输入密码为8-20位,包含字母和数字");
					}
					else if(pw_confirm.equals("")){
						tv_password_error.setVisibility(View.VISIBLE);
						tv_password_error.setText("请输入密码确认");
					}
					else if(!pw_confirm.equals(password)){
						tv_password_error.setVisibility(View.VISIBLE);
						tv_password_error.setText("输入密码不相同");
					} else{
						// Clears any message left by an earlier failed attempt before the task
						// runs.
						tv_password_error.setVisibility(View.INVISIBLE);
				 
					    try{
				        	new ResetPasswordTask(ResetPasswordActivity.this, username, password, code, v, pd).execute();
				        } catch(Exception e){
				        	Log.e("RegisterActivity", e.toString());
				        }
					}
				}
			}
		});// end reset password listener
	}// end onCreate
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
            startActivity(intent);
            finish();
            return true;
  
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	/**
	 * Takes a View, so the back key never calls it; it matches a layout onClick handler and
	 * behaves like the home item.
	 */
	public void onBackPressed(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
