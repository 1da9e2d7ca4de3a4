/*
 * Shows a centered, untitled dialog with four radio options, gives the label text of the option
 * the user checks to an OnRefreshData listener, then closes. The constructor does all the work: it
 * shows the dialog at once, then gives its window the inflated layout at a width of 7/18 of
 * Constants.Screen.height. isShow and dismiss wrap the underlying Dialog.
 */
package com.ralleno.jinguanjia.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralleno.jinguanjia.Constants;
import com.ralleno.jinguanjia.R;

public class SignHelpDialog {

	protected Dialog mDialog; 

	protected LayoutInflater mInflater;
	
	private RadioButton notHomeRB;
	private RadioButton oldHomeRB;
	private RadioButton busyRB;
	private RadioButton elseRB;
	
	/**
	 * Holds the label of the last checked option; the default branch leaves it as it was, so it
	 * stays null until a known option is checked.
	 */
	private String result = null;
	
	private RadioGroup radioGroup;

	/**
	 * listener is called directly on every check change, so it must not be null.
	 */
	public SignHelpDialog(Context context, final OnRefreshData listener){ 
		mDialog = new Dialog(context);
		// A window feature has to be requested before content is added, which is why this precedes
		// show and setContentView.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = mInflater.inflate(R.layout.dialog_customer_sign_help, null);
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Multiplying before dividing keeps precision in integer math: a height of 1920 gives
		// 13440/18 = 746 px, whereas 7/18 alone would be 0.
		window.setContentView(dialogView, new ViewGroup.LayoutParams(Constants.Screen.height*7/18, ViewGroup.LayoutParams.MATCH_PARENT));

		radioGroup = (RadioGroup) dialogView.findViewById(R.id.dialog_sign_radiogroup);
		notHomeRB = (RadioButton) dialogView.findViewById(R.id.dialog_sign_not_home);
		oldHomeRB = (RadioButton) dialogView.findViewById(R.id.dialog_sign_old_home);
		busyRB = (RadioButton) dialogView.findViewById(R.id.dialog_sign_busy);
		elseRB = (RadioButton) dialogView.findViewById(R.id.dialog_sign_else);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A cleared group reports -1, which takes the default branch and sends the
				// previous result.
				switch (checkedId) {
				case R.id.dialog_sign_not_home:
					result = notHomeRB.getText().toString();
					break;
				case R.id.dialog_sign_old_home:
					result = oldHomeRB.getText().toString();
					break;
				case R.id.dialog_sign_busy:
					result = busyRB.getText().toString();
					break;
				case R.id.dialog_sign_else:
					result = elseRB.getText().toString();
					break;
				default:
					break;
				}
				listener.onGetData(result);
				// Closing after the first change means each dialog delivers one choice.
				dismiss();
			}
		});
	}
	
	public boolean isShow() {
		return mDialog.isShowing();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
	
	public interface OnRefreshData {
		public void onGetData(String data);
	}
}
