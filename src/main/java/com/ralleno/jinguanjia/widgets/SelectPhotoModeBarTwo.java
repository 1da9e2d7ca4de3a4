/*
 * Popup offering album, camera, optional history and cancel buttons; each tap goes to an
 * onSelectModeBtnCallBack and then closes the popup. Only the (Context, boolean) constructor
 * inflates dialog_select_photo, sets the width from Constants.Screen.width and picks a height by
 * isThree, then finds and wires the buttons. The other constructors pass straight to PopupWindow
 * and leave the button fields null. The caller registers the callback with
 * setOnSelectModeBtnClickListener and shows the popup itself.
 */
package com.ralleno.jinguanjia.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralleno.jinguanjia.Constants;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;

public class SelectPhotoModeBarTwo extends PopupWindow implements View.OnClickListener {

    private Button mSelectFromAlbumBtn = null;

    private Button mSelectFromCameraBtn = null;
    
    private Button mSelectFromHistoryBtn = null;

    private Button mCancelBtn = null;

    private View mContentView = null;

    /**
     * When true, the history button is visible and the taller height_55_160 height is used;
     * otherwise the button is GONE and height_43_160 is used.
     */
    private boolean isThree = false;

    /**
     * 图片获取方式回调接口
     */
    public interface onSelectModeBtnCallBack {
        /** "相册" 方式回调函数 */
        void onFromAlbumBtnClick();

        /** "拍照" 方式回调函数 */
        void onFromCameraBtnClick();
        
        /**
         * Reached only when isThree made the history button visible.
         */
        void onFromHistoryBtnClick();

        /** "取消" 方式回调函数 */
        void onSelectCancelBtnClick();
    }

    /** 图片获取方式回调成员 */
    private onSelectModeBtnCallBack onSelectModeBtnCallBack;

    public SelectPhotoModeBarTwo(Context context, boolean isthree) {
        super(context);
        isThree = isthree;

        this.mContentView = LayoutInflater.from(context).inflate(R.layout.dialog_select_photo, null);
        setContentView(this.mContentView);
        // The value is filled in by SplashActivity.onCreate; before that runs, it is the field's
        // default.
        setWidth(Constants.Screen.width);
        if (isThree) {
            setHeight((int) context.getResources().getDimension(R.dimen.height_55_160));
        } else {
            setHeight((int) context.getResources().getDimension(R.dimen.height_43_160));
        }
        setFocusable(true);
        // With the background drawable set below, a touch outside the popup dismisses it.
        setOutsideTouchable(true);
        setTouchable(true);

        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.light_black));
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.popup_Animation);

        // initViews must run first, because initEvents sets listeners on the fields it fills.
        initViews();
        initEvents();
    }

    /**
     * These constructors do no inflation or wiring, so the button fields stay null and onClick is
     * never registered.
     */
    public SelectPhotoModeBarTwo() {
        super();
    }

    public SelectPhotoModeBarTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectPhotoModeBarTwo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelectPhotoModeBarTwo(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public SelectPhotoModeBarTwo(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public SelectPhotoModeBarTwo(View contentView) {
        super(contentView);
    }

    public SelectPhotoModeBarTwo(int width, int height) {
        super(width, height);
    }

    @Override
    public void onClick(View view) {
        // Each callback call is null-checked, so with no listener set a tap only closes the popup.
        switch (view.getId()) {
        /** 点击，从相册获取 */
        case R.id.select_photo_mode_from_album_btn:
            if (null != onSelectModeBtnCallBack) {
                onSelectModeBtnCallBack.onFromAlbumBtnClick();
            }
            break;
        /** 点击，从相机获取 */
        case R.id.select_photo_mode_from_camera_btn:
            if (null != onSelectModeBtnCallBack) {
                onSelectModeBtnCallBack.onFromCameraBtnClick();
            }
            break;
            
        case R.id.select_photo_mode_from_history_btn:
            if (null != onSelectModeBtnCallBack) {
                onSelectModeBtnCallBack.onFromHistoryBtnClick();
            }
            break;
            
        /** 点击取消 */
        case R.id.select_photo_mode_cancel_btn: // 按钮：取消
            if (null != onSelectModeBtnCallBack) {
                onSelectModeBtnCallBack.onSelectCancelBtnClick();
            }
            break;
        }
        // Runs after the switch for every clicked id, so any button press closes the popup once
        // its callback returns.
        dismiss();
    }

    /** 设置 图片获取方式回调对象接口 */
    public void setOnSelectModeBtnClickListener(onSelectModeBtnCallBack _callBack) {
        // Passing null turns off forwarding, but clicks still dismiss.
        this.onSelectModeBtnCallBack = _callBack;
    }

    private void initViews() {
        // These ids must exist in dialog_select_photo, or the setOnClickListener calls in
        // initEvents fail on null.
        mSelectFromAlbumBtn = (Button) mContentView.findViewById(R.id.select_photo_mode_from_album_btn);
        mSelectFromCameraBtn = (Button) mContentView.findViewById(R.id.select_photo_mode_from_camera_btn);
        mSelectFromHistoryBtn = (Button) mContentView.findViewById(R.id.select_photo_mode_from_history_btn);
        mCancelBtn = (Button) mContentView.findViewById(R.id.select_photo_mode_cancel_btn);
        if (isThree) {
            mSelectFromHistoryBtn.setVisibility(View.VISIBLE);
        } else {
            mSelectFromHistoryBtn.setVisibility(View.GONE);
        }

        CommonUtils.onViewStateChanged(mSelectFromAlbumBtn);
        CommonUtils.onViewStateChanged(mSelectFromCameraBtn);
        CommonUtils.onViewStateChanged(mSelectFromHistoryBtn);
        CommonUtils.onViewStateChanged(mCancelBtn);
    }

    private void initEvents() {
        mSelectFromAlbumBtn.setOnClickListener(this);
        mSelectFromCameraBtn.setOnClickListener(this);
        mSelectFromHistoryBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
    }
}
