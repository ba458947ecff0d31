/*
 * Shows a six-digit PIN keypad in a PopupWindow over an Activity, masks each entered digit, and
 * when the sixth digit arrives dismisses the popup and starts a task chosen by the caller's
 * arguments. The offline variant always runs an OfflineSignTask; the general variant picks a
 * signing, finishing, add-data or PIN-check task from the function name and request code. Both
 * variants share the static popupWindow and inputFinish, so only the most recently shown keypad is
 * tracked. Each show call resets inputFinish, and every exit path either sets it before dismissing
 * or leaves it false so the dismiss listener reports E0006. The remaining static helpers build
 * styled buttons and layouts and dim the window.
 */
package cn.org.bjca.signet.keyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.org.bjca.mssp.clientalg.util.SymKeyUtil;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.task.OfflineSignTask;
import cn.org.bjca.signet.task.PinVerifyTask;

import javax.crypto.Cipher;

import java.io.IOException;
import java.io.InputStream;

public class KeyBoardUtils {

	/**
	 * Holds the keypad from the latest show call; closeOfflineSignNumKeyBoard and the
	 * forget-password confirm handler dismiss through it, and a new show call replaces the
	 * reference without dismissing the earlier popup.
	 */
	static PopupWindow popupWindow;
	/**
	 * Set when six digits have been entered, or when back or close reports the cancellation
	 * itself. The dismiss listener checks it, so such a dismissal does not also report
	 * cancellation (E0006).
	 */
	public static boolean inputFinish = false;

	/**
	 * The context is cast to Activity throughout, so a non-Activity context throws
	 * ClassCastException. The five string arguments pass unchanged to OfflineSignTask together
	 * with the six-digit PIN, and every result reported here uses RESQ_REQ_OFFLINE_SINGLESIGN.
	 */
	public static void showOfflineSignNumKeyBoard(final Context context,
			final String msspID, final String algoPolicy,
			final String hashPolicy, final String signType,
			final String dataType, final String text) {

		// Reset per show, because the field is static and a previous keypad may have left it true.
		inputFinish = false;

		AssetManager myAsset = ((Activity) context).getAssets();
		InputStream is = null;
		// A missing asset is swallowed here, leaving is null, so the close below is skipped.
		try {
			is = myAsset.open("custom_img.jpg");
		} catch (IOException e1) {
		}
		Drawable d = Drawable.createFromStream(is, null);
		try {
			if (is != null) is.close();
		} catch (IOException e1) {
		}
		// 初始化键盘
		KeyBoardConsts.initMap();
		View view = KeyBoardLayoutUtils.getNumLayout(context);

		// Both dimensions are MATCH_PARENT, so this keypad covers the whole window, unlike the
		// WRAP_CONTENT popup in showNumKeyBoard.
		popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touch events with negative y lie above the popup's top edge; returning true
				// consumes them, so they are never dispatched to the popup.
				if (event.getY() < 0) {
					return true;
				}
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(d);

		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(((Activity) context).getWindow()
				.getDecorView(), Gravity.BOTTOM, 0, 0);
		popupWindow.showAsDropDown(((Activity) context).getWindow()
				.getDecorView());
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// 背景变暗
				setBackgroundAlpha(((Activity) context), 0.7f);

			}
		});

		// Back, close and an unfinished dismissal all report E0006 with request code 1051. Back
		// and close set inputFinish before dismissing, so one tap reports E0006 once.
		LinearLayout back = (LinearLayout)view.findViewById(537067527);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputFinish = true;
				popupWindow.dismiss();
				new CommonSigner(context).msspBack("", "", "", "E0006", RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
			}
		});
		Button layout_close = (Button)view.findViewById(536879104);
		layout_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputFinish = true;
				popupWindow.dismiss();
				new CommonSigner(context).msspBack("", "", "","E0006",RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
			}
		});

		final StringBuffer inputBuffer = new StringBuffer();
		// Six disabled EditTexts with consecutive ids act only as masked display slots; slot i
		// shows "*" once digit i is entered.
		final EditText[] inputEdits = new EditText[6];
		for (int i = 0; i < 6; i++) {
			inputEdits[i] = (EditText) view.findViewById(553648128+i);
			inputEdits[i].setEnabled(false);
		}
		final Button[] buttons = new Button[10];
		for (int y = 0; y < 10; y++) {
			buttons[y] = (Button) view.findViewById(536875008+y);
			// Labels come from numBoardMap for each button id, and the clicked view's id is looked
			// up again on tap, so the appended digit always matches the label whatever order
			// initMap produced; initMap must therefore run before this loop.
			buttons[y].setText(String.valueOf(KeyBoardConsts.numBoardMap.get(
					536875008+y).charValue()));
			buttons[y].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps made during the 100 ms delay after the sixth digit are ignored, so the
					// task receives exactly six digits.
					if (inputBuffer.length() == 6) {
						return;
					}
					if (inputBuffer.length() < 6) {
						// For example, with "12" already entered the length is 2, so slot 2 gets
						// "*" and the buffer becomes three digits.
						inputEdits[inputBuffer.length()].setText("*");
					}
					inputBuffer.append(KeyBoardConsts.numBoardMap
							.get(v.getId())
							.charValue());
					if (inputBuffer.length() == 6) {

						inputFinish = true;

						// The Handler binds to the click's thread, the UI thread, so the dismissal
						// and the task start run there 100 ms later.
						new Handler().postDelayed(new Runnable() {

							@SuppressLint("NewApi")
							public void run() {

								popupWindow.dismiss();

								// The buffer is never cleared, and at this point it holds exactly
								// the six digits.
								new OfflineSignTask(context, msspID,
										algoPolicy, hashPolicy, signType,
										dataType, text, inputBuffer
												.toString()).execute((Void) null);

							}
						}, 100);

					}
				}
			});
		}

		LinearLayout num_delete = (LinearLayout)view.findViewById(537067526);
		num_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete is a no-op on an empty buffer; otherwise, for example, "123" clears slot
				// 2 and leaves "12".
				if (inputBuffer.length() != 0) {
					inputEdits[inputBuffer.length() - 1].setText("");
					inputBuffer.delete(inputBuffer.length() - 1,
							inputBuffer.length());
				}
			}
		});

		// The delete icon inside num_delete deletes the last digit exactly like num_delete.
		Button num_delete_icon = (Button)view.findViewById(536879106);
		num_delete_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputBuffer.length() != 0) {
					inputEdits[inputBuffer.length() - 1].setText("");
					inputBuffer.delete(inputBuffer.length() - 1,
							inputBuffer.length());
				}
			}
		});

		Button num_forget_pwd = (Button)view.findViewById(536870916);
		num_forget_pwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm handler removes the stored offline certificate for msspID, closes
				// the tip and reports E0001; the keypad itself stays open here.
				DialogUtils.showMsg((Activity) context, "提示",
						"请重新申请离线证书", "确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								DeviceStore.removeOfflineCert(msspID, context);
								DialogUtils.closeTipWindow();
								new CommonSigner(context).msspBack("", "", "",
										"E0001",RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
							}
						});
			}
		});
		
		// Runs on every dismissal, including those from back, close, the sixth digit and
		// closeOfflineSignNumKeyBoard; it always restores window alpha and reports E0006 only
		// while the shared inputFinish is false.
		popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // 恢复背景
                        setBackgroundAlpha(((Activity) context),1.0f);

                    }
                });
                if(!inputFinish)
                {
                	 new CommonSigner(context).msspBack("", "", "","E0006",RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
                }

            }
        });

	}
	
	/**
	 * result is used only for the checkPin path, which uses its crypto object's cipher; view
	 * anchors the popup and is cast to WebView for the signing tasks. Each cancellation report
	 * uses mIntentRequestCode.
	 */
	public static void showNumKeyBoard(final FingerprintManager.AuthenticationResult result,
			final String msspID, final View view, final Activity mActivity,
			final UserGetSignDataResponse signDataBean, final String token,
			final int mIntentRequestCode, final String function,
			final String signDataGroupId, final UserSignInitResponse signInitBean,
			final AddSignDataJobResponse signAddDataBean) {

		// Returns before touching the shared fields, so a finishing activity leaves any earlier
		// popup and flag as they were.
		if(mActivity.isFinishing()){
			return ;
		}
		
		inputFinish = false;

		AssetManager myAsset = mActivity.getAssets();
		InputStream is = null;
		try {
			is = myAsset.open("custom_img.jpg");
		} catch (IOException e1) {
		}
		Drawable d = Drawable.createFromStream(is, null);
		try {
			if (is != null) is.close();
		} catch (IOException e1) {
		}
		KeyBoardConsts.initMap();
		View layout = KeyBoardLayoutUtils.getNumLayout(mActivity);
		// With outside touch enabled on this wrap-content popup, a touch outside the keypad can
		// dismiss it, which the listener reports as E0006; the interceptor still swallows touches
		// above its top.
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(d);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getY() < 0) {
					return true;
				}
				return false;
			}
		});
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		popupWindow.showAsDropDown(view);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				setBackgroundAlpha(mActivity, 0.7f);
			}
		});

		LinearLayout back = (LinearLayout)layout.findViewById(537067527);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputFinish = true;
				popupWindow.dismiss();
				new CommonSigner(mActivity).msspBack("", "", "", "E0006",
						mIntentRequestCode);
			}
		});
		Button layout_close = (Button)layout.findViewById(536879104);
		layout_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputFinish = true;
				popupWindow.dismiss();
				new CommonSigner(mActivity).msspBack("", "", "","E0006", mIntentRequestCode);
			}
		});

		final StringBuffer inputBuffer = new StringBuffer();
		final EditText[] inputEdits = new EditText[6];
		for (int i = 0; i < 6; i++) {
			inputEdits[i] = (EditText) layout.findViewById(553648128+i);
			inputEdits[i].setEnabled(false);
		}
		final Button[] buttons = new Button[10];
		for (int y = 0; y < 10; y++) {
			buttons[y] = (Button) layout.findViewById(536875008+y);
			buttons[y].setText(String.valueOf(KeyBoardConsts.numBoardMap
					.get(536875008+y).charValue()));
			buttons[y].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (inputBuffer.length() == 6) {
						return;
					}
					if (inputBuffer.length() < 6) {
						inputEdits[inputBuffer.length()].setText("*");
					}
					inputBuffer.append(KeyBoardConsts.numBoardMap
							.get(v.getId())
							.charValue());
					
					if (inputBuffer.length() == 6) {

						inputFinish = true;
						new Handler().postDelayed(new Runnable() {

							@SuppressLint("NewApi")
							public void run() {

								popupWindow.dismiss();
								// The function checks are independent and case-insensitive; an
								// unmatched name dismisses the keypad without starting any task,
								// and because inputFinish is already true no E0006 is sent either.
								if (function
										.equalsIgnoreCase("userSignData")) {
									new KeyBoardSignDataTask(msspID,
											(WebView) view, mActivity,
											signDataBean, token, mIntentRequestCode,
											inputBuffer.toString(), function)

											.execute((Void) null);
								}
								if (function
										.equalsIgnoreCase("userSignDocu")) {
									new KeyBoardSignDocuTask(msspID, mActivity,
											signDataGroupId,
											inputBuffer.toString(),
											(WebView) view, function)

											.execute((Void) null);
								}
								if (function
										.equalsIgnoreCase("userSignDataFinish")) {
									// For userSignDataFinish the request code picks the task:
									// these codes finish signing with signInitBean, while the
									// add-sign and offline-cert codes add data with
									// signAddDataBean; any other code starts nothing.
									if (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode||RequestCode.RESQ_LOGIN == mIntentRequestCode||RequestCode.RESQ_SIGN == mIntentRequestCode||RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode||RequestCode.RESQ_QR_LOGIN == mIntentRequestCode||RequestCode.RESQ_QR_SIGN == mIntentRequestCode||RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode||RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
										new KeyBoardSignFinishTask(mActivity,
												inputBuffer.toString(), msspID,
												token, function, signInitBean,
												(WebView) view, mIntentRequestCode,
												signDataGroupId)

												.execute((Void) null);
									} else if (RequestCode.RESQ_ADD_SIGN == mIntentRequestCode||RequestCode.RESQ_REQ_OFFLINE_CERT == mIntentRequestCode) {
										new KeyBoardSignAddDataTask(mActivity,
												inputBuffer.toString(), msspID,
												token, function, signAddDataBean,
												(WebView) view, mIntentRequestCode,
												signDataGroupId)

												.execute((Void) null);
									}

								}
								if (function
										.equalsIgnoreCase("checkPin")) {
									try {

										// The PIN is encrypted twice: SymKeyUtil.encPin produces
										// the value sent to PinVerifyTask, and the
										// fingerprint-authenticated cipher's output is
										// Base64-encoded and stored under KEY_FINGER_ENC_RESULT
										// plus msspID.
										String pinStr = inputBuffer.toString();

										String encPIN = SymKeyUtil.encPin(pinStr);

										Cipher cipher = result.getCryptoObject()
												.getCipher();
										byte[] encrypted = null;
										try {
											encrypted = cipher.doFinal(pinStr
													.getBytes());
										} catch (Exception e) {
											e.printStackTrace();
										}
										String encResult = StringUtils
												.base64Encode(encrypted);
										DeviceStore.setCipherInfo(mActivity,
												"KEY_FINGER_ENC_RESULT"
														+ msspID, encResult);

										new PinVerifyTask(mActivity, encPIN,
												msspID).execute((Void) null);
									} catch (Exception e) {
										e.printStackTrace();
										DialogUtils.showMsg(mActivity, "提示",
												e.getMessage(), "关闭",

												new OnClickListener() {
													@Override
													public void onClick(View v) {
														DialogUtils
																.closeTipWindow();
														new CommonSigner(
																mActivity)
																.msspBack("",
																		"", "",
																		"E0006",
																		mIntentRequestCode);
													}
												});
									}
								}
							}
						}, 100);
					}
				}
			});
		}

		LinearLayout num_delete = (LinearLayout)layout.findViewById(537067526);
		num_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputBuffer.length() != 0) {
					inputEdits[inputBuffer.length() - 1].setText("");
					inputBuffer.delete(inputBuffer.length() - 1,
							inputBuffer.length());
				}
			}
		});

		Button num_delete_icon = (Button)layout.findViewById(536879106);
		num_delete_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inputBuffer.length() != 0) {
					inputEdits[inputBuffer.length() - 1].setText("");
					inputBuffer.delete(inputBuffer.length() - 1,
							inputBuffer.length());
				}
			}
		});

		Button num_forget_pwd = (Button)layout.findViewById(536870916);
		num_forget_pwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first handler dismisses the keypad while inputFinish is still false, so the
				// dismiss listener reports E0006, and then blanks the stored entries; the second
				// handler only closes the dialog.
				DialogUtils.showMsg(mActivity, "\u63d0\u793a", "\u672c\u64cd\u4f5c\u5c06\u5220\u9664\u672c\u5730\u8bc1\u4e66\n\n\u786e\u8ba4\u7ee7\u7eed?", "\u662f", new OnClickListener() {
					@Override
					public void onClick(View v) {
						KeyBoardUtils.popupWindow.dismiss();
						DialogUtils.closeSelectWindow();
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								// Deletes the certificates and key shares stored for this user.
								for (String key : new String[] { "RSA_SIGN_CERT", "RSA_LOGIN_CERT", "SM2_SIGN_CERT", "SM2_LOGIN_CERT",
										"KEY_LOGIN_RANDOM", "KEY_SIGN_RSA", "KEY_SIGN_SM2", "KEY_LOGIN_RSA", "KEY_LOGIN_SM2" }) {
									// Each entry is overwritten with an empty string under its
									// name suffixed with msspID, for example "RSA_SIGN_CERT"
									// followed by the id.
									DeviceStore.setCipherInfo(mActivity, key + msspID, "");
								}
							}
						});
					}
				}, "\u5426", new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						DialogUtils.closeSelectWindow();
					}
				});
			}
		});

		popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // 恢复背景
                        setBackgroundAlpha(mActivity,1.0f);

                    }
                });
                if(!inputFinish)
                {
                	 new CommonSigner(mActivity).msspBack("", "", "","E0006",mIntentRequestCode);
                }
            }
        });
	}

	
	/**
	 * Changes the alpha of the activity's entire window, not a separate overlay; the callers use
	 * 0.7 while the keypad is shown and 1.0 on dismissal.
	 */
	public static void setBackgroundAlpha(Activity mActivity,float bgAlpha) {
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		mActivity.getWindow().setAttributes(lp);
	}

	@SuppressWarnings("deprecation")
	public static LinearLayout getKeyArea(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		return linearLayout;
	}

	/**
	 * Only the blue background is set, so the caller must size the view for it to appear as a
	 * line.
	 */
	public static TextView getBlueLine(Context context) {
		TextView textView = new TextView(context);
		textView.setBackgroundColor(0xff0073c8);
		return textView;
	}

	/**
	 * Setting the id matters because the keypad later finds buttons with findViewById and maps
	 * taps through numBoardMap by that same id.
	 */
	public static Button getButton(Context context, int id) {
		Button button = new Button(context);
		button.setId(id);
		button.setBackgroundColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(0xff0073c8);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setVisibility(View.VISIBLE);
		return button;
	}

	/**
	 * Identical to getSecondRowButton except for the lighter grey background.
	 */
	public static Button getFirstRowButton(Context context, int id) {
		Button button = new Button(context);
		button.setId(id);
		button.setBackgroundColor(0xfff5f5f5);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(0xff999999);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setVisibility(View.VISIBLE);
		return button;
	}

	public static Button getSecondRowButton(Context context, int id) {
		Button button = new Button(context);
		button.setId(id);
		button.setBackgroundColor(0xffeaeaea);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(0xff999999);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setVisibility(View.VISIBLE);
		return button;
	}

	/**
	 * 关闭离线签名输入框。
	 */
	public static void closeOfflineSignNumKeyBoard() {
		// The null check covers calls before any keypad was shown; dismissing triggers the
		// listener, which reports E0006 unless input had finished.
		if(popupWindow!=null){
			popupWindow.dismiss();
		}
	}
}
