/*
 * Builds a native table page as a list fragment. onCreateView picks an adapter from the table
 * settings and lays out a search box, the list with a loading indicator and an optional alphabet
 * side bar, a hidden category switcher and a bottom button panel. For the "Web" type it also
 * starts a download that feeds the adapter. The adapter outlives view re-creation, so the table
 * loads only the first time a view is made, and setSettings and setOnItemClickListener reach the
 * adapter only if called before then. The IFragment members only keep the title-bar values that
 * are set on the page.
 */
package com.midavel.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.adapters.ListExtendAdapter;
import com.midavel.android.adapters.ListMultipleAdapter;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.classes.DataDownloader;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.utils.EditTextAfterWatcher;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.ContextMenu;
import com.midavel.android.widgets.CustomButton;
import com.midavel.android.widgets.SideBar;
import com.midavel.android.widgets.TableLetter;

import java.util.ArrayList;

/**
 * Native table page: loads the table from the "url" argument, with search, an alphabet index,
 * category switcher and single or multiple selection, and hands picks back to the parent page.
 */
public class ListFragment extends android.support.v4.app.ListFragment implements IFragment {
	/**
	 * Its name is compared with the "type" argument; only a match starts the download.
	 */
	public enum Type { Web }

	/**
	 * Used until setSettings replaces it; onCreateView reads it when choosing and configuring the
	 * adapter, and the button code reads it again at click time.
	 */
	private TableSettings settings = new TableSettings(null);
	private WebViewFragment parent;
	/**
	 * Handed only to the multiple-selection adapter, and only at the moment that adapter is
	 * created.
	 */
	private ListMultipleAdapter.OnItemClickListener onItemClickListener;
	/**
	 * Null until the first onCreateView. It is then kept, so a re-created view reuses the loaded
	 * rows instead of downloading again.
	 */
	private ListAdapter adapter;
	private final PageAssociatedButtonSet buttons = new PageAssociatedButtonSet();
	private boolean bx24ModernStyle;
	private boolean isModal;
	private Bitmap titleIcon;
	private String title = "";
	private String titleBarGravity = "left";
	private String description = "";
	private String titleCallback = "";
	private LinearLayout bottomPanel;
	/**
	 * Visibility and buttons are kept apart from the panel view, so calls made before the view
	 * exists still apply once updateBottomPanel runs during view creation.
	 */
	private boolean bottomPanelVisible;
	private final ArrayList<View> bottomPanelButtons = new ArrayList<>();

	public void setSettings(TableSettings settings) {
		this.settings = settings;
	}

	public void setParent(WebViewFragment caller) {
		parent = caller;
	}

	public void setOnItemClickListener(ListMultipleAdapter.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppActivity activity = (AppActivity) getActivity();
		boolean load = adapter == null;
		if (load) {
			// Mark mode or multiple selection needs the multiple adapter; any other table uses the
			// extended adapter.
			if (settings.isMarkMode() || settings.isMultiple()) {
				ListMultipleAdapter multipleAdapter = new ListMultipleAdapter(activity);
				multipleAdapter.setOnItemClickListener(onItemClickListener);
				adapter = multipleAdapter;
			} else
				adapter = new ListExtendAdapter(activity);
			adapter.setSettings(settings);
			// An empty table id skips registration in the activity's adapter map; otherwise the
			// adapter is stored under that id.
			if (!settings.getTableId().isEmpty())
				activity.mAdapterHelper.getAdapters().put(settings.getTableId(), adapter);
		}

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		EditText search = new EditText(activity);
		search.setSingleLine(true);
		search.setHint(android.R.string.search_go);
		search.addTextChangedListener(new EditTextAfterWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The filter text is stored on the adapter and then applied through its Filter,
				// both with the same string.
				adapter.setDataFilter(s.toString());
				adapter.getFilter().filter(s.toString());
			}
		});
		root.addView(search);

		FrameLayout listFrame = new FrameLayout(activity);
		ListView listView = new ListView(activity);
		// ListFragment finds its list by the id android.R.id.list, so setListAdapter needs this id
		// on the custom layout.
		listView.setId(android.R.id.list);
		// The adapter also serves as the scroll listener.
		listView.setOnScrollListener(adapter);
		listFrame.addView(listView);
		ProgressBar indicator = new ProgressBar(activity);
		indicator.setVisibility(View.GONE);
		listFrame.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		adapter.setIndicator(indicator);
		if (settings.isUseAlphabet()) {
			// Both widgets are sized by the display scale factor. At scale 2 the side bar is 60 px
			// wide and the letter box 160 by 160 px.
			float scale = activity.displayInfo.getScaleFactor();
			final SideBar sideBar = new SideBar(activity);
			sideBar.setListView(listView, adapter);
			listFrame.addView(sideBar, new FrameLayout.LayoutParams((int) (30 * scale), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			TableLetter letter = new TableLetter(activity, null);
			letter.setVisibility(View.GONE);
			listFrame.addView(letter, new FrameLayout.LayoutParams((int) (80 * scale), (int) (80 * scale), Gravity.CENTER));
			sideBar.setLetter(letter);
			// The side bar is redrawn after each filter pass.
			adapter.setFilterListener(searching -> sideBar.invalidate());
		}
		root.addView(listFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout categorySwitcher = new LinearLayout(activity);
		// The switcher starts hidden. The adapter receives it as its bottom view, and the radio
		// group carries R.id.radioGroup.
		categorySwitcher.setVisibility(View.GONE);
		RadioGroup radioGroup = new RadioGroup(activity);
		radioGroup.setId(R.id.radioGroup);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		categorySwitcher.addView(radioGroup);
		root.addView(categorySwitcher);
		adapter.setBottomView(categorySwitcher);

		bottomPanel = new LinearLayout(activity);
		root.addView(bottomPanel);
		// Applies any buttons or visibility set before the panel existed.
		updateBottomPanel();

		// The download happens only when the adapter was just made and the "type" argument is
		// "Web". It reads the "url" argument, caches according to the settings and feeds its
		// result to the adapter as a listener.
		if (load && Type.Web.toString().equals(getArguments().getString("type"))) {
			DataDownloader downloader = new DataDownloader();
			downloader.setUrl(getArguments().getString("url"));
			downloader.setUseCache(settings.isCache());
			downloader.addListener(adapter);
			downloader.execute();
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super.onViewCreated, which is where ListFragment finds the list view the
		// adapter is set on.
		setListAdapter(adapter);
	}

	/**
	 * In multiple selection the button returns the picked items, by category, to the table's
	 * callback; otherwise it is the page's own JS button. The parent page is read at click time,
	 * since it is set after the button is made.
	 */
	public View createJsCallbackButton(final ButtonSetting buttonSetting) {
		final AppActivity activity = AppActivity.instance;
		// In multiple mode a button without text becomes a wide "done" button; the passed
		// ButtonSetting itself is changed.
		if (settings.isMultiple() && buttonSetting.text == null) {
			buttonSetting.text = activity.getString(R.string.done);
			buttonSetting.format = ButtonSetting.Format.WIDE;
		}
		CustomButton button = new CustomButtonFactory(activity).createButton(buttonSetting);
		button.setOnClickListener(view -> {
			if (settings.isMultiple()) {
				// jsCallBack must be an integer string, or Integer.valueOf throws. After the
				// selection is sent, the table page and every page after it are removed.
				WebUtils.executeBxCallback(parent.getWeb(), "app", Integer.valueOf(settings.getJsCallBack()),
						((ListMultipleAdapter) adapter).getJSONSelectedItems());
				activity.getNavigator().removeCurrentAndSubsequentPages();
			} else
				BitrixMobile.createJsButtonHandler(buttonSetting, parent).onClick(view);
		});
		return button;
	}

	public void setBottomPanelVisibility(boolean visible) {
		bottomPanelVisible = visible;
		// Posted to the UI thread; updateBottomPanel does nothing until the panel view exists.
		AppActivity.instance.runOnUiThread(this::updateBottomPanel);
	}

	public void addBottomPanelButtons(View button) {
		// The same view is added only once, however many times it is passed.
		if (!bottomPanelButtons.contains(button))
			bottomPanelButtons.add(button);
		AppActivity.instance.runOnUiThread(this::updateBottomPanel);
	}

	public void removeBottomPanelButtons() {
		bottomPanelButtons.clear();
		AppActivity.instance.runOnUiThread(this::updateBottomPanel);
	}

	private void updateBottomPanel() {
		if (bottomPanel == null)
			return;
		bottomPanel.removeAllViews();
		for (View button : bottomPanelButtons) {
			// A view can have only one parent, and addView would throw if the button were still
			// attached to an old panel.
			if (button.getParent() != null)
				((ViewGroup) button.getParent()).removeView(button);
			bottomPanel.addView(button);
		}
		bottomPanel.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public PageAssociatedButtonSet getButtons() {
		return buttons;
	}

	@Override
	public boolean getBx24ModernStyleFlag() {
		return bx24ModernStyle;
	}

	@Override
	public void setBx24ModernStyleFlag(boolean value) {
		bx24ModernStyle = value;
	}

	@Override
	public Bitmap getTitleIcon() {
		return titleIcon;
	}

	@Override
	public void setTitleIcon(Bitmap value) {
		titleIcon = value;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String value) {
		title = value;
	}

	@Override
	public String getTitleBarGravity() {
		return titleBarGravity;
	}

	@Override
	public void setTitleBarGravity(String value) {
		titleBarGravity = value;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String value) {
		description = value;
	}

	@Override
	public String getTitleCallback() {
		return titleCallback;
	}

	@Override
	public void setTitleCallback(String value) {
		titleCallback = value;
	}

	@Override
	public ContextMenu getContextMenu() {
		// Table pages have no context menu.
		return null;
	}

	@Override
	public void setIsModal(boolean value) {
		isModal = value;
	}

	@Override
	public boolean isModal() {
		return isModal;
	}

	@Override
	public void onRefreshComplete() {
	}

	@Override
	public Fragment asFragment() {
		return this;
	}
}
