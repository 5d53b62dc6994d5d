package com.evvoro.main;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tasks.LoginTask;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登录界面：输入手机号或邮箱和密码，由LoginTask向服务器验证；也可转到忘记密码和注册
 */
@SuppressLint("DefaultLocale")
public class LoginActivity extends Activity {

	//UI references.
	private EditText etUsername;
	private EditText etPassword;
	private TextView tv_login_error;
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		etUsername = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		tv_login_error = (TextView) findViewById(R.id.tv_login_error);

		Button bt_login = (Button) findViewById(R.id.bt_login);
		bt_login.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				Boolean isInternetPresent = cd.isConnectingToInternet();
				Pattern pattern = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}");//顶级域名限定为2-4位字母
				Pattern pattern_phone = Pattern.compile("^[1][34578][0-9]{9}$");
				if (!isInternetPresent){
					Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
				}else{
					String username = etUsername.getText().toString().toLowerCase(Locale.ROOT);
					String password = etPassword.getText().toString();
					Matcher matcher = pattern.matcher(username);
					Matcher matcher_phone = pattern_phone.matcher(username);
					if (username.equals("")){
						tv_login_error.setVisibility(View.VISIBLE);
						tv_login_error.setText("请输入手机号或邮箱");
					}else if (!matcher.matches() && !matcher_phone.matches()){
						tv_login_error.setVisibility(View.VISIBLE);
						tv_login_error.setText("输入手机号或邮箱格式有误");
					}else if (password.equals("")){
						tv_login_error.setVisibility(View.VISIBLE);
						tv_login_error.setText("请输入密码");
					}else{
						tv_login_error.setVisibility(View.INVISIBLE);
						try {
							new LoginTask(LoginActivity.this, username, password, tv_login_error, v, pd).execute();
						}catch (Exception e) {
							Log.e("LoginActivity", e.toString());
						}
					}
				}
			}
		});

		Button bt_forget_pw = (Button) findViewById(R.id.bt_forget_pw);
		bt_forget_pw.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), ForgetPwActivity.class);
				startActivity(intent);
				finish();
			}
		});

		Button bt_register = (Button) findViewById(R.id.bt_register);
		bt_register.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), RegisterUsernameActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
