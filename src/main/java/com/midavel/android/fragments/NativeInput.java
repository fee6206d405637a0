/*
 * Builds a bottom input panel inside the given container: a text field, plus a send button with a
 * progress spinner over it. The callback is stored at once on the caller's thread, while every
 * view change is posted to the container. send runs the stored callback in the target web view
 * with the typed text, so it does nothing until setTargetWebView and a non-empty callback have
 * been set. The text is not cleared after sending; clear does that.
 */
package com.midavel.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.utils.AndroidCompatibility;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The text panel at the bottom of a web page. Params: "callback" (the page callback that gets the
 * typed text) and "placeholder" (the hint). Called from the plugin thread, so view work is posted.
 */
public class NativeInput {
	private final LinearLayout container;
	private final EditText editText;
	private final Button sendButton;
	private final ProgressBar progress;
	private CordovaWebView targetWebView;
	private String callback = "";

	public NativeInput(LinearLayout container) {
		this.container = container;
		Context context = container.getContext();
		editText = new EditText(context);
		// Zero width with weight 1 lets the field take all the width the button frame leaves.
		container.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		FrameLayout buttonFrame = new FrameLayout(context);
		sendButton = new Button(context);
		// An image in the app config replaces the button's text with that image as background.
		Bitmap image = AppActivity.instance.getAppConfig().nativeInputPanel.image;
		if (image != null)
			AndroidCompatibility.setViewBackground(sendButton, new BitmapDrawable(context.getResources(), image));
		else
			sendButton.setText(R.string.post_send);
		sendButton.setOnClickListener(v -> send());
		buttonFrame.addView(sendButton);
		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		// The spinner sits centred over the button in the same frame, shown only while Loading is
		// busy.
		buttonFrame.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		container.addView(buttonFrame);
	}

	public void setTargetWebView(CordovaWebView webView) {
		targetWebView = webView;
	}

	public void show(JSONObject params) {
		showWithParams(params);
	}

	public void showWithParams(JSONObject params) {
		setParams(params);
		container.post(() -> container.setVisibility(View.VISIBLE));
	}

	public void setParams(final JSONObject params) {
		if (params == null)
			return;
		// The default keeps the previous callback when params has no "callback" key.
		callback = params.optString("callback", callback);
		// The hint changes only when the key is present, so params without it keep the current
		// hint.
		if (params.has("placeholder"))
			container.post(() -> editText.setHint(params.optString("placeholder")));
	}

	public void hide() {
		container.post(() -> {
			// The keyboard is closed before the panel is hidden, while the field still has its
			// window token.
			inputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
			container.setVisibility(View.GONE);
		});
	}

	public void clear() {
		container.post(() -> editText.setText(""));
	}

	public void setFocusOnKeyboard() {
		container.post(() -> {
			editText.requestFocus();
			// SHOW_IMPLICIT asks for the keyboard only as an implicit request, and the focus
			// request comes first so the field is the one served.
			inputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		});
	}

	public void Loading(final boolean busy) {
		container.post(() -> {
			// A disabled button blocks further sends while busy.
			sendButton.setEnabled(!busy);
			progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		});
	}

	private void send() {
		// The callback goes in as written and the text is quoted as JSON. For example, callback 5
		// and text Hi "there" give window.app.CallBackExecute(5,"Hi \"there\"");.
		if (targetWebView != null && !callback.isEmpty())
			targetWebView.sendJavascript(String.format("window.app.CallBackExecute(%s,%s);", callback,
					JSONObject.quote(editText.getText().toString())));
	}

	private InputMethodManager inputMethodManager() {
		return (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
