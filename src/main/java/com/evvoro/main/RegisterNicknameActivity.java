/*
 * Middle registration step: collects a nickname, checks it locally and forwards username, nickname
 * and code to the password step. Values arrive as intent extras and leave under the same keys, so
 * neighbouring screens read them back. The previous button returns to the username step with the
 * nickname typed so far. Both buttons only show a toast while offline.
 */
package com.evvoro.main;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterNicknameActivity extends BaseActivity {
 
	/**
	 * Key strings match those in RegisterPasswordActivity; if they differ, getStringExtra on the
	 * other side returns null.
	 */
	public static final String EXTRAS_REGISTER_USERNAME = "REGISTER_USERNAME";
	public static final String EXTRAS_REGISTER_NICKNAME = "REGISTER_NICKNAME";
	public static final String EXTRAS_REGISTER_CODE = "REGISTER_CODE";
	private String username;
	private String nickname;
	private String code;
	 ProgressDialog pd;
	private TextView tv_nickname_error;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_nickname);
		
		ActionBar actionBar = getActionBar(); 	
		actionBar.hide();
		Intent intent =  getIntent();
		// An extra the caller did not put comes back null; a null nickname simply skips the
		// prefill below.
		username = intent.getStringExtra(EXTRAS_REGISTER_USERNAME);
		nickname = intent.getStringExtra(EXTRAS_REGISTER_NICKNAME);
		code = intent.getStringExtra(EXTRAS_REGISTER_CODE);
		
		tv_nickname_error = (TextView) findViewById(R.id.tv_nickname_error);
		final EditText etNickname = (EditText) findViewById(R.id.et_new_nickname);
		
		// Prefills the nickname when returning from the password step.
		if (nickname!=null){
			etNickname.setText(nickname);
			etNickname.setSelection(nickname.length());//将光标移至文字末尾  
		}
		//Set up next button to allow user go register next step.
		Button bt_register_nickname = (Button) findViewById(R.id.bt_register_nickname);
		bt_register_nickname.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					ConnectionDetector cd;
					cd = new ConnectionDetector(getApplicationContext());
					final Boolean isInternetPresent = cd.isConnectingToInternet();
					// Chinese characters in the basic CJK range or ASCII letters, 2 to 10 of them:
					// "Tom" and two Chinese characters pass, "T" and "Tom1" fail.
					final Pattern pattern = Pattern.compile("[\u4e00-\u9fa5a-zA-Z]{2,10}");		
					if (!isInternetPresent){
						Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
					}else{
						nickname = etNickname.getText().toString();
						final Matcher matcher = pattern.matcher(nickname);	
						// Empty is tested first to show its own message rather than the format
						// one.
						if (nickname.equals("")){
							tv_nickname_error.setVisibility(View.VISIBLE);
    						tv_nickname_error.setText("请输入昵称");
						}else if (!matcher.matches()){
							tv_nickname_error.setVisibility(View.VISIBLE);
							tv_nickname_error.setText("输入昵称为2-10位中文或英文字母");
						}else{				
							// The code is forwarded untouched; finish() keeps this step out of the
							// back stack.
							Intent intent = new Intent(RegisterNicknameActivity.this, RegisterPasswordActivity.class);
		    				intent.putExtra(EXTRAS_REGISTER_USERNAME, username);
		    				intent.putExtra(EXTRAS_REGISTER_NICKNAME, nickname);
		    				intent.putExtra(EXTRAS_REGISTER_CODE, code);
		    				startActivity(intent);
		    				finish();		
						}
					}
			}
		});
		
		//Set up register button to allow user go back to register username step.
		Button bt_register_nickname_previous = (Button) findViewById(R.id.bt_register_nickname_previous);
		bt_register_nickname_previous.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					ConnectionDetector cd;
					cd = new ConnectionDetector(getApplicationContext());
					Boolean isInternetPresent = cd.isConnectingToInternet();
					if (!isInternetPresent){
						Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
					}else{
						// The nickname is passed back without validation so it is not lost, but
						// the code is not put in this intent.
						nickname = etNickname.getText().toString();
						Intent intent = new Intent(RegisterNicknameActivity.this, RegisterUsernameActivity.class);
						intent.putExtra(EXTRAS_REGISTER_USERNAME, username);
						intent.putExtra(EXTRAS_REGISTER_NICKNAME, nickname);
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
	 * Because it takes a View this is an overload, not an override of the system back handler.
	 */
	public void onBackPressed(View view) {
	    Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
