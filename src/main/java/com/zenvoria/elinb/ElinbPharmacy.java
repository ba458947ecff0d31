/*
 * Holds one instant-messaging kit and the login state for the current user, and opens the
 * conversation list or a chat screen after logging in. getIMKit caches the kit per user id.
 * loginOpenIM builds on it and records the login result in isOpenIMLogin. The two intent helpers
 * log in first and start their screen from the success callback.
 */
package com.zenvoria.elinb;

import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.wxlib.util.SysUtil;

public class ElinbPharmacy extends MultiDexApplication {
	public static String OPENIM_APP_KEY = "YOUR_OPENIM_APP_KEY";
	private YWIMKit imKit = null;
	private String openIMUserId = null;
	private boolean isOpenIMLogin = false;

	/**
	 * Returns null for a null or empty id. The cached kit is reused only when the id matches the
	 * last one; otherwise the SDK is initialised again and the new kit replaces the cached one, so
	 * only one kit is held at a time.
	 */
	public YWIMKit getIMKit(String userid) {
		if (userid == null || "".equals(userid)) {
			return null;
		} else if (userid.equals(openIMUserId) && imKit != null) {
			return imKit;
		} else {
			YWAPI.init(this, OPENIM_APP_KEY);
			imKit = YWAPI.getIMKitInstance(userid, OPENIM_APP_KEY);
			openIMUserId = userid;
			return imKit;
		}
	}

	public void loginOpenIM(final String userid, String password, final IWxCallback callback) {
		// Skips the network login only when this same user is already logged in, but still calls
		// the caller's onSuccess so both paths end the same way.
		if (openIMUserId != null && openIMUserId.equals(userid) && isOpenIMLogin) {
			callback.onSuccess();
		} else {
			// 获取IMKit的方法
			getIMKit(userid);
			// 登录OpenIM账号
			YWLoginParam loginParam = YWLoginParam.createLoginParam(userid, password);
			// Relies on getIMKit having set imKit, so userid must be non-empty.
			IYWLoginService loginService = imKit.getLoginService();
			loginService.login(loginParam, new IWxCallback() {

				@Override
				public void onSuccess(Object... arg0) {
					setOpenIMLogin(true);
					callback.onSuccess(arg0);
				}

				@Override
				public void onProgress(int arg0) {
					callback.onProgress(arg0);
				}

				@Override
				public void onError(int errCode, String description) {
					// Clearing the flag makes the next call try the login again.
					setOpenIMLogin(false);
					System.out.println("errCode:" + errCode);
					System.out.println("description:" + description);
					callback.onError(errCode, description);
				}
			});
		}
	}

	public void getConversationActivityIntent(final String userid, String password) {
		IWxCallback callback = new IWxCallback() {

			@Override
			public void onSuccess(Object... arg0) {
				// 获取会话列表页面的Intent
				YWIMKit mIMKit = getIMKit(userid);
				// getIMKit returns the cached kit here because the login has just set openIMUserId
				// to this user. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the
				// Application context.
				Intent intent = mIMKit.getConversationActivityIntent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			public void onProgress(int arg0) {

			}

			// Errors and progress are ignored, so a failed login opens no screen and gives no
			// feedback.
			@Override
			public void onError(int arg0, String description) {

			}
		};

		loginOpenIM(userid, password, callback);
	}

	public void getChattingActivityIntent(final String userid, String password, final String target) {
		IWxCallback callback = new IWxCallback() {

			@Override
			public void onSuccess(Object... arg0) {
				// 直接构造Intent以打开聊天页面
				// 获取Intent需要以下信息：用户ID和应用认证参数
				YWIMKit mIMKit = getIMKit(userid);
				// The chat target and the app key identify the conversation to open.
				Intent intent = mIMKit.getChattingActivityIntent(target, OPENIM_APP_KEY);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			public void onProgress(int arg0) {

			}

			@Override
			public void onError(int arg0, String description) {

			}

		};

		loginOpenIM(userid, password, callback);
	}

	public void setOpenIMLogin(boolean isOpenIMLogin) {
		this.isOpenIMLogin = isOpenIMLogin;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registers the application with the SDK utility before any kit is created.
		SysUtil.setApplication(this);
		if (SysUtil.isTCMSServiceProcess(this)) {
			// TCMS服务进程中不做额外处理
		}
	}
}
