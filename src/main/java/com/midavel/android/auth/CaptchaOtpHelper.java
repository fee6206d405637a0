/*
 * Shows a dialog that asks for a captcha answer, a one-time password, or both, after a login
 * attempt fails. Callers fill the static fields (which inputs are needed, captcha id and URL, the
 * cached image and the server it belongs to) before showing the fragment. onCreateDialog reads
 * those fields to show or hide each input and to load the image. On submit the trimmed inputs go
 * into the static values, the image cache is cleared, and the host activity's callback is called
 * with the fragment arguments. The host activity must implement CaptchaOtpCallback, which onAttach
 * enforces.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

public class CaptchaOtpHelper extends DialogFragment implements View.OnClickListener {
	/**
	 * Key under which the arguments bundle records which screen opened the dialog; the next three
	 * constants are its values. The bundle is handed back to the callback unchanged on submit.
	 */
	public static final String BUNDLE_REQUEST_CAPTCHA_OTP = "bundle.Request.CaptchaOtp";
	public static final String BUNDLE_REQUEST_FROM_AUTH_FORM = "bundle.Request.From.AuthForm";
	public static final String BUNDLE_REQUEST_FROM_ACCOUNT_LIST = "bundle.Request.From.AccountList";
	public static final String BUNDLE_REQUEST_FROM_BITRIX_NETWORK = "bundle.Request.From.BitrixNetwork";

	public interface CaptchaOtpCallback {
		void onDialogPositiveClick(Bundle arguments);
	}
	CaptchaOtpCallback callback;

	/**
	 * Read once when the class is initialized, so it keeps whatever AppActivity.instance held at
	 * that moment.
	 */
	final static AppActivity activity = AppActivity.instance;

	LinearLayout captchaForm;

	/**
	 * The cached image and the server it was fetched for. ManualAuthorization compares both to
	 * decide whether it can reopen this dialog without sending a new request.
	 */
	public static Bitmap captchaBitmap;
	public static String currentCaptchaServer = "";

	static ImageView captchaImage;
	EditText captchaField;
	EditText otpField;

	private static boolean needCaptcha = false;
	private static boolean needOtp = false;
	private static String captchaId = "";
	private static String captchaUrl = "";
	private static String captchaValue = "";
	private static String otpValue = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement the callback fails here, with the activity
			// named in the rethrown exception.
			this.callback = (CaptchaOtpCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View content = inflater.inflate(R.layout.captcha_otp_dialog, null);

		Button submitBtn;
		Button cancelBtn;

		captchaForm = (LinearLayout) content.findViewById(R.id.captchaForm);
		captchaImage = (ImageView) content.findViewById(R.id.captchaImage);
		captchaField = (EditText) content.findViewById(R.id.captchaKey);
		otpField = (EditText) content.findViewById(R.id.otpKey);
		submitBtn = (Button) content.findViewById(R.id.btnSubmit);
		cancelBtn = (Button) content.findViewById(R.id.btnCancel);

		// Enabling visibility of captcha and OTP fields
		if(isNeedCaptcha()) {
			captchaForm.setVisibility(View.VISIBLE);
		} else {
			captchaForm.setVisibility(View.GONE);
		}

		if(isNeedOtp()) {
			otpField.setVisibility(View.VISIBLE);
		} else {
			otpField.setVisibility(View.GONE);
		}

		// The image is downloaded only when none is cached and a URL is set. Otherwise setCaptcha
		// is called, which ignores null, so with neither an image nor a URL the image view stays
		// empty.
		if(captchaBitmap == null && !getCaptchaUrl().isEmpty()) {
			new Authorization.CaptchaDownloader().execute(getCaptchaUrl());
		} else {
			setCaptcha(captchaBitmap);
		}

		Dialog alertDialog = new Dialog(getActivity(), R.style.CaptchaOtpDialog);
		alertDialog.setContentView(content);

		submitBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		return alertDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setProgressVisibility(View.GONE);
		// Opens the soft keyboard together with the dialog so the user can type at once.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void onClick(View v) {
		activity.hideSoftKeyboard(captchaForm);

		switch(v.getId()) {
			case R.id.btnSubmit:
				activity.setProgressVisibility(View.VISIBLE);
				setCaptchaValue(captchaField.getText().toString().trim());
				setOtpValue(otpField.getText().toString().trim());

				// The cache is cleared before the callback runs. A following performRequest then
				// sends a real request instead of reopening this dialog from the cached image.
				captchaBitmap = null;
				currentCaptchaServer = "";

				callback.onDialogPositiveClick(getArguments());

				// Field reset and dismissal happen after the callback, so the callback sees the
				// values already stored in the static fields.
				resetFields();
				dismiss();
				break;

			case R.id.btnCancel:
				activity.setProgressVisibility(View.GONE);
				resetFields();
				getDialog().cancel();
				break;
		}
	}

	/*
	 * Getters
	 */
	public static boolean isNeedCaptcha() {
		return needCaptcha;
	}

	public static boolean isNeedOtp() {
		return needOtp;
	}

	public static String getCaptchaId() {
		return captchaId;
	}

	public static String getCaptchaUrl() {
		return captchaUrl;
	}

	public static String getCaptchaValue() {
		return captchaValue;
	}

	public static String getOtpValue() {
		return otpValue;
	}

	/*
	 * Setters
	 */
	public static void setNeedCaptcha(boolean value) {
		needCaptcha = value;
	}

	public static void setNeedOtp(boolean value) {
		needOtp = value;
	}

	public static void setCaptchaId(String value) {
		captchaId = value;
	}

	public static void setCaptchaUrl(String value) {
		captchaUrl = value;
	}

	public static void setCaptchaValue(String value) {
		captchaValue = value;
	}

	public static void setOtpValue(String value) {
		otpValue = value;
	}

	/**
	 * Null is ignored, which keeps an earlier image. captchaImage is static and is assigned in
	 * onCreateDialog, so this needs a dialog to have been created first.
	 */
	public static void setCaptcha(Bitmap image) {
		if(image != null) {
			captchaBitmap = image;
			captchaImage.setImageBitmap(captchaBitmap);
		}
	}

	private void resetFields() {
		// Resetting the Captcha field
		captchaForm.setVisibility(View.GONE);
		captchaImage.setImageDrawable(null);

		// Resetting the OTP field
		otpField.setVisibility(View.GONE);

		captchaField.setText(null);
		otpField.setText(null);
	}

	/**
	 * Clears the need flags, the captcha id and the typed answer; the captcha URL and the OTP
	 * value are left as they are.
	 */
	public static void resetCaptchaOtpVariables() {
		setNeedCaptcha(false);
		setNeedOtp(false);
		setCaptchaId("");
		setCaptchaValue("");
	}
}
