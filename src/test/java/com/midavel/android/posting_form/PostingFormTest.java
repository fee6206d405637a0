/*
 * Tests the native posting form that a web page opens through a Cordova plugin call, and checks
 * what the form shows and what it sends back to the page. openPortalPage launches the app, opens a
 * user session on the portal, loads a portal page and sets the bridge's message queue mode so that
 * native-to-JavaScript messages can be popped from the queue. Each test sends showPostForm through
 * open and works the views that the form and the pages it pushes (lists, gallery) put on the
 * navigator. It then presses the form's right or left button and reads the encoded callback
 * JavaScript. Every wait settles the harness until its condition holds, failing after ten seconds.
 */
package com.midavel.android.posting_form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's showPostForm against the stand-in portal, with the user's session open. */
@RunWith(RobolectricTestRunner.class)
public class PostingFormTest {
	/**
	 * Created in openPortalPage and stopped in stop; one test stops it and calls openPortalPage
	 * again, which replaces this field and the other two.
	 */
	private PortalServer portal;
	private CordovaWebView web;
	private AppActivity activity;

	@Before
	public void openPortalPage() throws Exception {
		// The portal serves one file, report.pdf, which the Disk list offers in the tests below.
		portal = AppHarness.portal(0).file("report.pdf", "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
		activity = AppHarness.launch();
		// the user's session: a checkout with their password, its cookie kept by the app's cookie handler
		HttpURLConnection checkout = (HttpURLConnection) new URL(portal.url() + activity.getString(R.string.checkout_url_path)).openConnection();
		checkout.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(AppHarness.LOGIN + ":" + AppHarness.PASSWORD).getBytes(StandardCharsets.UTF_8)));
		// Reading the whole body makes the request complete, so the session cookie is stored
		// before the page below is loaded.
		checkout.getInputStream().readAllBytes();
		WebViewFragment page = new WebViewFragment(portal.url() + "/m/index.php", activity);
		activity.getNavigator().addPage(page);
		// getWeb stays null until the fragment has built its web view, so the field can only be
		// read after this wait.
		waitFor(() -> page.getWeb() != null);
		web = page.getWeb();
		// The tests read replies with popAndEncode, so the bridge is set to the mode they are read
		// in.
		bridge().getMessageQueue().setBridgeMode(0);
	}

	@After
	public void stop() {
		// Each test gets its own portal, so this one is stopped to free it before the next test.
		portal.stop();
	}

	/**
	 * open(2, "") prefills the form: the text "Hello", the placeholder as hint and "user" as the
	 * selected recipient. Each picker pushes a list page, and its choice returns to the form. The
	 * OK button then sends callback 3 with everything joined.
	 */
	@Test
	public void sendHandsTextRecipientsFilesAndExtraDataToTheOkCallback() throws Exception {
		View form = open(2, "");
		TextView text = (TextView) form.findViewById(R.id.postContent);
		assertEquals("Hello", text.getText().toString());
		assertEquals("What's new?", text.getHint().toString());
		assertEquals("user", ((TextView) form.findViewById(R.id.postRecipientList)).getText().toString());

		// recipients: the portal's users; "otp" added to "user"
		form.findViewById(R.id.postRecipientBar).performClick();
		// list waits until the pushed page has rows loaded from the portal's users table.
		ListFragment list = list();
		pick(list, "otp");
		list.getButtons().getRight().performClick();
		AppHarness.settle(500);
		assertEquals("user, otp", ((TextView) form.findViewById(R.id.postRecipientList)).getText().toString());

		// a mention of "captcha" and the server's second emoticon
		((EditText) text).setSelection(text.length());
		form.findViewById(R.id.postMentionAddButton).performClick();
		pick(list(), "captcha");
		AppHarness.settle(500);
		form.findViewById(R.id.postEmoticonAddButton).performClick();
		GridView smiles = (GridView) form.findViewById(R.id.postEmoticonGrid);
		// smiles.json gives four emoticons. Clicking index 1, the second, appends " :(" after the
		// mention.
		waitFor(() -> smiles.getAdapter().getCount() == 4);
		smiles.getAdapter().getView(1, null, smiles).performClick();
		assertEquals("Hello[USER=captcha]captcha[/USER] :(", text.getText().toString());

		// the attach menu's server item: the portal's file, shown by its name (its row has no icon URL) and counted
		form.findViewById(R.id.postAttachmentAddButton).performClick();
		form.findViewById(R.id.postAttachBxDiskButton).performClick();
		pick(list(), "report.pdf");
		AppHarness.settle(500);
		assertEquals(activity.getString(R.string.post_files_attached, 1),
				((TextView) form.findViewById(R.id.postAttachmentVisibilityButton)).getText().toString());

		((PostingForm) activity.getNavigator().getCurrentPage()).getButtons().getRight().performClick();
		AppHarness.settle(1000);
		String js = bridge().getMessageQueue().popAndEncode(false);
		// In the callback's JSON the slash in "[/USER]" comes out escaped as "\/", so the expected
		// string carries it that way.
		assertTrue(js, js.contains("CallBackExecute('3',{\"text\":\"Hello[USER=captcha]captcha[\\/USER] :(\","
				+ "\"selectedRecipients\":{\"users\":[{\"ID\":\"user\""));
		assertTrue(js, js.contains("{\"ID\":\"otp\"") && js.contains("\"attachedFiles\":[{\"ID\":\"report.pdf\""));
		// extraData from the request is passed back unchanged and closes the callback's argument.
		assertTrue(js, js.endsWith("\"extraData\":{\"postId\":7}});"));
	}

	/**
	 * maxAttachedFilesCount is 1 here. An empty text stops the send with a warning. One Disk file
	 * fills the quota and disables the gallery and camera items. Cancel asks first, and its
	 * positive button returns to the page with callback 4.
	 */
	@Test
	public void emptyTextWarnsFullLocalQuotaDisablesPickersAndCancelAsks() throws Exception {
		View form = open(1, "");
		((TextView) form.findViewById(R.id.postContent)).setText("");
		((PostingForm) activity.getNavigator().getCurrentPage()).getButtons().getRight().performClick();
		AppHarness.settle(300);
		assertEquals(activity.getString(R.string.post_empty_text_warning), shownMessage());
		// Dismissed so that shownMessage reads the cancel dialog next, not this one.
		ShadowDialog.getLatestDialog().dismiss();

		form.findViewById(R.id.postAttachmentAddButton).performClick();
		assertTrue(form.findViewById(R.id.postAttachGalleryButton).isEnabled());
		form.findViewById(R.id.postAttachBxDiskButton).performClick();
		pick(list(), "report.pdf");
		AppHarness.settle(500);
		assertFalse(form.findViewById(R.id.postAttachGalleryButton).isEnabled());
		assertFalse(form.findViewById(R.id.postAttachCameraButton).isEnabled());

		((PostingForm) activity.getNavigator().getCurrentPage()).getButtons().getLeft().performClick();
		AppHarness.settle(300);
		assertEquals(activity.getString(R.string.post_cancel_warning), shownMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.settle(1000);
		assertTrue(activity.getNavigator().getCurrentPage() instanceof WebViewFragment);
		String js = bridge().getMessageQueue().popAndEncode(false);
		// The text was cleared above, so the cancel callback carries an empty text.
		assertTrue(js, js.contains("CallBackExecute('4',{\"text\":\"\",\"selectedRecipients\""));

		// started again (a new activity), a list's close button closes it there
		portal.stop();
		openPortalPage();
		open(1, "").findViewById(R.id.postMentionAddButton).performClick();
		list().getButtons().getRight().performClick();
		AppHarness.settle(500);
		assertTrue(activity.getNavigator().getCurrentPage() instanceof PostingForm);
	}

	/**
	 * Pictures of widths 64, 80 and 96 are on the device. With a quota of 2 local files, one
	 * server file from the message plus two pictures makes 3 attachments. Removing one picture
	 * frees room for a camera shot. The sent JSON then holds the server file as given, picture1
	 * with its file URL and its bytes in base64, and the camera shot as jpg.
	 */
	@Test
	public void galleryAndCameraPicturesShowPreviewedCountedAndRemovableWithinTheLocalFileQuota() throws Exception {
		AppHarness.deviceMedia();
		File[] pictures = new File[3];
		for (int i = 0; i < 3; i++)
			pictures[i] = AppHarness.picture("picture" + i + ".png", 64 + 16 * i);

		// a file the message had, shown by its type's icon; local files: at most 2
		View form = open(2, "\"attachedFiles\":[{\"id\":\"9\",\"name\":\"plan.doc\",\"type\":\"doc\",\"url\":\"/upload/plan.doc\"}],");
		ViewGroup panel = (ViewGroup) form.findViewById(R.id.postAttachmentPreviewContainer);
		TextView count = (TextView) form.findViewById(R.id.postAttachmentVisibilityButton);
		AppHarness.settle(500);
		// The server file from attachedFiles is the first child of the preview panel.
		AttachmentView doc = (AttachmentView) panel.getChildAt(0);
		assertEquals("plan.doc", doc.iconTextView.getText().toString());
		assertTrue(bitmap(doc.iconView).getDescription().startsWith("Bitmap for resource:" + activity.getResources().getResourceName(R.drawable.filetype_icon_doc)));

		// the gallery lists the three pictures; the third is not taken past the quota
		long loaders = picassoDispatchers();
		View gallery = gallery(form);
		GridView grid = (GridView) gallery.findViewById(R.id.galleryGrid);
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.imageView).performClick();
		// After two picks the quota of 2 is reached, so the third click does not check the third
		// picture.
		assertEquals(View.INVISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.checkBox).getVisibility());
		gallery.findViewById(R.id.galleryDoneButton).performClick();
		AppHarness.settle(500);
		assertEquals(activity.getString(R.string.post_files_attached, 3), count.getText().toString());
		waitFor(() -> picassoDispatchers() == loaders); // the closed gallery's image loader stopped
		assertFalse(form.findViewById(R.id.postAttachGalleryButton).isEnabled());
		assertFalse(form.findViewById(R.id.postAttachCameraButton).isEnabled());
		// Child 1 is the first picked picture, so its preview comes from the 64-pixel-wide bitmap.
		assertEquals(64, bitmap(((AttachmentView) panel.getChildAt(1)).preview).getCreatedFromBitmap().getWidth());

		// the first picture removed: room for the camera's picture
		((AttachmentView) panel.getChildAt(1)).removeButton.performClick();
		assertEquals(activity.getString(R.string.post_files_attached, 2), count.getText().toString());
		assertTrue(form.findViewById(R.id.postAttachCameraButton).isEnabled());
		form.findViewById(R.id.postAttachCameraButton).performClick();
		AppHarness.shoot(activity);
		AppHarness.settle(500);
		assertEquals(activity.getString(R.string.post_files_attached, 3), count.getText().toString());
		assertFalse(form.findViewById(R.id.postAttachCameraButton).isEnabled());

		((PostingForm) activity.getNavigator().getCurrentPage()).getButtons().getRight().performClick();
		AppHarness.settle(1000);
		String js = bridge().getMessageQueue().popAndEncode(false);
		// "CallBackExecute('3'," is 20 characters long, so the JSON object starts at its index
		// plus 20 and ends before the last ");".
		JSONArray files = new JSONObject(js.substring(js.indexOf("CallBackExecute('3',") + 20, js.lastIndexOf(");"))).getJSONArray("attachedFiles");
		assertEquals(3, files.length());
		assertEquals("{\"id\":\"9\",\"name\":\"plan.doc\",\"type\":\"doc\",\"url\":\"\\/upload\\/plan.doc\"}", files.getString(0));
		assertEquals(Uri.fromFile(pictures[1]).toString(), files.getJSONObject(1).getString("url"));
		// The gallery picture is sent as the file's bytes unchanged, base64-encoded.
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(pictures[1].toPath())), files.getJSONObject(1).getString("base64"));
		assertEquals("jpg", files.getJSONObject(2).getString("type"));
		byte[] photo = Base64.getDecoder().decode(files.getJSONObject(2).getString("base64"));
		// The camera shot arrives decoded at 400 pixels wide.
		assertEquals(400, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
	}

	/**
	 * With no attachButton, recipients or extraData, the reply holds only the text and an empty
	 * attachedFiles array. A picked picture deleted before sending makes the send show an upload
	 * error toast.
	 */
	@Test
	public void sendWithoutAttachButtonAndWithAPictureGoneSinceItWasPicked() throws Exception {
		web.pluginManager.exec("BitrixMobile", "showPostForm", "cb", "[{\"attachFileSettings\":{},\"message\":{\"text\":\"Hi\"},\"okButton\":{\"callback\":3}}]");
		waitFor(() -> activity.getNavigator().getCurrentPage() instanceof PostingForm && activity.getNavigator().getCurrentPage().getView() != null);
		((PostingForm) activity.getNavigator().getCurrentPage()).getButtons().getRight().performClick();
		AppHarness.settle(1000);
		String js = bridge().getMessageQueue().popAndEncode(false);
		assertTrue(js, js.contains("CallBackExecute('3',{\"text\":\"Hi\",\"attachedFiles\":[]})"));

		AppHarness.deviceMedia();
		File picture = AppHarness.picture("gone.png", 64);
		View gallery = gallery(open(2, ""));
		GridView grid = (GridView) gallery.findViewById(R.id.galleryGrid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView).performClick();
		gallery.findViewById(R.id.galleryDoneButton).performClick();
		AppHarness.settle(500);
		assertTrue(picture.delete());
		((PostingForm) activity.getNavigator().getCurrentPage()).getButtons().getRight().performClick();
		AppHarness.settle(1000);
		assertEquals(activity.getString(R.string.error_on_upload_image), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the attach menu, then its gallery item, and returns the Gallery page's view once it is
	 * built.
	 */
	private View gallery(View form) {
		form.findViewById(R.id.postAttachmentAddButton).performClick();
		form.findViewById(R.id.postAttachGalleryButton).performClick();
		waitFor(() -> activity.getNavigator().getCurrentPage() instanceof Gallery && activity.getNavigator().getCurrentPage().getView() != null);
		return activity.getNavigator().getCurrentPage().getView();
	}

	/**
	 * Counts the live threads named "Picasso-Dispatcher", one for each running loader of that
	 * library.
	 */
	private static long picassoDispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
	}

	/**
	 * The view's drawable must be a BitmapDrawable, or the cast fails.
	 */
	private static ShadowBitmap bitmap(ImageView view) {
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/**
	 * attachedFiles is inserted just before "extraData", so it must be empty or a JSON member
	 * ending in a comma. maxFiles sets maxAttachedFilesCount. The callbacks are 3 for OK and 4 for
	 * cancel. Each list data source points at table.php on this test's portal.
	 */
	private View open(int maxFiles, String attachedFiles) throws Exception {
		String base = portal.url();
		web.pluginManager.exec("BitrixMobile", "showPostForm", "cb", "[{"
				+ "\"attachFileSettings\":{\"resize\":[50,1,1,400,400,0,0,\"no\",\"yes\",\"no\"],\"maxAttachedFilesCount\":" + maxFiles + "},"
				+ "\"message\":{\"text\":\"Hello\",\"placeholder\":\"What's new?\"},"
				+ "\"recipients\":{\"selectedRecipients\":{\"users\":[{\"ID\":\"user\",\"NAME\":\"user\"}]},"
				+ "\"dataSource\":{\"url\":\"" + base + "/m/table.php?type=users\"}},"
				+ "\"mentionButton\":{\"dataSource\":{\"url\":\"" + base + "/m/table.php?type=users\"}},"
				+ "\"smileButton\":{\"dataSourceUrl\":\"" + base + "/m/smiles.json\"},"
				+ "\"attachButton\":{\"items\":[{\"id\":\"disk\",\"name\":\"Disk\",\"dataSource\":{\"url\":\"" + base
				+ "/m/table.php?type=files\"}},{\"id\":\"mediateka\"},{\"id\":\"camera\"}]},"
				+ attachedFiles + "\"extraData\":{\"postId\":7},\"okButton\":{\"name\":\"Post\",\"callback\":3},\"cancelButton\":{\"callback\":4}}]");
		waitFor(() -> activity.getNavigator().getCurrentPage() instanceof PostingForm
				&& activity.getNavigator().getCurrentPage().getView() != null);
		return activity.getNavigator().getCurrentPage().getView();
	}

	/**
	 * Waits until a ListFragment is the current page and its adapter has at least one row. An
	 * empty list therefore times out.
	 */
	private ListFragment list() {
		waitFor(() -> activity.getNavigator().getCurrentPage() instanceof ListFragment
				&& ((ListFragment) activity.getNavigator().getCurrentPage()).getListAdapter() != null
				&& ((ListFragment) activity.getNavigator().getCurrentPage()).getListAdapter().getCount() > 0);
		return (ListFragment) activity.getNavigator().getCurrentPage();
	}

	/**
	 * Builds each row's view and clicks the first one that holds a TextView whose text equals name
	 * exactly. The test fails if no row matches.
	 */
	private static void pick(ListFragment list, String name) {
		ListView view = list.getListView();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			View item = list.getListAdapter().getView(i, null, view);
			if (hasText(item, name)) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no item " + name);
	}

	/**
	 * Depth-first search through the view tree for a TextView with exactly this text.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return true;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static String shownMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Returns null when the latest dialog is not showing, so a dismissed warning does not
		// count as shown. The latest dialog must be an AlertDialog.
		return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	private CordovaBridge bridge() throws Exception {
		// The bridge is a private field of CordovaWebView, read through reflection to reach its
		// message queue.
		Field bridge = CordovaWebView.class.getDeclaredField("bridge");
		bridge.setAccessible(true);
		return (CordovaBridge) bridge.get(web);
	}

	private static void waitFor(BooleanSupplier condition) {
		assertTrue(AppHarness.settleUntil(condition, 10000));
	}
}
