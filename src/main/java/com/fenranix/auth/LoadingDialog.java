/*
 * A full-screen loading dialog that shows a message beside an endlessly spinning image, with no
 * background and no dimming. The constructor stores the message and cancel setting. onCreate
 * builds the view and starts the spin. dismiss stops the animation before closing. The back key
 * closes the dialog only when it is cancelable.
 */
package com.fenranix.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog{
    
    private boolean mCancelable;
    private String mMessage;
    private ImageView iv_loading;
    private Logger logger = SuperSDKManager.mLogger;
    
    public LoadingDialog(Context context,String msg) {
        
        // The public path always passes cancelable as false, so this dialog cannot be closed by
        // the user.
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen, msg, false);
        
    }
    
    private LoadingDialog(Context context, int theme, String msg, boolean cancelable) {
        super(context, theme);
        mMessage = msg;
        mCancelable = cancelable;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
    
    

    /**
     * Description: 初始化ContentView UI
     */
    private void initView() {
        
        setContentView(R.layout.dialog_loading);
        setCancelable(mCancelable);
        
        TextView tv_loading = findViewById(R.id.tv_loading);
        iv_loading = findViewById(R.id.iv_loading);
        
        tv_loading.setText(mMessage);

        // Measuring before layout gives the image a real size for the pivot below. Without it,
        // width and height read 0 and the image spins around its top-left corner. For example, a
        // 48px image gives a pivot of 24,24.
        iv_loading.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        
        RotateAnimation animation = new RotateAnimation(0, 360, iv_loading.getMeasuredWidth() / 2.0f, iv_loading.getMeasuredHeight() / 2.0f);
        // 匀速转动
        animation.setInterpolator(new LinearInterpolator());
        // 转动的持续时间，毫秒
        animation.setDuration(1000);
        // 转动的次数，负数无限转动
        animation.setRepeatCount(Animation.INFINITE);
        iv_loading.startAnimation(animation);
        
        if (getWindow() != null) {
            // The transparent background and cleared dim flag leave the screen behind visible and
            // undimmed.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        
    }

    @Override
    public void dismiss() {
        try{
            // iv_loading is still null if dismiss runs before onCreate.
            if(iv_loading != null){
                iv_loading.clearAnimation();
            }
            super.dismiss();
        }catch(Exception e){
            // A failure while closing is logged at level 2 rather than thrown to the caller.
            logger.showLog(2, e.toString());
        }
        
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /**
         * 点击返回按钮并且可取消，才可以取消
         */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mCancelable){
                dismiss();
            }else{
                // Returning false without calling super skips the default back handling in this
                // method.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    
    
}
