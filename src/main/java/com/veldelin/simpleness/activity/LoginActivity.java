/*
 * Runs sign-in for the app. If a username and password were saved earlier, it shows the splash
 * layout and logs in silently; otherwise it shows the login form. The login call and the later
 * net-school list request both run on ThreadPoolUtil workers and report back through mHandler. Its
 * message codes decide whether to open MainActivity or MyNetSchoolActivity, or to fall back to the
 * form. The fields str_username, str_password, isAutoLogin and myNetSchoolInfo carry state between
 * these steps. The form strips spaces as they are typed, shows clear icons by focus, greys out
 * login while a field is empty, and hides the keyboard on taps outside the focused field.
 */
package com.veldelin.simpleness.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.entity.LoginResult;
import com.veldelin.simpleness.entity.MyNetSchoolInfo;
import com.veldelin.simpleness.entity.UserInfo;
import com.veldelin.simpleness.http.HttpHelper;
import com.veldelin.simpleness.http.JsonParse;
import com.veldelin.simpleness.http.UrlHelper;
import com.veldelin.simpleness.service.CheckOnlineService;
import com.veldelin.simpleness.service.DownloadIcoService;
import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.DialogUtils;
import com.veldelin.simpleness.utils.SpUtils;
import com.veldelin.simpleness.utils.ThreadPoolUtil;
import com.veldelin.simpleness.utils.ToastUtils;
import com.veldelin.simpleness.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
	/**
	 * Set only in init() and cleared in onDestroy(), so it is non-null only while this instance
	 * has shown the form layout.
	 */
	public static Activity loginActivity = null;
	private TextView txt_title;
	private EditText username, password;
	private Button btn_login, btn_register;
	private String str_username, str_password;
	private AppContext appContext;
	private LoginResult loginResult;
	private ImageView delete_username, delete_password;
	/**
	 * True when onCreate found saved credentials. Failure paths use it: for an auto-login they
	 * rebuild the form, and for a manual login they dismiss the loading dialog, since only onClick
	 * opens one.
	 */
	private boolean isAutoLogin = false;
	private ImageView splash_bg;
	/**
	 * Filled by the requestNetSchool worker with addAll and read in case 4. It is never cleared,
	 * so a second request on the same instance appends to the earlier results.
	 */
	private List<MyNetSchoolInfo> myNetSchoolInfo = new ArrayList<MyNetSchoolInfo>();
	/**
	 * Read from the launching intent's "isOut" extra in init(). initData() shows the
	 * signed-in-elsewhere dialog when it is set.
	 */
	private boolean isOut = false;

	/**
	 * Built with the no-argument constructor on the UI thread, so handleMessage runs on that
	 * thread and may touch views even when a worker sent the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Case 1 carries a LoginResult in msg.obj. A successful result whose username is
				// "guest" is sent down the failure branch.
				loginResult = (LoginResult) msg.obj;
				AppLog.d(LoginActivity.class.getSimpleName(), "登录成功 handler = 1 " + loginResult.toString());
				if (loginResult.success && !"guest".equals(loginResult.username)) {
					startService(new Intent(LoginActivity.this, CheckOnlineService.class));
					// Saving both values means the next onCreate takes the auto-login path. On a
					// manual login, str_password is already the MD5 hash made in onClick.
					SpUtils.getInstance(LoginActivity.this).put("username", str_username);
					SpUtils.getInstance(LoginActivity.this).put("password", str_password);
					UserInfo userInfo = new UserInfo();
					userInfo.accountid = loginResult.id;
					userInfo.username = loginResult.username;
					userInfo.photoUrl = "";
					userInfo.screenName = loginResult.screenName;
					appContext.userInfo = userInfo;
					// Login succeeded but there is no network. The school list is not requested,
					// and the user is left on the form or the splash is replaced by it.
					if (!UIUtils.isNetworkAvailable()) {
						ToastUtils.makeText(LoginActivity.this, "请检查网络", Toast.LENGTH_SHORT);
						if (isAutoLogin) {
							// During auto-login only the splash layout was inflated, so init()
							// must run before username and the other form views can be used.
							init();
							if (!TextUtils.isEmpty(str_username)) {
								username.setText(str_username);
								username.setSelection(username.getText().length());
							}
						} else {
							if (!DialogUtils.isDissMissLoading()) {
								DialogUtils.dismissLoading();
							}
						}
					} else {
						requestNetSchool();
					}

				} else {
					if (isAutoLogin) {// 自动登录，如果失败，该跳转到登录界面
						init();
						if (!TextUtils.isEmpty(str_username)) {
							username.setText(str_username);
							username.setSelection(username.getText().length());
						}
					} else {
						if (!DialogUtils.isDissMissLoading()) {
							DialogUtils.dismissLoading();
						}
					}
					// Neither text gives a generic toast. Both give a short toast of message plus
					// a long tip of alertMessage, with each "<br/>" turned into a newline, so
					// "a<br/>b" shows as two lines. If only one is set, only that one is shown.
					if (TextUtils.isEmpty(loginResult.alertMessage) && TextUtils.isEmpty(loginResult.message)) {
						ToastUtils.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_LONG);
					} else if (!TextUtils.isEmpty(loginResult.alertMessage) && !TextUtils.isEmpty(loginResult.message)) {
						ToastUtils.makeText(LoginActivity.this, loginResult.message, Toast.LENGTH_SHORT);
						String alertMessage = loginResult.alertMessage.replaceAll("<br/>", "\n");
						ToastUtils.makeTip(LoginActivity.this, alertMessage, Toast.LENGTH_LONG, false);
					} else {
						if (!TextUtils.isEmpty(loginResult.alertMessage)) {
							String alertMessage = loginResult.alertMessage.replaceAll("<br/>", "\n");
							ToastUtils.makeTip(LoginActivity.this, alertMessage, Toast.LENGTH_LONG, false);
						}
						if (!TextUtils.isEmpty(loginResult.message)) {
							ToastUtils.makeText(LoginActivity.this, loginResult.message, Toast.LENGTH_LONG);
						}
					}
				}
				break;
			case 4:
				// Case 4 follows a successful school-list request. It compares the account id
				// stored from an earlier session with the current one, together with whether
				// AppContext already finds a known school in the list.
				String accountid = SpUtils.getInstance(LoginActivity.this).get("accountid", "");
				final String currentAccoutid = String.valueOf(appContext.userInfo.accountid);
				AppLog.d("-----LoginActivity中的获取的网校个数", myNetSchoolInfo.size() + "");
				boolean isExist = AppContext.isExistNetSchool(LoginActivity.this, myNetSchoolInfo);
				if (accountid.equals(currentAccoutid)) {
					// Same account: a known school leads to MainActivity; otherwise
					// MyNetSchoolActivity opens with ISEXSIT_NET_SCHOOL set to false.
					if (isExist) {
						appContext.judgeDownloadService(LoginActivity.this);
						if (!isAutoLogin) {
							if (!DialogUtils.isDissMissLoading()) {
								DialogUtils.dismissLoading();
							}
						}
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						finish();
					} else {
						if (!isAutoLogin) {
							if (!DialogUtils.isDissMissLoading()) {
								DialogUtils.dismissLoading();
							}
						}
						Intent intent = new Intent(LoginActivity.this, MyNetSchoolActivity.class);
						intent.putExtra("ISEXSIT_NET_SCHOOL", false);
						startActivity(intent);
						finish();
					}
				} else {
					// Different account with a known school goes straight to MainActivity, as in
					// the same-account case.
					if (isExist) {
						appContext.judgeDownloadService(LoginActivity.this);
						if (!isAutoLogin) {
							if (!DialogUtils.isDissMissLoading()) {
								DialogUtils.dismissLoading();
							}
						}
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						finish();
					} else {
						// With exactly one school the choice is made for the user. Its id, the
						// account id, the company name and the logo URL are saved, so a later case
						// 4 with the same account compares equal.
						if (myNetSchoolInfo.size() == 1) {
							SpUtils.getInstance(LoginActivity.this).put("netschoolId",
									String.valueOf(myNetSchoolInfo.get(0).getId()));
							SpUtils.getInstance(LoginActivity.this).put("accountid", String.valueOf(appContext.userInfo.accountid));
							SpUtils.getInstance(LoginActivity.this).put("companyName", myNetSchoolInfo.get(0).getCompanyName());
							SpUtils.getInstance(LoginActivity.this).put("logoUrl", myNetSchoolInfo.get(0).getLogoUrl());
							appContext.judgeDownloadService(LoginActivity.this);
							if (!isAutoLogin) {
								if (!DialogUtils.isDissMissLoading()) {
									DialogUtils.dismissLoading();
								}
							}
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
							startService(new Intent(LoginActivity.this, DownloadIcoService.class));
							finish();
						} else {
							if (!isAutoLogin) {
								if (!DialogUtils.isDissMissLoading()) {
									DialogUtils.dismissLoading();
								}
							}
							Intent intent = new Intent(LoginActivity.this, MyNetSchoolActivity.class);
							if (myNetSchoolInfo.size() == 0) {
								intent.putExtra("NOT_NET_SCHOOL", true);
							}
							startActivity(intent);
							finish();
						}
					}
				}
				break;
			// Case 5 means the school-list post returned null. The user goes to
			// MyNetSchoolActivity with no extras.
			case 5:
				if (!isAutoLogin) {
					if (!DialogUtils.isDissMissLoading()) {
						DialogUtils.dismissLoading();
					}
				}
				startActivity(new Intent(LoginActivity.this, MyNetSchoolActivity.class));
				finish();
				break;
			// Case -1 is treated as a network failure and takes the same fallback as a failed
			// login, with its own toast.
			case -1:
				if (isAutoLogin) {// 自动登录，如果失败，该跳转到登录界面
					init();
					if (!TextUtils.isEmpty(str_username)) {
						username.setText(str_username);
						username.setSelection(username.getText().length());
					}
				} else {
					if (!DialogUtils.isDissMissLoading()) {
						DialogUtils.dismissLoading();
					}
				}
				ToastUtils.makeText(LoginActivity.this, "网络连接异常", Toast.LENGTH_LONG);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both values default to "", so auto-login needs both to be non-empty.
		str_username = SpUtils.getInstance(this).get("username", "");
		str_password = SpUtils.getInstance(this).get("password", "");
		appContext = (AppContext) getApplication();

		if (!TextUtils.isEmpty(str_username) && !TextUtils.isEmpty(str_password)) {
			setBaseContentView(R.layout.activity_splash);
			isAutoLogin = true;
			splash_bg = (ImageView) findViewById(R.id.splash_bg);
			// The splash image is used only when the "netschoolIds" preferences hold true for
			// "netschoolId_<id>". For example, id 42 checks key "netschoolId_42" and file
			// ".../42.jpg". If the file is absent, DownloadIcoService is started instead.
			String netSchoolId = SpUtils.getInstance(this).get("netschoolId", "");
			SharedPreferences sp = getSharedPreferences("netschoolIds", Context.MODE_PRIVATE);
			boolean isSuccess = sp.getBoolean("netschoolId_" + netSchoolId, false);
			if (isSuccess) {
				String path = DownloadIcoService.splashScreenImagePath + "/" + netSchoolId + ".jpg";
				File file = new File(path);
				if (file.exists()) {
					splash_bg.setImageBitmap(BitmapFactory.decodeFile(path));
				} else {
					startService(new Intent(this, DownloadIcoService.class));
				}
			}
			// Login runs while the splash is visible, with no loading dialog. Failures are handled
			// through the isAutoLogin branches in mHandler.
			login();
		} else {
			// No saved credentials: show the form at once and prefill the last username if one was
			// kept.
			init();
			if (!TextUtils.isEmpty(str_username)) {
				username.setText(str_username);
				username.setSelection(username.getText().length());
			}
		}

	}

	/**
	 * The order matters. The layout must be set before initView() looks up views, and isOut must
	 * be read before initData() tests it.
	 */
	private void init() {
		setBaseContentView(R.layout.activity_login);
		loginActivity = this;
		isOut = getIntent().getBooleanExtra("isOut", false);
		initView();
		initData();
		initListener();
	}

	private void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("登录");
		username = (EditText) findViewById(R.id.username);
		username.requestFocus();
		username.setOnFocusChangeListener(this);
		delete_username = (ImageView) findViewById(R.id.delete_username);
		delete_username.setOnClickListener(this);
		password = (EditText) findViewById(R.id.password);
		password.setOnFocusChangeListener(this);
		delete_password = (ImageView) findViewById(R.id.delete_password);
		delete_password.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
	}

	/**
	 * Shows a one-button dialog only when the launching intent set "isOut"; pressing OK just
	 * dismisses it.
	 */
	private void initData() {
		if (isOut) {
			final DialogUtils dialogUtils = new DialogUtils(this, R.style.dialog_user);
			dialogUtils.setDialog_ok("确定");
			dialogUtils.hideCancel();
			dialogUtils.setDialog_text("您的账号已在其他设备登录，请重新登录!");
			dialogUtils.setOnOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogUtils.dismiss();
				}
			});
			dialogUtils.show();
		}
	}

	private void initListener() {
		username.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every space is removed, so "a b" becomes "ab". The setText call fires this
				// watcher again, but the second pass finds no space and stops. The cursor is then
				// moved to the end.
				if (s.toString().contains(" ")) {
					username.setText(s.toString().replace(" ", ""));
					username.setSelection(username.getText().length());
				}
				isEmptyUsernameOrPassword();
				// The clear icon shows only while the field has focus and holds non-blank text.
				if (username.hasFocus()) {
					String emailStr = username.getText().toString().trim();
					if (TextUtils.isEmpty(emailStr)) {
						delete_username.setVisibility(android.view.View.GONE);
					} else {
						delete_username.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					delete_username.setVisibility(android.view.View.GONE);
				}
			}
		});
		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same space stripping and clear-icon logic as the username watcher, applied to
				// the password field.
				if (s.toString().contains(" ")) {
					password.setText(s.toString().replace(" ", ""));
					password.setSelection(password.getText().length());
				}
				isEmptyUsernameOrPassword();
				if (password.hasFocus()) {
					String passwordStr = password.getText().toString().trim();
					if (TextUtils.isEmpty(passwordStr)) {
						delete_password.setVisibility(android.view.View.GONE);
					} else {
						delete_password.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					delete_password.setVisibility(android.view.View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_username:
			username.setText("");
			break;
		case R.id.delete_password:
			password.setText("");
			break;
		case R.id.btn_login:
			// The keyboard is hidden first. Then network, empty username and empty password are
			// checked in that order, each returning early with a toast before any request is made.
			UIUtils.hideSoftInput(appContext, v);
			if (!UIUtils.isNetworkAvailable()) {
				ToastUtils.makeText(LoginActivity.this, "请检查网络", Toast.LENGTH_SHORT);
				return;
			}
			str_username = username.getText().toString().trim();
			String pwd = password.getText().toString().trim();
			if ("".equals(str_username)) {
				ToastUtils.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT);
				return;
			}
			if ("".equals(pwd)) {
				ToastUtils.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT);
				return;
			}
			DialogUtils.loading(this, "登录中");
			// Reset here because an auto-login that failed earlier left this flag true, and the
			// failure paths must now dismiss the dialog instead.
			isAutoLogin = false;
			// Only the 32-character MD5 of the trimmed input is stored in str_password. It is what
			// login() sends and what case 1 later saves.
			str_password = UIUtils.get32MD5(pwd);
			login();
			break;
		case R.id.btn_register:
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;
		}
	}

	/**
	 * Network work runs on a pool thread because Android forbids it on the main thread. The worker
	 * reads str_username and str_password when it runs, not when it is queued.
	 */
	private void login() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// mHandler is passed in, so the outcome comes back on the UI thread as handler
				// messages.
				JsonParse.login(LoginActivity.this, str_username, str_password, mHandler);
			}
		});
	}

	/**
	 * Posts the username with isFromNetSchool=true through HttpHelper.doCookiePost. A null reply
	 * sends code 5; otherwise the parsed list is appended and code 4 is sent.
	 */
	private void requestNetSchool() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", appContext.userInfo.username);
				params.put("isFromNetSchool", "true");
				String netSchoolListStr = HttpHelper.doCookiePost(LoginActivity.this, UrlHelper.netSchoolListUrl, params);
				if (netSchoolListStr != null) {
					// The list is filled before the message is sent, so case 4 sees the complete
					// list.
					myNetSchoolInfo.addAll(JsonParse.getNetSchoolList(netSchoolListStr));
					Message msg = new Message();
					msg.what = 4;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 5;
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it does not outlive this activity.
		loginActivity = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-down events are checked, and every event is still passed to super so normal
		// handling continues.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();// 动态隐藏软键盘
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch falls strictly outside
	 * its bounds; edges count as outside. For example, a field at left 40 and width 200 gives
	 * right 240, so a touch at x 250 returns true.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		boolean isHide = false;
		if (v != null && (v instanceof EditText)) {
			System.out.println("2----" + v.getClass());
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top && event.getRawY() < bottom) {
				isHide = false;
			} else
				isHide = true;
		}
		return isHide;
	}

	// 收起软键盘
	private void hideSoftInput(IBinder token) {
		// A null token, from a view not attached to a window, is skipped. HIDE_NOT_ALWAYS leaves
		// the keyboard up if the user opened it explicitly.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			//hideSoftInputFromWindow方法用于隐藏软键盘
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		if (hasFocus) {
			switch (id) {
			case R.id.username:
				String usernameStr = username.getText().toString().trim();
				if (TextUtils.isEmpty(usernameStr)) {
					delete_username.setVisibility(android.view.View.GONE);
				} else {
					delete_username.setVisibility(android.view.View.VISIBLE);
				}
				break;
			case R.id.password:
				String passwordStr = password.getText().toString().trim();
				if (TextUtils.isEmpty(passwordStr)) {
					delete_password.setVisibility(android.view.View.GONE);
				} else {
					delete_password.setVisibility(android.view.View.VISIBLE);
				}
				break;
			default:
				break;
			}
		} else {
			switch (id) {
			case R.id.username:
				delete_username.setVisibility(android.view.View.GONE);
				break;
			case R.id.password:
				delete_password.setVisibility(android.view.View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads both fields' current text rather than the watcher's argument. Since spaces are already
	 * stripped, a field of spaces alone is empty here. Besides the grey styling,
	 * setClickable(false) is what stops taps on the button.
	 */
	private void isEmptyUsernameOrPassword() {
		if (username.getText().toString().equals("") || password.getText().toString().equals("")) {
			btn_login.setBackgroundResource(R.drawable.button_unclicked_selector);
			btn_login.setTextColor(getResources().getColor(R.color.font_other_color));
			btn_login.setClickable(false);
		} else {
			btn_login.setBackgroundResource(R.drawable.button_selector);
			btn_login.setTextColor(getResources().getColor(R.color.white_color));
			btn_login.setClickable(true);
		}
	}

	/**
	 * A watcher bound to one EditText given at construction. Unlike the inline watchers it uses
	 * trim(), so only leading and trailing whitespace is dropped while inner spaces stay.
	 */
	class TextWatcherChange implements TextWatcher {
		private EditText editText;

		public TextWatcherChange(EditText edittext) {
			this.editText = edittext;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().contains(" ")) {
				editText.setText(s.toString().trim());
				editText.setSelection(editText.getText().length());
			}
			
			// Applies the same enable rule as isEmptyUsernameOrPassword, written inline.
			if (username.getText().toString().equals("") || password.getText().toString().equals("")) {
				btn_login.setBackgroundResource(R.drawable.button_unclicked_selector);
				btn_login.setTextColor(getResources().getColor(R.color.font_other_color));
				btn_login.setClickable(false);
			} else {
				btn_login.setBackgroundResource(R.drawable.button_selector);
				btn_login.setTextColor(getResources().getColor(R.color.white_color));
				btn_login.setClickable(true);
			}
		}

	}
}
