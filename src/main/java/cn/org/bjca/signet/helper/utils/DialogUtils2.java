/*
 * Builds the pop-ups and progress spinners used around signing. Three PopupWindow kinds (select,
 * tip, confirm) are cached in static fields. Each show method fills a layout from LayoutUtils,
 * sets an asset image as the background, centers the window and wires text and buttons found by
 * fixed view ids. Every show method registers a dismiss listener that resets the window alpha
 * through setBackgroundAlpha. An accepted confirm dialog picks one of three signing tasks by
 * request code. The fingerprint helpers only configure a builder, and the latest progress dialog
 * is kept so closeProcessDialog() can reach it.
 */
package cn.org.bjca.signet.helper.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.main.MSSPMainActivity;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.task.SignAddDataJobForM2Task;
import cn.org.bjca.signet.task.SignDataForM2Task;
import cn.org.bjca.signet.task.SignDataTask;
import cn.org.bjca.signet.view.FingerCheckDialog;

import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static, so every caller shares one reference per window kind and one progress
 * dialog.
 */
public class DialogUtils2 {

    /**
     * Each field is null until its getter creates the window. Once the window is dismissed (by a
     * close method, the back key or an outside touch), the next show builds a new window around a
     * fresh view.
     */
    private static PopupWindow selectWindow = null;
    private static PopupWindow tipWindow = null;
    private static PopupWindow confirmWindow = null;
    
    private static Activity mActivity;
    /**
     * Holds only the most recent dialog from showProcessDialog; showing another overwrites it, so
     * closeProcessDialog() cannot reach an earlier spinner and the caller must pass that one to
     * closeProcessDialog(dlg).
     */
    private static ProgressDialog pDialog;

    /**
     * While a window is showing, the view passed in is ignored and the cached window keeps its
     * first content view.
     */
    private static PopupWindow getSelectWindow(View view) {
        if (selectWindow == null || !selectWindow.isShowing()) {
            selectWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
        }

        return selectWindow;
    }

    /**
     * Has no null check: after the window has been closed once, or before showMsg ever ran, the
     * field is null and this throws NullPointerException.
     */
    public static void closeSelectWindow() {
        selectWindow.dismiss();
        selectWindow = null;
    }
    
    private static PopupWindow getTipWindow(View view) {
        if (tipWindow == null || !tipWindow.isShowing()) {
            tipWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
        }

        return tipWindow;
    }

    /**
     * The null check lets this be called repeatedly, or before any tip was shown, without effect.
     */
    public static void closeTipWindow() {
        if(tipWindow!=null){
        	tipWindow.dismiss();
        	tipWindow = null;
        }
    }

    public static PopupWindow getConfirmWindow(View view) {
        if (confirmWindow == null || !confirmWindow.isShowing()) {
            confirmWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
        }

        return confirmWindow;
    }

    /**
     * Like closeSelectWindow, this dereferences the field directly, so it must follow
     * showConfirmDlg and run at most once per shown window.
     */
    public static void closeConfirmWindow() {
        confirmWindow.dismiss();
        confirmWindow = null;
    }
    
	/**
	 * Shows nothing itself: it sets the title, tip and the "1-42.png" image on the builder, and
	 * the caller still builds and shows the dialog. An asset open failure is swallowed, and a null
	 * stream is passed to Drawable.createFromStream.
	 */
	public static void showFingerCheckDlg(Context context, FingerCheckDialog.Builder builder) {
		
		builder.setTitle("验证指纹");
		builder.setTip("使用指纹来验证身份");
		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			is = am.open("1-42.png");
		} catch (Exception e) {
		}
		builder.setFingerDrawable(Drawable.createFromStream(is, ""));
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Same steps as showFingerCheckDlg, with the failure texts and the "1-422.png" asset.
	 */
	public static void showFingerCheckFailDlg(Context context, FingerCheckDialog.Builder builder) {
		builder.setTitle("验证失败");
		builder.setTip("验证失败,请重试");
		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			is = am.open("1-422.png");
		} catch (Exception e) {
		}
		builder.setFingerDrawable(Drawable.createFromStream(is, ""));
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static ProgressDialog showProcessDialog(Context context,String text){
		// The cast throws ClassCastException when the context is not an Activity. A finishing
		// activity yields null, so callers must expect null, which closeProcessDialog(dlg)
		// accepts.
		mActivity = (Activity)context;
		if(mActivity.isFinishing()){
			return null;
		}
		pDialog=new ProgressDialog(mActivity);
		pDialog.setMessage(text);
		// Cancelable, so the back key can dismiss the spinner before the caller closes it.
		pDialog.setCancelable(true);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		pDialog.show();   
		return pDialog;
	}
	
	
	public static void closeProcessDialog(){
		if(pDialog!=null){
			pDialog.dismiss();
		}
	}
	
	public static void closeProcessDialog(ProgressDialog dlg){
		if(dlg!=null){
			dlg.dismiss();
		}
	}

    /**
     * 显示确认信息
     */
    public static void showMsg(final Activity mActivity, String title, String msg, String leftBtnText, OnClickListener leftBtnListener, String rightBtnText, OnClickListener rightBtnListener) {


        View windowView = LayoutUtils.getSelectWindowLayout(mActivity);
        selectWindow = getSelectWindow(windowView);

        selectWindow.setTouchable(true);
        selectWindow.setFocusable(true);

        selectWindow.setTouchInterceptor(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        // Restores full opacity however the window closes (button, back key or outside touch),
        // undoing dimming applied through setBackgroundAlpha; runOnUiThread keeps the
        // window-attribute change on the UI thread.
        selectWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
            	mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setBackgroundAlpha(mActivity, 1.0f);
					}
				});

            }

        });

        AssetManager am = mActivity.getAssets();
        InputStream is = null;
        try {
            is = am.open("button_details_gohome.png");
        } catch (IOException e) {
        }
        Drawable drawable = Drawable.createFromStream(is, null);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        selectWindow.setBackgroundDrawable(drawable);

        selectWindow.showAtLocation(windowView,
                Gravity.CENTER, 0, 0);
        selectWindow.showAsDropDown(windowView);

        // Views are looked up by the ids the LayoutUtils select layout assigns; if they ever
        // differ, findViewById returns null and the following setText throws.
        TextView windowTitle = (TextView) windowView.findViewById(1342177281);
        windowTitle.setText(title);

        TextView windowMsg = (TextView) windowView.findViewById(1342177282);
        windowMsg.setText(msg);


        // The caller's button listeners run as given; the window stays open unless they call
        // closeSelectWindow themselves.
        Button leftItem = (Button) windowView.findViewById(1342177283);
        leftItem.setText(leftBtnText);
        leftItem.setOnClickListener(leftBtnListener);

        Button commonItem = (Button) windowView.findViewById(1342177284);
        commonItem.setText(rightBtnText);
        commonItem.setOnClickListener(rightBtnListener);
        
        // The cancel view closes the window and then casts the activity to MSSPMainActivity, so
        // this dialog requires that activity type or the click throws ClassCastException.
        TextView tvCancel = (TextView) windowView.findViewById(1342177285);
        tvCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSelectWindow();
				((MSSPMainActivity)mActivity).userCancel();
			}
		});

    }
    
    /**
     * 显示确认信息
     */
    public static void showMsg(final Activity mActivity, String title, String msg, String btnText, OnClickListener listener,final String mSignDataGroupId) {
    	// No window is created for a finishing activity; the call just returns.
    	if(mActivity.isFinishing()){
    		return ;
    	}
        View windowView = LayoutUtils.getTipWindowLayout(mActivity);
        tipWindow = getTipWindow(windowView);

        tipWindow.setTouchable(true);
        tipWindow.setFocusable(true);

        tipWindow.setTouchInterceptor(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        tipWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setBackgroundAlpha(mActivity, 1.0f);
					}
				});


            }

        });

        AssetManager am = mActivity.getAssets();
        InputStream is = null;
        try {
            is = am.open("button_details_gohome.png");
        } catch (IOException e) {
        }
        Drawable drawable = Drawable.createFromStream(is, null);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        tipWindow.setBackgroundDrawable(drawable);

        tipWindow.showAtLocation(windowView,
                Gravity.CENTER, 0, 0);
        tipWindow.showAsDropDown(windowView);

        TextView windowMsg = (TextView) windowView.findViewById(536870914);
        windowMsg.setText(msg);
        
        TextView windowTitle = (TextView) windowView.findViewById(536870913);
        windowTitle.setText(title);

        // Cancel closes the tip and reports an error result (status "E0001", request code
        // RESQ_SIGN_GROUP_WITHPIN, the given group id). The result is delivered only when the
        // activity implements SignetCallBack; otherwise nothing is reported.
        TextView tvCancel = (TextView) windowView.findViewById(536870916);
        tvCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeTipWindow();
				ResultEntity resultEntity=new ResultEntity();
                 
             	resultEntity.setSignId(mSignDataGroupId);
             	resultEntity.setMsg("网络连接错误");
             	resultEntity.setRequestCode(RequestCode.RESQ_SIGN_GROUP_WITHPIN);
             	resultEntity.setStatus("E0001");
             	if(mActivity instanceof SignetCallBack){
             	((SignetCallBack)mActivity).signDataCallBack(resultEntity);
             	}
			}
		});
        // The main button gets the caller's listener unchanged, so closing the tip is up to that
        // listener.
        Button commonItem = (Button) windowView.findViewById(536870915);
        commonItem.setText(btnText);
        commonItem.setOnClickListener(listener);

    }

    public static void showConfirmDlg(final String msspID,final View mView,final Activity mActivity,final UserGetSignDataResponse mSignDataBean,
                                      final String mToken,final int mIntentRequestCode, final String signDataGroupId,final UserSignInitResponse mSignInitBean,
                                      final AddSignDataJobResponse mSignAddDataBean) {
        View windowView = LayoutUtils.getConfirmWindowLayout(mActivity);
        confirmWindow = getConfirmWindow(windowView);

        confirmWindow.setTouchable(true);
        confirmWindow.setFocusable(true);

        confirmWindow.setTouchInterceptor(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        confirmWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setBackgroundAlpha(mActivity, 1.0f);
					}
				});


            }

        });

        AssetManager am = mActivity.getAssets();
        InputStream is = null;
        try {
            is = am.open("button_details_gohome.png");
        } catch (IOException e) {
        }
        Drawable drawable = Drawable.createFromStream(is, null);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        confirmWindow.setBackgroundDrawable(drawable);
        // Unlike showMsg, the window is anchored to the caller's mView, not to its own content
        // view.
        confirmWindow.showAtLocation(mView,
                Gravity.CENTER, 0, 0);
        confirmWindow.showAsDropDown(mView);

        TextView windowContent = (TextView) windowView.findViewById(1073741826);
        String memo = "";
        // For these eight request codes the memo comes from mSignInitBean, otherwise from
        // mSignDataBean, so the bean matching the code must be non-null. Example: RESQ_LOGIN reads
        // mSignInitBean.getMemo(); RESQ_ADD_SIGN reads mSignDataBean.getMemo().
        memo = (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode)
        		|| (RequestCode.RESQ_LOGIN == mIntentRequestCode)
        		|| (RequestCode.RESQ_SIGN == mIntentRequestCode)
        		|| (RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode) 
        		|| (RequestCode.RESQ_QR_LOGIN == mIntentRequestCode)
        		|| (RequestCode.RESQ_QR_SIGN == mIntentRequestCode)
        		|| (RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode)
        		|| (RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) ? mSignInitBean.getMemo() : mSignDataBean.getMemo();
        // An empty memo leaves only the fixed confirmation line and its newline.
        windowContent.setText("请确认为本人操作\n" + (StringUtils.isEmpty(memo) ? "" : memo));
        
        // Cancel and the give-up button both close the window and report "E0006" through
        // CommonSigner.msspBack with the current request code.
        TextView cancel = (TextView) windowView.findViewById(1073741829);
        cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    closeConfirmWindow();
                new CommonSigner(mActivity).msspBack("","","","E0006",mIntentRequestCode);
			}
		});
        
        Button commonItem = (Button) windowView.findViewById(1073741827);
        // The PIN is read once, when the dialog is built, from the entry keyed by
        // "KEY_LOGIN_RANDOM" plus the MSSP id, and the confirm listener captures that value.
        final String pin = DeviceStore.getCipherInfo(mActivity, "KEY_LOGIN_RANDOM"+ msspID);
        commonItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The window closes before the task starts, so the task never runs under a visible
				// confirm dialog.
				closeConfirmWindow();
				
				// Same eight codes as the memo choice: they run SignDataForM2Task with the init
				// bean, RESQ_ADD_SIGN runs SignAddDataJobForM2Task with the add bean, and any
				// other code runs SignDataTask with the data bean. Every branch casts mView to
				// WebView, so mView must be a WebView when confirm is pressed.
				if(RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode
                    ||RequestCode.RESQ_LOGIN == mIntentRequestCode 
                    ||RequestCode.RESQ_SIGN == mIntentRequestCode
                    ||RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode 
                    ||RequestCode.RESQ_QR_LOGIN == mIntentRequestCode
					||RequestCode.RESQ_QR_SIGN == mIntentRequestCode
					||RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode
					||RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
                    new SignDataForM2Task(mActivity,pin,msspID,mToken,mSignInitBean,(WebView) mView,mIntentRequestCode,signDataGroupId).execute((Void)null);
                }else if(RequestCode.RESQ_ADD_SIGN == mIntentRequestCode){
					new SignAddDataJobForM2Task(mActivity,pin,msspID,mToken,mSignAddDataBean,(WebView)mView,mIntentRequestCode,signDataGroupId).execute((Void)null);
                }else {
                    new SignDataTask(msspID,(WebView) mView,mActivity,mSignDataBean,mToken,mIntentRequestCode,pin).execute((Void)null);
                }
				
			}
		});
        
        Button giveUp = (Button) windowView.findViewById(1073741828);
        giveUp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeConfirmWindow();
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
                        new CommonSigner(mActivity).msspBack("","","","E0006",mIntentRequestCode);
					}
				});
			}
		});
    	
    }

    /**
     * Sets the alpha of the whole activity window through its layout params: 1.0f is fully opaque
     * and 0.5f half transparent. The dismiss listeners above call it with 1.0f.
     */
    static void setBackgroundAlpha(Activity mActivity, float bgAlpha) {
        LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        mActivity.getWindow().setAttributes(lp);
    }
}
