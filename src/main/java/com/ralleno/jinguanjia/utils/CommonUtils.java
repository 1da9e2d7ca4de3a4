package com.ralleno.jinguanjia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ralleno.jinguanjia.widgets.wheel.DateMonthPopup;
import com.ralleno.jinguanjia.widgets.wheel.RefreshTimeInterface;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Small things every screen uses: toasts, the loading dialog, the exit and call dialogs, days.
 */
public class CommonUtils {

	private static ProgressDialog loadingDialog;

	/** The manifest's versionName. */
	public static String getSysVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** Shows the loading dialog; one at a time. */
	public static void showLoadingDialog(Context context) {
		hideLoadingDialog();
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("加载中...");
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}

	public static void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/** Asks, then closes the app. */
	public static void showExitDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("应用提示").setMessage("确定要退出吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	/** The day after a "yyyy-MM-dd" day, in the same form. */
	public static String getTorrmor(String day) {
		return addDays(day, 1);
	}

	/** Two days after a "yyyy-MM-dd" day, in the same form. */
	public static String getHoutian(String day) {
		return addDays(day, 2);
	}

	private static String addDays(String day, int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(day));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return format.format(calendar.getTime());
	}

	/** Asks, then dials the number. */
	public static void showCallDialog(final Context context, final String phone) {
		new AlertDialog.Builder(context).setTitle("拨打电话").setMessage("确定拨打 " + phone + " 吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
					}
				}).setNegativeButton("取消", null).show();
	}

	/** Shows the month picker at the anchor; month is "yyyy-MM". */
	public static void showDatePopup(Context context, RefreshTimeInterface listener, String month, View anchor) {
		new DateMonthPopup(context, listener, month).showAsDropDown(anchor);
	}

	/** Gives a button a pressed look while it is touched. */
	public static void onViewStateChanged(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.6f);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1f);
				}
				return false;
			}
		});
	}

	/** The password's PBKDF2 hash salted with the user's id, stored in place of the password itself. */
	public static String hashPassword(String password, int userId) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ("jinguanjia-" + userId).getBytes("UTF-8"), 10000, 256);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(),
					Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
