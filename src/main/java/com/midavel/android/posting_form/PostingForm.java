/*
 * Shows a modal form for writing a post, set up from a JSON string passed as a fragment argument.
 * The constructor builds default cancel and send title buttons. onViewCreated parses the JSON and
 * wires the text field, recipients, mentions, emoticons and attachments, and it rebuilds the title
 * buttons when the configuration gives them names. Each picker (disk list, gallery, camera,
 * recipient list, mention list) is pushed onto the activity navigator, and an input blocker covers
 * the form until that page is removed. On send, or on a confirmed cancel, the text, recipients,
 * files and extra data are built into JSON off the UI thread and passed to a listener. The form
 * then closes by dropping its key interceptor and event subscriptions and removing its page.
 */
package com.midavel.android.posting_form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.StateSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.JsonUtils;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.adapters.ListMultipleAdapter;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.Buttons;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.concurrency.Async;
import com.midavel.android.context.ConfigurationChange;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.fragments.PageAssociatedButtonSet;
import com.midavel.android.functional.Fn;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.log.Logger;
import com.midavel.android.navigation.PageRemoved;
import com.midavel.android.net.HttpUrlPicassoDownloader;
import com.midavel.android.utils.EditTextAfterWatcher;
import com.midavel.android.view.LayoutUpdater;
import com.midavel.android.widgets.ContextMenu;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.googlecode.totallylazy.Sequences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraLauncher;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a modal navigator page. It also intercepts the back key so that back behaves like the
 * cancel button.
 */
public class PostingForm extends Fragment implements IFragment, AppActivity.KeyInterceptor {

	/**
	 * Bundle key for the configuration JSON, stored as a string and parsed in onViewCreated.
	 */
	public static final String ARGUMENT_INITIAL_DATA = "initial-data";

	/**
	 * The value of sendLocalFileMethod that makes files with a file URI be inlined as base64. It
	 * is also the default when attachFileSettings does not set the method.
	 */
	private static final String SEND_FILE_METHOD_BASE64 = "base64";

	/**
	 * Holds the cancel button on the left and the send button on the right. getButtons returns it
	 * to the host.
	 */
	private final PageAssociatedButtonSet titleButtons = new PageAssociatedButtonSet();
	private final BBCode bbCode = new BBCode();
	/**
	 * Recipient objects parsed from selectedRecipients. They are rebuilt from that object whenever
	 * the selection changes.
	 */
	private final Collection<Recipient> recipients = new LinkedList<>();
	private JSONObject initialData = null;
	private Attachments attachments = null;
	private Emoticons emoticons = null;
	private TextView postRecipientsTextView = null;
	private ViewGroup postActionPanel = null;
	private View attachMethodPanel = null;
	private Button postAttachmentVisibilityButton = null;
	private EditText postContent = null;
	private ImageButton bxDiskButton = null, galleryButton = null, cameraButton = null;
	private TextView bxDiskButtonTextView = null, galleryButtonTextView = null, cameraButtonTextView = null;
	private View inputBlocker = null;
	/**
	 * The dataSource of the "disk" attach method. It stays null until an items entry with id
	 * "disk" is applied, and chooseBitrixDiskFile does nothing while it is null.
	 */
	private JSONObject bxdiskDataSource = null;
	/**
	 * Camera plugin arguments taken from attachFileSettings.resize, with positions 7 to 9
	 * converted to booleans. While it is null, takePicture does nothing.
	 */
	private JSONArray cordovaCameraSettings = null;
	private JSONObject cancelButtonJson = null;
	private JSONObject sendButtonJson = null;
	private View cancelButton = null;
	private OnSumbitListener onSumbitListener = null;
	private OnCancelListener onCancelListener = null;
	/**
	 * Maps each category name to an array of recipient objects. It is sent unchanged as
	 * "selectedRecipients" in the form data.
	 */
	private JSONObject selectedRecipients = null;
	private String sendLocalFileMethod = null;
	private JSONObject extraData = null;
	/**
	 * Set by text edits, attachment changes and the recipient Done button. While it is true, the
	 * cancel button asks for confirmation before it reports and closes.
	 */
	private boolean postIsModified = false;
	/**
	 * Caps the number of local files, from gallery and camera only. onViewCreated reads it from
	 * attachFileSettings.maxAttachedFilesCount, defaulting to 10.
	 */
	private int maxAttachedFilesCount = 0;

	/**
	 * Taken from the static instance when the fragment is constructed. The constructor can
	 * therefore create views before the fragment is attached, when getActivity() is still null.
	 */
	private final AppActivity activity = AppActivity.instance;
	private final Logger logger = new Logger(getClass().getSimpleName());
	private final CustomButtonFactory customButtonFactory;
	private final InputMethodManager inputMethodManager;
	private final Picasso picasso;
	private final CustomButtonFactory buttonFactory;
	/**
	 * Kept as fields so that onViewCreated can change their text and rebuild the buttons.
	 */
	private final ButtonSetting cancelButtonSettings, sendButtonSettings;

	/**
	 * Runs before attachment, so setCancelButton and setSendButton only store the buttons in
	 * titleButtons here and skip the action bar.
	 */
	public PostingForm() {
		logger.setFileName("post-form.log");
		customButtonFactory = new CustomButtonFactory(activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A Picasso instance with its own downloader. It loads the attach button image and the
		// icons of the attach methods.
		picasso = new Picasso.Builder(activity).downloader(new HttpUrlPicassoDownloader()).build();
		buttonFactory = new CustomButtonFactory(activity);

		cancelButtonSettings = new ButtonSetting();
		cancelButtonSettings.position = ButtonSetting.Position.LEFT;
		cancelButtonSettings.format = ButtonSetting.Format.WIDE;
		cancelButtonSettings.text = activity.getString(R.string.cancel);
		setCancelButton(cancelButtonSettings);

		sendButtonSettings = new ButtonSetting();
		sendButtonSettings.position = ButtonSetting.Position.LEFT;
		sendButtonSettings.format = ButtonSetting.Format.WIDE;
		sendButtonSettings.text = activity.getString(R.string.post_send);
		setSendButton(sendButtonSettings);
	}

	@Override
	public boolean interceptKey(int keyCode, KeyEvent event) {
		// Returning false lets other handlers process the key. Only a back key release is
		// consumed, and only while this form is the navigator's current page. Clicking the cancel
		// button means a modified post still gets the confirmation dialog.
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK &&
				activity.getNavigator().getCurrentPage() == this)
			cancelButton.callOnClick();
		else
			result = false;

		return result;
	}

	/**
	 * A new view is made on each call. If the post is unmodified, the form closes without telling
	 * the cancel listener. If it is modified and the user confirms, cancel() reports the form data
	 * first.
	 */
	private void setCancelButton(final ButtonSetting cancelButtonSettings) {
		cancelButton = buttonFactory.getButtonFromSettings(cancelButtonSettings);
		cancelButton.setOnClickListener((v) -> {
			if (postIsModified) {
				new AlertDialog.Builder(activity)
						.setMessage(R.string.post_cancel_warning)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.nope, (dialog, whichButton) -> { })
						.setPositiveButton(R.string.yes, (dialog, whichButton) -> cancel())
						.show();
			}
			else
				close();
		});
		// Replaces any earlier left button, so the rebuilt button from onViewCreated is the one
		// the page shows.
		titleButtons.setLeft(cancelButton);

		// update the action bar only when the form is attached to an activity
		if (getActivity() != null)
			activity.mActionBarController.setLeftButton(cancelButton);
	}

	/**
	 * With non-empty text, the form data is built asynchronously and passed to the submit
	 * listener. close() runs right away, so the page is removed before the callback fires. With
	 * empty text, a warning dialog appears only when a submit listener is set.
	 */
	private void setSendButton(final ButtonSetting sendButtonSettings) {
		View sendButton = buttonFactory.getButtonFromSettings(sendButtonSettings);
		sendButton.setOnClickListener((v) -> {
			if (postContent.getText().length() > 0) {
				generateFormData(onSumbitListener::onSubmit);
				close();
			}
			else if (onSumbitListener != null)
				new AlertDialog.Builder(activity)
						.setMessage(R.string.post_empty_text_warning)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes, (dialog, whichButton) -> { })
						.show();
		});
		titleButtons.setRight(sendButton);

		// update the action bar only when the form is attached to an activity
		if (getActivity() != null)
			activity.mActionBarController.setRightButton(sendButton);
	}

	/**
	 * Gives the cancel listener, if there is one, the same form data a submit would produce, then
	 * closes.
	 */
	private void cancel() {
		if (onCancelListener != null)
			generateFormData(onCancelListener::onCancel);

		close();
	}

	/**
	 * Unregisters the interceptor and unsubscribes this form before it removes its own page and
	 * any pages pushed after it.
	 */
	private void close() {
		activity.unregisterKeyEventInterceptor(this);
		activity.events.unsubscribe(this);
		activity.getNavigator().removeCurrentAndSubsequentPages();
	}

	/**
	 * Builds the JSON off the UI thread because base64-encoding local files can be slow. The
	 * progress indicator is shown before the work and hidden after it. The callback receives
	 * whatever the box holds once the work is done; when the work fails that is null, and a toast
	 * tells the user.
	 */
	private void generateFormData(final Fn.VoidUnary<JSONObject> callback) {
		// Carries the result from the background action to the after step, which runs the
		// callback.
		Fn.Box<JSONObject> formData = new Fn.Box<>();

		new Async.Task()
				.before(() -> Utils.showOperationProgress())
				.action(() -> {
					try {
						formData.put(generateFormData());
					}
					catch (Exception ex) {
						// rethrow exception as unchecked
						// it will be passed to onException()
						throw new RuntimeException(ex);
					}
				})
				.after(() -> {
					Utils.hideOperationProgress();
					callback.apply(formData.get());
				})
				.onException(ex -> {
					ex.printStackTrace();
					Toast.makeText(activity, R.string.error_on_upload_image, Toast.LENGTH_SHORT).show();
				})
				.execute();
	}

	/**
	 * Builds {"text", optional "selectedRecipients", "attachedFiles", optional "extraData"}.
	 * "attachedFiles" is present even when it is empty. For example, the text "Hi" with no
	 * recipients, attachments or extra data gives {"text":"Hi","attachedFiles":[]}.
	 */
	private JSONObject generateFormData() throws JSONException, IOException {
		JSONObject result = new JSONObject();

		result.put("text", postContent.getText().toString());
		if (selectedRecipients != null)
			result.put("selectedRecipients", selectedRecipients);

		JSONArray files = new JSONArray();

		// The attachments field is only created when the initial data has an "attachButton" entry;
		// without one there are no files.
		if (attachments != null)
			for (Attachment attachment : attachments.getAttachmentList()) {
				JSONObject attachmentData = attachment.originalJson;
				// reuse the original JSON when the attachment has one
				if (attachmentData == null)
					attachmentData = generateAttachmentJson(attachment);

				files.put(attachmentData);
			}

		result.put("attachedFiles", files);

		if (extraData != null)
			result.put("extraData", extraData);

		return result;
	}

	/**
	 * Writes name and type, then handles each URI in dataUri. "url" is overwritten on every pass,
	 * and so is "base64" for file URIs, so the last URI decides the values.
	 */
	private JSONObject generateAttachmentJson(Attachment attachment) throws JSONException, IOException {
		JSONObject json = new JSONObject();

		json.put("name", attachment.filename);
		json.put("type", attachment.type);
		for (Uri uri : attachment.dataUri) {
			json.put("url", uri.toString());

			String scheme = uri.getScheme();
			if (scheme != null && scheme.equals("file") && sendLocalFileMethod.equals(SEND_FILE_METHOD_BASE64)) {
				File localFile = new File(uri.getPath());
				// Reads the whole file into memory. Base64 output is ASCII, so decoding it as
				// UTF-8 gives the same characters.
				String base64EncodedFile = new String(Base64.encodeBase64(FileUtils.readFileToByteArray(localFile)), "UTF-8");
				json.put("base64", base64EncodedFile);
			}
		}

		return json;
	}

	/**
	 * Only stores the listener. It must be set before the user presses send.
	 */
	public void setOnSumbitListener(OnSumbitListener listener) {
		onSumbitListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		onCancelListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.posting_form, container, false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		try {
			initialData = new JSONObject(getArguments().getString(ARGUMENT_INITIAL_DATA));
		}
		catch (JSONException ex) {
			logger.log(Logger.Level.ERROR, "missing fragment argument '%s'", ARGUMENT_INITIAL_DATA);
			return;
		}

		logger.log(Logger.Level.INFO, "----POST FORM DATA----\n%s", initialData);

		JSONObject attachFileSettings;
		try {
			attachFileSettings = initialData.getJSONObject("attachFileSettings");
		} catch (JSONException ex) {
			logMissingOrInvalidParameter("attachFileSettings");
			return;
		}
		cordovaCameraSettings = attachFileSettings.optJSONArray("resize");
		if (cordovaCameraSettings != null)
			// convert "yes"/"no" values to booleans for the camera plugin
			try {
				// Positions 7 to 9 are replaced in place, so takePicture passes the converted
				// values. A failed put only prints a stack trace and leaves the other entries as
				// given.
				cordovaCameraSettings.put(7, Utils.jsonYesNoToBoolean(cordovaCameraSettings.optString(7)));
				cordovaCameraSettings.put(8, Utils.jsonYesNoToBoolean(cordovaCameraSettings.optString(8)));
				cordovaCameraSettings.put(9, Utils.jsonYesNoToBoolean(cordovaCameraSettings.optString(9)));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		else
			logMissingOrInvalidParameter("attachFileSettings.resize");

		// Must be set before initAttachments, because its final updateAttachmentUi call compares
		// the local file count with this limit.
		maxAttachedFilesCount = attachFileSettings.optInt("maxAttachedFilesCount", 10);

		initAttachments(rootView);
		// Must run before the next line, which needs the emoticons object to create its panel.
		initEmoticons();

		final View postEmoticonPanel = emoticons.createView(postActionPanel);

		ImageButton postEmoticonAddButton = (ImageButton) rootView.findViewById(R.id.postEmoticonAddButton);
		postEmoticonAddButton.setOnClickListener(v -> showActionPanel(postEmoticonPanel));

		ViewGroup postContentContainer = (ViewGroup) rootView.findViewById(R.id.postContentContainer);
		postActionPanel = (ViewGroup) rootView.findViewById(R.id.postActionPanel);

		// On a configuration change, the action panel height is read again from the dimension
		// resource.
		activity.events.subscribe(this, ConfigurationChange.class, arg -> {
			LayoutUpdater
				.with(postActionPanel)
				.heightResource(R.dimen.postActionPanelHeight)
				.update();
		});

		postContent = (EditText)postContentContainer.findViewById(R.id.postContent);
		// Focusing the text hides the action panel. showActionPanel clears focus first, so opening
		// a panel does not hide it again at once.
		postContent.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus)
				hideActionPanel();
		});

		// A missing "message" object gives an empty one, so the hint and text fall back to their
		// defaults.
		JSONObject message = JsonUtils.optJSONObject(initialData, "message", new JSONObject());

		String contentHint = message.optString("placeholder", getString(R.string.post_text_hint));
		postContent.setHint(contentHint);

		String contentText = message.optString("text", "");
		// The text is set before the watcher is added, so prefilled text does not mark the post
		// modified.
		postContent.setText(contentText);

		postContent.addTextChangedListener(new EditTextAfterWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				postIsModified = true;
			}
		});

		postRecipientsTextView = (TextView) rootView.findViewById(R.id.postRecipientList);

		View postRecipientBar = rootView.findViewById(R.id.postRecipientBar);
		postRecipientBar.setOnClickListener(v -> chooseRecipients());

		// When selectedRecipients is absent, the recipient bar is hidden, so recipients can be
		// chosen only if the configuration supplies that object, even an empty one.
		JSONObject recipientSettings = JsonUtils.optJSONObject(initialData, "recipients", new JSONObject());
		selectedRecipients = recipientSettings.optJSONObject("selectedRecipients");
		if (selectedRecipients != null) {
			recipients.addAll(parseSelectedRecipients(selectedRecipients));
			updateRecipientsTextView(recipients);
		}
		else
			postRecipientBar.setVisibility(View.GONE);

		ImageButton postMentionAddButton = (ImageButton) rootView.findViewById(R.id.postMentionAddButton);
		postMentionAddButton.setOnClickListener(v -> chooseMention());
		// Shown only when a "mentionButton" object exists. chooseMention still checks that it has
		// a dataSource.
		postMentionAddButton.setVisibility(
				initialData.optJSONObject("mentionButton") != null
						? View.VISIBLE : View.GONE);

		postContent.requestFocus();
		inputMethodManager.showSoftInput(postContent, 0);

		// A configured name replaces the default label. setCancelButton rebuilds the view, and
		// because the fragment is attached now, it also updates the action bar.
		cancelButtonJson = JsonUtils.optJSONObject(initialData, "cancelButton", new JSONObject());
		String cancelButtonTitle = cancelButtonJson.optString("name", null);
		if (cancelButtonTitle != null) {
			cancelButtonSettings.text = cancelButtonTitle;
			setCancelButton(cancelButtonSettings);
		}

		sendButtonJson = JsonUtils.optJSONObject(initialData, "okButton", new JSONObject());
		String sendButtonTitle = sendButtonJson.optString("name", null);
		if (sendButtonTitle != null) {
			sendButtonSettings.text = sendButtonTitle;
			setSendButton(sendButtonSettings);
		}

		// Defaults to base64 when the setting is absent. generateAttachmentJson reads it only when
		// a send or cancel builds form data.
		sendLocalFileMethod = attachFileSettings.optString("sendLocalFileMethod", SEND_FILE_METHOD_BASE64);
		extraData = initialData.optJSONObject("extraData");
		// Registered only after setup has succeeded. close() is the place that unregisters it.
		activity.registerKeyEventInterceptor(this);
		// The picker methods show and hide this view. They can run only after setup has reached
		// this line.
		inputBlocker = rootView.findViewById(R.id.postInputBlocker);
	}

	private void logMissingOrInvalidParameter(String paramName) {
		logger.log(Logger.Level.ERROR, "parameter '%s' is missing or has invalid format", paramName);
	}

	/**
	 * Without an "attachButton" object, all attachment controls are hidden and attachments stays
	 * null, which generateFormData checks. Otherwise it builds the method panel and wires the
	 * three method buttons. It then applies the per-method "items", loads the files that were
	 * already attached, and tracks later changes.
	 */
	private void initAttachments(View rootView) {
		Attachment.sharedInit(getActivity());

		ImageButton postAttachmentAddButton = (ImageButton)rootView.findViewById(R.id.postAttachmentAddButton);
		postAttachmentVisibilityButton = (Button)rootView.findViewById(R.id.postAttachmentVisibilityButton);
		final ImageView postAttachmentVisibilityArrow = (ImageView)rootView.findViewById(R.id.postAttachmentVisibilityArrow);

		JSONObject attachButtonSettings = initialData.optJSONObject("attachButton");
		if (attachButtonSettings == null) {
			// attach button will be hidden
			postAttachmentAddButton.setVisibility(View.GONE);
			postAttachmentVisibilityButton.setVisibility(View.GONE);
			postAttachmentVisibilityArrow.setVisibility(View.GONE);
		}
		else {
			attachments = new Attachments(getActivity());

			// show panel with attach methods on button click
			attachMethodPanel = getActivity()
				.getLayoutInflater()
				.inflate(R.layout.post_attach_methods, postActionPanel, false);

			// attachMethodPanel width is set here programmatically
			int attachMethodContainerWidth =
					(int) activity.getResources().getDimension(R.dimen.postAttachMethodContainerWidth);
			FrameLayout.LayoutParams layoutParams =
					new FrameLayout.LayoutParams(attachMethodContainerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			attachMethodPanel.setLayoutParams(layoutParams);

			activity.events.subscribe(this, ConfigurationChange.class, arg -> {
				LayoutUpdater
					.with(attachMethodPanel)
					.widthResource(R.dimen.postAttachMethodContainerWidth)
					.update();
			});

			postAttachmentAddButton.setOnClickListener(v -> showActionPanel(attachMethodPanel));
			postAttachmentVisibilityButton.setOnClickListener(v -> attachments.togglePanelVisibility());

			bxDiskButton = (ImageButton)attachMethodPanel.findViewById(R.id.postAttachBxDiskButton);
			bxDiskButton.setOnClickListener(v -> chooseBitrixDiskFile());
			bxDiskButtonTextView = (TextView)attachMethodPanel.findViewById(R.id.postAttachBxDiskButtonText);

			galleryButton = (ImageButton)attachMethodPanel.findViewById(R.id.postAttachGalleryButton);
			galleryButton.setOnClickListener(v -> showGallery());
			galleryButtonTextView = (TextView)attachMethodPanel.findViewById(R.id.postAttachGalleryButtonText);

			cameraButton = (ImageButton)attachMethodPanel.findViewById(R.id.postAttachCameraButton);
			cameraButton.setOnClickListener(v -> takePicture());
			cameraButtonTextView = (TextView)attachMethodPanel.findViewById(R.id.postAttachCameraButtonText);

			// When the attachment list is shown or hidden, flips the arrow image and changes the
			// counter's colour.
			attachments.setOnPanelVisibilityListener(visible -> {
				postAttachmentVisibilityArrow.setImageDrawable(
					getResources().getDrawable(
						visible ? R.drawable.post_attachment_arrow_down : R.drawable.post_attachment_arrow_up
					)
				);

				postAttachmentVisibilityButton.setTextColor(
					getResources().getColor(
						visible ? R.color.postFilesAttachedColorVisible : R.color.postFilesAttachedColorHidden
					)
				);
			});

			ViewGroup postContentContainer = (ViewGroup) rootView.findViewById(R.id.postContentContainer);
			// Adds the attachment list view to the content container that also holds the text
			// field.
			postContentContainer.addView(attachments.createView(postContentContainer));

			String attachButtonImageUrl = attachButtonSettings.optString("imageUrl", null);
			if (attachButtonImageUrl != null)
				picasso.load(attachButtonImageUrl).noFade().into(postAttachmentAddButton);

			// Only methods listed in "items" are made visible and customised here. Entries that
			// are not objects are skipped.
			JSONArray attachMethodsPanelSettings = attachButtonSettings.optJSONArray("items");
			if (attachMethodsPanelSettings != null)
				for (int i = 0; i < attachMethodsPanelSettings.length(); i++) {
					JSONObject methodSettings = attachMethodsPanelSettings.optJSONObject(i);
					if (methodSettings != null)
						applyAttachPanelMethodSettings(methodSettings);
				}

			// 'attachedFiles' property contains files already attached to the initial message
			JSONArray attachedFiles = initialData.optJSONArray("attachedFiles");
			if (attachedFiles != null)
				for (int i = 0; i < attachedFiles.length(); i++)
					try {
						// An entry that fails to parse only prints a stack trace. The other files
						// are still added.
						attachments.add(Attachment.fromInitialData(attachedFiles.getJSONObject(i)));
					}
					catch (JSONException ex) {
						ex.printStackTrace();
					}

			// Set after the initial files are added, so loading them does not mark the post
			// modified.
			attachments.setOnDataChangeListener(() -> {
				postIsModified = true;
				updateAttachmentUi();
			});

			// Called directly because the listener above did not fire for the preloaded files.
			updateAttachmentUi();
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void updateAttachmentUi() {
		String attachmentCountString = getActivity()
			.getResources()
			.getString(R.string.post_files_attached, attachments.getAttachmentList().size());

		postAttachmentVisibilityButton.setText(attachmentCountString);

		final int attached = getLocalFileCount();
		final boolean enabled = attached < maxAttachedFilesCount;
		galleryButton.setEnabled(enabled);
		cameraButton.setEnabled(enabled);
	}

	private void applyAttachPanelMethodSettings(JSONObject settings) {
		String attachMethodName = settings.optString("id");
		if (attachMethodName == null) {
			logger.log(Logger.Level.WARNING, "no attach method specified in json:\n%s", settings);
			return;
		}

		int containerViewResourceId;
		ImageButton attachmentButton;
		TextView attachmentButtonTextView;
		// optString gives an empty string when "id" is missing, so both missing and unknown ids
		// reach the default branch, which logs the entry and skips it.
		switch (attachMethodName) {
			case "disk":
				containerViewResourceId = R.id.postAttachMethodBxDisk;
				attachmentButton = bxDiskButton;
				attachmentButtonTextView = bxDiskButtonTextView;
				break;

			case "mediateka":
				containerViewResourceId = R.id.postAttachMethodGallery;
				attachmentButton = galleryButton;
				attachmentButtonTextView = galleryButtonTextView;
				break;

			case "camera":
				containerViewResourceId = R.id.postAttachMethodCamera;
				attachmentButton = cameraButton;
				attachmentButtonTextView = cameraButtonTextView;
				break;

			default:
				logger.log(Logger.Level.WARNING, "invalid attach method '%s' in json:\n%s", attachMethodName, settings);
				return;
		}

		// Reveals the container for this method inside the attach panel.
		attachMethodPanel.findViewById(containerViewResourceId).setVisibility(View.VISIBLE);

		// The null fallback makes the label change only when "name" is present.
		String name = settings.optString("name", null);
		if (name != null)
			attachmentButtonTextView.setText(name);

		String imageUrlEnabled = settings.optString("imageUrl", null);
		String imageUrlDisabled = settings.optString("imageUrlDisable", null);
		// Both URLs are needed. With only one of them, the button keeps its layout image.
		if (imageUrlEnabled != null && imageUrlDisabled != null)
			customizeAttachMethodButton(attachmentButton, imageUrlEnabled, imageUrlDisabled);

		if (attachMethodName.equals("disk"))
			bxdiskDataSource = settings.optJSONObject("dataSource");
	}

	/**
	 * Loads the enabled icon first. Its callback then loads the disabled icon, and that callback
	 * sets a StateListDrawable, so the setEnabled calls in updateAttachmentUi switch the image. If
	 * either load fails, nothing happens and the button keeps its image.
	 */
	private void customizeAttachMethodButton(final ImageButton button, final String imageUrlEnabled, final String imageUrlDisabled) {
		final Target enabledIconTarget = new SimplePicassoTarget() {
			// Kept as a field because Picasso holds targets weakly, and this target must live
			// until the disabled icon arrives.
			private Target disabledIconTarget = null;
			private Bitmap enabledIcon = null;

			@Override
			public void onBitmapLoaded(final Bitmap enabledIcon, Picasso.LoadedFrom from) {
				this.enabledIcon = enabledIcon;

				disabledIconTarget = new SimplePicassoTarget() {
					@Override
					public void onBitmapLoaded(Bitmap disabledIcon, Picasso.LoadedFrom from) {
						// Both loads are done, so the strong references to the targets are
						// dropped.
						disabledIconTarget = null;
						button.setTag(null);

						final Resources resources = activity.getResources();
						final Drawable enabledIconDrawable = new BitmapDrawable(resources, enabledIcon);
						final Drawable disabledIconDrawable = new BitmapDrawable(resources, disabledIcon);
						final StateListDrawable buttonDrawable = new StateListDrawable();
						// State lists use the first entry that matches. The enabled state is
						// checked first, and the wildcard catches every other state, which shows
						// the disabled icon.
						buttonDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledIconDrawable);
						buttonDrawable.addState(StateSet.WILD_CARD, disabledIconDrawable);
						button.setImageDrawable(buttonDrawable);
					}
				};
				picasso.load(imageUrlDisabled).into(disabledIconTarget);
			}
		};
		button.setTag(enabledIconTarget);  // prevent enabledIconTarget from being garbage collected
		picasso.load(imageUrlEnabled).into(enabledIconTarget);
	}

	/**
	 * Clicking an emoticon inserts its text, with a leading space, at the cursor. The delete
	 * button sends a DEL key to the text field. The emoticon list comes from the JSON array stored
	 * for smileButton.dataSourceUrl, or from the built-in set.
	 */
	private void initEmoticons() {
		emoticons = new Emoticons(activity);
		emoticons.setOnEmoticonClickListener(selectedEmoticon -> {
			insertText(" " + selectedEmoticon.text);
		});
		emoticons.setOnDeleteButtonClickListener(() -> {
			// Only the key-down event is dispatched, and that is the event on which the text field
			// acts on DEL.
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			postContent.dispatchKeyEvent(down);
		});

		Collection<Emoticon> allEmoticons = null;

		JSONObject smileButton = JsonUtils.optJSONObject(initialData, "smileButton", new JSONObject());
		String dataSourceUrl = smileButton.optString("dataSourceUrl", null);

		if (dataSourceUrl != null) {
			JSONArray data = CacheManager.getHttpStorage().get(dataSourceUrl, JSONArray.class);
			if (data != null)
				allEmoticons = emoticons.parseFromServer(data);
			else
				logger.log(Logger.Level.WARNING, "invalid data from URL 'dataSourceUrl'");
		}

		// Also covers the case where parseFromServer returns null, so the panel falls back to the
		// built-in emoticons.
		if (allEmoticons == null)
			allEmoticons = emoticons.loadBuiltin();

		for (Emoticon emoticon : allEmoticons)
			emoticons.add(emoticon);
	}

	/**
	 * Opens a modal single-selection list. A click pops pages until the list is current again,
	 * then removes the list itself and adds the clicked item as an attachment.
	 */
	private void chooseBitrixDiskFile() {
		if (bxdiskDataSource == null) {
			logger.log(Logger.Level.ERROR, "bxdiskDataSource is not initialized");
			return;
		}

		TableSettings tSettings = new TableSettings(bxdiskDataSource);
		tSettings.setMarkmode(true);
		tSettings.setMultiple(false);

		final ListFragment list = new ListFragment();
		list.setBx24ModernStyleFlag(false);
		list.setSettings(tSettings);
		list.setIsModal(true);
		list.setTitle(tSettings.getTitle());
		list.setOnItemClickListener(item -> {
			// pop pages until current page becomes the view with this list item
			while (activity.getNavigator().getCurrentPage() != list)
				activity.getNavigator().switchToPreviousPage();

			// finally, pop the page where the list is located
			activity.getNavigator().removeCurrentAndSubsequentPages();

			attachments.add(Attachment.fromBxDisk(item.data));
		});

		Bundle fragmentParams = new Bundle();
		// The list page loads as the Web type from the URL in the table settings.
		fragmentParams.putString("type", ListFragment.Type.Web.toString());
		fragmentParams.putString("url", tSettings.getUrl());
		list.setArguments(fragmentParams);

		// A close button on the right lets the user leave without choosing a file.
		list.getButtons().setRight(Buttons.with(activity).createPageCloseButton());

		// The blocker covers the form while the list is open. hideInputBlockerOnPageRemove hides
		// it once that exact page is removed.
		inputBlocker.setVisibility(View.VISIBLE);
		hideInputBlockerOnPageRemove(list);

		activity.getNavigator().addPage(list);
	}

	/**
	 * Limits the gallery to the local slots that remain. For example, with a limit of 10 and 4
	 * local files, up to 6 can be chosen. Each chosen URI becomes a local attachment that also
	 * uses itself as a thumbnail, and then the gallery page is removed.
	 */
	private void showGallery() {
		Gallery gallery = new Gallery();

		Bundle galleryArguments = new Bundle();
		galleryArguments.putInt(Gallery.ARGUMENT_MAX_SELECTED, maxAttachedFilesCount - getLocalFileCount());
		gallery.setArguments(galleryArguments);

		gallery.setOnResultSelectListener(uris -> {
			for (Uri uri : uris) {
				String filename = new File(FileHelper.stripFileProtocol(uri.toString())).getName();
				attachments.add(Attachment.fromLocalFile(uri, filename, uri, Attachment.ThumbnailType.PREVIEW));
			}

			activity.getNavigator().removeCurrentAndSubsequentPages();
		});

		gallery.setTitle(activity.getString(R.string.post_gallery_title));

		inputBlocker.setVisibility(View.VISIBLE);
		hideInputBlockerOnPageRemove(gallery);

		activity.getNavigator().addPage(gallery);
	}

	/**
	 * Passes null for both the callback id and the web view, and sends every plugin result to a
	 * lambda. This lets the camera plugin run without a web view.
	 */
	private class CallbackContextAdapter extends CallbackContext {
		private final Fn.VoidUnary<PluginResult> callback;

		public CallbackContextAdapter(Fn.VoidUnary<PluginResult> callback) {
			super(null, null);
			this.callback = callback;
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			callback.apply(pluginResult);
		}
	}

	/**
	 * Creates a new camera plugin on each call. The blocker is shown before the camera starts and
	 * hidden on any result.
	 */
	private void takePicture() {
		if (cordovaCameraSettings == null)
			return;

		CameraLauncher cameraLauncher = new CameraLauncher();
		cameraLauncher.privateInitialize(AppActivity.instance, null, new CordovaPreferences());

		try {
			inputBlocker.setVisibility(View.VISIBLE);
			cameraLauncher.execute(
					"takePicture", cordovaCameraSettings, new CallbackContextAdapter(pluginResult -> {
						// getStatus returns an int, so it is compared with the OK ordinal. The
						// message is a JSON-encoded string, which is deserialized into the photo
						// path. Any non-OK result adds nothing.
						if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
							JSONDeserializer<String> deserializer = new JSONDeserializer<>();
							String selectedPhotoPath = deserializer.deserialize(pluginResult.getMessage());
							Uri selectedPhotoUri = Uri.parse(selectedPhotoPath);
							String filename = new File(FileHelper.stripFileProtocol(selectedPhotoPath)).getName();
							attachments.add(Attachment.fromLocalFile(selectedPhotoUri, filename,
									selectedPhotoUri, Attachment.ThumbnailType.PREVIEW));
						}

						// Runs for every result, successful or not, so the form does not stay
						// blocked after the camera is cancelled.
						inputBlocker.setVisibility(View.GONE);
					})
			);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			// If execute throws, no result callback arrives, so the blocker has to be hidden here.
			inputBlocker.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows one panel at a time. Clearing focus and hiding the keyboard gives the panel room.
	 * removeAllViews detaches the panel shown before, which is needed before the same view can be
	 * added again, since a view can have only one parent.
	 */
	private void showActionPanel(View panel) {
		postContent.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(postContent.getWindowToken(), 0);
		postActionPanel.removeAllViews();
		postActionPanel.setVisibility(View.VISIBLE);
		postActionPanel.addView(panel);
	}

	/**
	 * Only hides the container. The last panel stays attached until showActionPanel replaces it.
	 */
	private void hideActionPanel() {
		postActionPanel.setVisibility(View.GONE);
	}

	/**
	 * Opens a modal multi-selection list with the current recipients preselected. The Done button
	 * from createRecipientSelectionResultButton applies the result. JSON errors only print a stack
	 * trace.
	 */
	private void chooseRecipients() {
		try {
			JSONObject tableJson = JsonUtils.optJSONObject(initialData, "recipients.dataSource", null);
			if (tableJson == null) {
				logMissingOrInvalidParameter("recipients.dataSource");
				return;
			}

			TableSettings tSettings = new TableSettings(tableJson);
			tSettings.setMarkmode(true);
			tSettings.setMultiple(true);
			tSettings.setSelectedIn(createListSelectedItemData(recipients));

			ListFragment list = new ListFragment();
			list.setBx24ModernStyleFlag(false);
			list.setSettings(tSettings);
			list.setIsModal(true);
			list.setTitle(tSettings.getTitle());

			Bundle fragmentParams = new Bundle();
			fragmentParams.putString("type", ListFragment.Type.Web.toString());
			fragmentParams.putString("url", tSettings.getUrl());
			list.setArguments(fragmentParams);

			list.getButtons().setRight(createRecipientSelectionResultButton(list));

			inputBlocker.setVisibility(View.VISIBLE);
			hideInputBlockerOnPageRemove(list);

			activity.getNavigator().addPage(list);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each key is a category and each element of its array becomes one Recipient. Non-array values
	 * are skipped. A malformed element ends that category but not the others. For example,
	 * {"users":[a,b],"groups":[c]} gives three recipients.
	 */
	private Collection<Recipient> parseSelectedRecipients(JSONObject selectedRecipients) {
		Collection<Recipient> parsedRecipients = new LinkedList<>();

		if (selectedRecipients.names() != null)
			for (int i = 0; i < selectedRecipients.names().length(); i++)
				try {
					String category = selectedRecipients.names().getString(i);
					JSONArray categoryRecipients = selectedRecipients.optJSONArray(category);
					if (categoryRecipients != null)
						for (int j = 0; j < categoryRecipients.length(); j++) {
							JSONObject recipientData = categoryRecipients.getJSONObject(j);
							parsedRecipients.add(new Recipient(category, recipientData));
						}
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}

		return parsedRecipients;
	}

	/**
	 * Groups recipient ids by category. HashMultimap drops duplicate pairs. keys() yields a
	 * category once per id, so the same array is built and put again without changing the result.
	 * For example, users 1, users 1 and groups 5 give {"users":["1"],"groups":["5"]}.
	 */
	private JSONObject createListSelectedItemData(Iterable<Recipient> recipients) throws JSONException {
		Multimap<String, String> uniqueIdsByCategory = HashMultimap.create();
		for (Recipient recipient : recipients)
			uniqueIdsByCategory.put(recipient.category, recipient.id);

		JSONObject result = new JSONObject();
		for (String category : uniqueIdsByCategory.keys()) {
			JSONArray idsArray = new JSONArray();
			for (String recipientId : uniqueIdsByCategory.get(category))
				idsArray.put(recipientId);

			result.put(category, idsArray);
		}

		return result;
	}

	/**
	 * Opens a modal single-selection list. A click inserts a mention, built from the item's "ID"
	 * (or "<error>") and its title, at the cursor. It then removes the list and returns focus to
	 * the text.
	 */
	private void chooseMention() {
		JSONObject tableJson = JsonUtils.optJSONObject(initialData, "mentionButton.dataSource", null);
		if (tableJson == null) {
			logMissingOrInvalidParameter("mentionButton.dataSource");
			return;
		}

		TableSettings tSettings = new TableSettings(tableJson);
		tSettings.setMarkmode(true);
		tSettings.setMultiple(false);

		final ListFragment list = new ListFragment();
		list.setBx24ModernStyleFlag(false);
		list.setSettings(tSettings);
		list.setIsModal(true);
		list.setTitle(tSettings.getTitle());
		list.setOnItemClickListener(item -> {
			insertText(bbCode.mention(item.data.optString("ID", "<error>"), item.title));
			activity.getNavigator().removeCurrentAndSubsequentPages();
			postContent.requestFocus();
		});

		Bundle fragmentParams = new Bundle();
		fragmentParams.putString("type", ListFragment.Type.Web.toString());
		fragmentParams.putString("url", tSettings.getUrl());
		list.setArguments(fragmentParams);

		list.getButtons().setRight(Buttons.with(activity).createPageCloseButton());

		inputBlocker.setVisibility(View.VISIBLE);
		hideInputBlockerOnPageRemove(list);

		activity.getNavigator().addPage(list);
	}

	/**
	 * Builds the Done button for the recipient list. It expects the list adapter to be a
	 * ListMultipleAdapter. A null selection, or one with no keys, keeps the previous
	 * selectedRecipients, and the recipient list and label are rebuilt from whatever is kept.
	 */
	private View createRecipientSelectionResultButton(final ListFragment listFragment) {
		ButtonSetting buttonSettings = new ButtonSetting();
		buttonSettings.text = activity.getString(R.string.done);
		buttonSettings.format = ButtonSetting.Format.WIDE;
		buttonSettings.position = ButtonSetting.Position.RIGHT;

		View button = customButtonFactory.getButtonFromSettings(buttonSettings);
		button.setOnClickListener(view -> {
			ListMultipleAdapter listMultipleAdapter = (ListMultipleAdapter)listFragment.getListAdapter();

			JSONObject newSelectedRecipients = listMultipleAdapter.getJSONSelectedItems();
			if (newSelectedRecipients != null && newSelectedRecipients.names() != null)  // there are some selected recipients
				selectedRecipients = newSelectedRecipients;

			recipients.clear();
			if (selectedRecipients != null)
				recipients.addAll(parseSelectedRecipients(selectedRecipients));
			updateRecipientsTextView(recipients);

			// pop list view
			activity.getNavigator().removeCurrentAndSubsequentPages();

			// Marks the post modified even when the selection did not change.
			postIsModified = true;
			postContent.requestFocus();
		});

		return button;
	}

	/**
	 * Counts only attachments flagged as local, so disk files do not count toward
	 * maxAttachedFilesCount. It is called only on paths that exist after attachments has been
	 * created.
	 */
	private int getLocalFileCount() {
		return Sequences.sequence(attachments.getAttachmentList()).filter(a -> a.isLocalFile).size();
	}

	/**
	 * Joins names with ", " and adds a colour span for each entry in bubbleTextColor over that
	 * name's range. With no recipients, it shows the prompt string.
	 */
	private void updateRecipientsTextView(Iterable<Recipient> recipients) {
		if (recipients.iterator().hasNext()) {
			SpannableStringBuilder builder = new SpannableStringBuilder();

			for (Recipient recipient : recipients) {
				if (builder.length() > 0)
					builder.append(", ");

				int recipientNameStartPosition = builder.length();
				builder.append(recipient.name);

				for (int color : recipient.bubbleTextColor)
					builder.setSpan(
						new ForegroundColorSpan(color), recipientNameStartPosition, recipientNameStartPosition + recipient.name.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					);
			}

			postRecipientsTextView.setText(builder);
		}
		else {
			postRecipientsTextView.setText(R.string.post_choose_recipients);
		}
	}

	private void insertText(final CharSequence text) {
		// max(…, 0) turns a -1 selection into position 0. min and max order a reversed selection,
		// so a selection from 5 back to 2 replaces 2..5. With no selection, the text is inserted
		// at the cursor.
		int start = Math.max(postContent.getSelectionStart(), 0);
		int end = Math.max(postContent.getSelectionEnd(), 0);
		postContent.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
	}

	/**
	 * Subscribes to the navigator's PageRemoved events and hides the blocker only when the removed
	 * page is the same object passed in.
	 */
	private void hideInputBlockerOnPageRemove(final Fragment page) {
		inputBlocker.setVisibility(View.VISIBLE);
		activity.getNavigator().events.subscribe(this, PageRemoved.class, event -> {
			if (event.page == page)
				inputBlocker.setVisibility(View.GONE);
		});
	}

	// IFragment interface implementation

	@Override
	public PageAssociatedButtonSet getButtons() {
		// The form has no title, icon, description or context menu. Its setters ignore their
		// values, it is always modal, and its title bar gravity is "left".
		return titleButtons;
	}

	@Override
	public boolean getBx24ModernStyleFlag() {
		return false;
	}

	@Override
	public void setBx24ModernStyleFlag(boolean flag) { }

	@Override
	public Bitmap getTitleIcon() {
		return null;
	}

	@Override
	public void setTitleIcon(Bitmap bitmap) { }

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void setTitle(String title) { }

	@Override
	public String getTitleBarGravity() {
		return "left";
	}

	@Override
	public void setTitleBarGravity(String gravity) { }

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void setDescription(String description) { }

	@Override
	public String getTitleCallback() {
		return "";
	}

	@Override
	public void setTitleCallback(String functionName) { }

	@Override
	public ContextMenu getContextMenu() {
		return null;
	}

	@Override
	public void setIsModal(boolean value) { }

	@Override
	public boolean isModal() {
		return true;
	}

	@Override
	public void onRefreshComplete() { }

	@Override
	public Fragment asFragment() {
		return this;
	}

	@SuppressWarnings("EmptyMethod")
	public interface OnSumbitListener {
		void onSubmit(JSONObject formData);
	}

	@SuppressWarnings("EmptyMethod")
	public interface OnCancelListener {
		void onCancel(JSONObject formData);
	}

	/**
	 * Ignores load failures and placeholders, so a subclass implements only onBitmapLoaded. A
	 * failed load leaves the button image unchanged.
	 */
	private abstract class SimplePicassoTarget implements Target {
		@Override
		public void onBitmapFailed(Drawable errorDrawable) { }

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) { }
	}
}
