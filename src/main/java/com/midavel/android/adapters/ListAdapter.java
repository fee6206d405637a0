/*
 * Turns parsed JSON list data into the rows of an Android list, with items grouped by category,
 * text search across categories, section headers and a trailing footer row. onDataReceived hands
 * the JSON to listData, caches it, picks the first category, and then, on the UI thread, runs the
 * filter with an empty query and builds the category switcher buttons. The filter's result
 * replaces mWorkData, which getView and initItem render position by position. A shared
 * dummyFooterItem sits in mWorkData as a sentinel that marks the footer row. Loading callbacks
 * toggle the progress indicator, and the scroll state decides whether images come only from cache.
 */
package com.midavel.android.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.classes.ListDataRecognizer;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.DownloadFileDialog;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.Not;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter implements SectionIndexer, LoadDataListener, AbsListView.OnScrollListener, Filterable {
	private String mDataFilter="";
	/**
	 * Rows currently shown, replaced as a whole by publishResults; it may end with
	 * dummyFooterItem.
	 */
	private ItemList mWorkData = new ItemList();
	/**
	 * Keyed by category id; initItem checks membership here to decide which row carries the
	 * category header while filtering.
	 */
	private HashMap<String, Item> firstFilteredInSection = new HashMap<String, Item>();

	public static class ItemList extends ArrayList<Item> {
	}
	/**
	 * One list row: the item's JSON, the id of the category it came from, its NAME and its parsed
	 * TAGS.
	 */
	public static class Item {

		public final JSONObject data;
		public final String category;
		public final String title;
		public final List<String> tags;
		
		public Item(JSONObject data, String category) {
			this.data = data;
			this.category = category;
			this.title = data.optString("NAME", "");
			// TAGS is split on commas, trimmed, and empty pieces are dropped, e.g. " a, ,b" gives
			// [a, b]; a missing TAGS yields "" and so an empty list.
			this.tags = Sequences.sequence(data.optString("TAGS", "").split(","))
				.map(tag -> tag.trim())
				.filter(Not.not(String::isEmpty))
				.toList();
		}
		
		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so contains, indexOf and remove on an
			// ItemList can find the footer sentinel and search results.
			return new HashCodeBuilder().append(category).append(data).toHashCode();
		}

		@Override
		public boolean equals(Object aObj) {
			boolean result = false;
			if (aObj instanceof Item) {
				result = (((Item)aObj).category.equals(this.category) && ((Item)aObj).data.equals(this.data));
			}
			return result;
		}

	}
		/**
		 * setLoadingState posts to this view, so setIndicator must be called before any load
		 * callback arrives.
		 */
		private ProgressBar mIndicator = null;
	public ListDataRecognizer listData = new ListDataRecognizer();
    private boolean mIsLoading = false;
	protected LayoutInflater mInflater = null;
	protected TableSettings mSettings = new TableSettings(null);

	protected final ImageUpdater imageUpdater;
	/**
	 * Empty JSON, empty category and empty title; getView recognises the footer row by this item's
	 * index in mWorkData.
	 */
	private static final Item dummyFooterItem = new Item(new JSONObject(), "");

	@Override
	public int getCount() {
		// Counts the footer sentinel too when it is present.
		return mWorkData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself as a boxed Integer, not the Item; row data is read from
		// mWorkData by index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected AppActivity mActivity;

    public interface WorkdataUpdateListener {
       public void onFiltering(boolean alreadyNotEmpty);
    }

    /**
     * Relies on the static AppActivity.instance already being set when the adapter is built.
     */
    public ListAdapter() {
		this(AppActivity.instance);
	}
	public ListAdapter(AppActivity activity) {
		this.mActivity = activity;
		mInflater = mActivity.getLayoutInflater();
        this.imageUpdater = new ImageUpdater(true);
	}

	@Override
	public Filter getFilter() {
		// A new Filter is created per call; Android runs performFiltering on a worker thread and
		// publishResults on the UI thread.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ItemList filteredData;

				String requiredTitle = constraint.toString();
				// With an empty query the result is the list getCategoryItems returned, used as is
				// rather than copied, so the footer appended below goes into that list.
				ItemList allItemsCurrent = listData.getCategoryItems(mCurrentCategory);

				if (requiredTitle.isEmpty()) {
				    filteredData = allItemsCurrent;
				} else {
				    // A non-empty query searches every category, not only the current one, and
				    // concatenates matches in mCategories order, e.g. categories A then B give A's
				    // hits followed by B's.
				    filteredData = new ItemList();
					if (mCategories != null) {
						for (String it : mCategories) {
							ItemList array = it.equals(mCurrentCategory) ? allItemsCurrent : listData.getCategoryItems(it);
                    		Collection<Item> filtered = filterItems(requiredTitle, array).toList();

                    		if (!filtered.isEmpty()) {
                    		    Item firstFiltered = filtered.iterator().next();
    	                		firstFilteredInSection.put(it,firstFiltered);
								filteredData.addAll(filtered);
					}
				}
			}
		}
				// When listData has no footer text of its own, the table settings supply it.
				if(listData.getFooter().isEmpty()) {
				    listData.setFooter(mSettings.getTableFooter());
                }
                // The footer sentinel is added only for an empty query, never while searching, and
                // only once: an unfiltered result can be the category list itself and may already
                // hold it.
                if (!listData.getFooter().isEmpty() && requiredTitle.isEmpty() && !filteredData.contains(dummyFooterItem)) {
                    filteredData.remove(dummyFooterItem);
                    filteredData.add(dummyFooterItem);
                }

				results.values = filteredData;
				results.count = filteredData.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The list is swapped in whole; the listener is told whether the query was
				// non-empty.
				mWorkData = (ItemList) results.values;
				notifyDataSetChanged();

				notifyWorkdataUpdated(constraint.length() > 0);
			}
		};

	}

    @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
        View myView;
        ViewHolder holder;
        //кеширование
        if (mIsLoading&& listData.getItems().size() == 0) {
            myView = mInflater.inflate(R.layout.loading_row, null);

        } else if (position == mWorkData.indexOf(dummyFooterItem)) {
            myView = getFooterView(convertView);
        } else if (mCurrentCategory != null) {
            // A recycled view is reused only if its holder is an ITEM holder; footer and plain
            // views are replaced by a new row.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = null;
            }
            if (holder != null && holder.type == ViewHolder.Type.ITEM) {
                myView = convertView;
            } else {
                myView = getRowView();
            }


			try {
				initItem(myView, position, mWorkData);
				itemPostInit(myView, position, mWorkData);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// With no current category there is nothing to bind, so a plain empty row is shown.
			myView = mInflater.inflate(R.layout.empty_data_row, null);
		}

		return myView;
	}

	/**
	 * Called after initItem for each item row; subclasses override it to add their own binding.
	 */
	public void itemPostInit(View myView, int position, ItemList workData) {
		// hook for extending from another class

	}

	private  void initItem(View myView, int position, ItemList workData) throws  JSONException{
		final Item item = workData.get(position);
		ViewHolder holder = (ViewHolder) myView.getTag();
		AppConfig.Table table = AppActivity.instance.getAppConfig().table;
		// A non-zero cell colour wins; otherwise the configured image is the background. Row
		// height is scaled, e.g. rowHeight 50 at scale 2 gives 100 px.
		if (holder.row != null) {
			Drawable backgroundDrawable;
			if (table.cellBackground.color != 0) {
				backgroundDrawable = new ColorDrawable(table.cellBackground.color);
			} else {
				backgroundDrawable = new BitmapDrawable(table.cellBackground.image);
			}
			AndroidCompatibility.setViewBackground(holder.row, backgroundDrawable);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.row.getLayoutParams();
			if (layoutParams != null) {
				DisplayInfo displayInfo = AppActivity.instance.displayInfo;
				float height = displayInfo.isLarge() ? table.rowHeightLarge : table.rowHeight;
				layoutParams.height = (int) (height * displayInfo.getScaleFactor());
				holder.row.setLayoutParams(layoutParams);
			}
		}
		// Text and image are reset first because the view may be recycled from another row.
		holder.title.setText("");
		holder.detail.setText("");
		holder.title.setTextColor(table.cellTextColor);
		holder.detail.setTextColor(table.cellDetailTextColor);

		holder.imageView.setImageResource(
			mSettings.getTableType().equals("files") ? R.drawable.unknown_file : R.drawable.avatar
		);

		if (mSettings.isUseSections() && listData.getCategorySections(mCurrentCategory).size() > 0) {
			String secID = item.data.optString("SECTION_ID");
			String sectionName = getSectionByID(secID, listData.getCategorySections(mCurrentCategory));
			// A section header appears only when SECTION_ID differs from the previous row's, so
			// items must already be grouped by section. A missing SECTION_ID reads as empty, as
			// for a row of a category without sections met in a search.
			if (position == 0) {
				setSection(holder.section, sectionName);
			} else {

				String pre_sec_id = workData.get(position - 1).data.optString("SECTION_ID");
				if (!pre_sec_id.equalsIgnoreCase(secID)) {
					setSection(holder.section, sectionName);
				} else {
					holder.section.setVisibility(View.GONE);
				}
			}
		} else if (mSettings.isUseAlphabet() && !item.data.has("OUTSECTION")) {

			char firstChar = item.title.toUpperCase().charAt(0);
			if (position == 0) {
				setSection(holder.section, String.valueOf (firstChar));
			} else {
				String preTitle = workData.get(position - 1).title;
				char preFirstChar = preTitle.toUpperCase().charAt(0);
				if (firstChar != preFirstChar) {
					setSection(holder.section, String.valueOf(firstChar ));
				} else {

					holder.section.setVisibility(View.GONE);
				}
			}
		}

		// isFiltering reads mDataFilter from setDataFilter, not the Filter's constraint. While it
		// is set, this step decides header visibility: only the first match of each category shows
		// its category name, and only when there is more than one category.
		if (isFiltering()) {
            boolean isFirst = firstFilteredInSection.containsValue(item);
            if (isFirst) {
                setSection(holder.section, listData.getCategoryName(item.category));
            }
            holder.section.setVisibility(isFirst && mCategories.size() > 1 ? View.VISIBLE : View.GONE);
                        }

		// On large displays the image is 60 units square, scaled, and the texts get bigger.
		if(mActivity.displayInfo.isLarge()) {
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)holder.imageView.getLayoutParams();
			layoutParams.height=(int)(60 * mActivity.displayInfo.getScaleFactor());
			layoutParams.width=(int)(60 * mActivity.displayInfo.getScaleFactor());
			holder.imageView.setLayoutParams(layoutParams);
			holder.title.setTextSize(20);
			holder.title.setShadowLayer(2, 2, 1, Color.LTGRAY);
			holder.detail.setTextSize(18);
		}
        holder.detail.setText(StringUtils.join(item.tags,", "));

		holder.title.setText(item.title);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
		// The title is centred only when there is no detail text; the rule is cleared otherwise,
		// since recycled views keep old layout rules.
		if (holder.detail.getText().length() <= 0) {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		}
		holder.title.setLayoutParams(layoutParams);
		if (
			item.data.has("IMAGE") &&
			item.data.getString("IMAGE").length() > 0
		) {
			try {
				String recognizedUrl = UrlRecognizer.getFinalURL(item.data.getString("IMAGE"));
				// The resolved URL goes into both the plain tag and imageUpdaterUrlTag before the
				// update call, which is made with TagChecking.ENABLE.
				holder.imageView.setTag(recognizedUrl);
				holder.imageView.setTag(R.id.imageUpdaterUrlTag, recognizedUrl);
				// While scrolling only cached images are used; onScrollStateChanged redraws once
				// scrolling stops, so the full load runs then.
				if (isScrolling) {
					imageUpdater.updateFromCacheSilently(recognizedUrl, holder.imageView);
				} else {
					imageUpdater.updateSilently(recognizedUrl, holder.imageView, ImageUpdater.TagChecking.ENABLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The listener is set on every bind so it captures this row's item, not one from an
		// earlier use of the view.
		myView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemSelected(item);
			}
		});

	}

    /**
     * Replaces the layout's children with a new TextView each time, so repeated calls do not stack
     * headers; left padding is 5 units scaled.
     */
    public void setSection(LinearLayout layout, String sectionName) {
		AppConfig.Table table = this.mActivity.getAppConfig().table;
		DisplayInfo displayInfo = AppActivity.instance.displayInfo;
		TextView section = new TextView(this.mActivity);
        layout.setVisibility(LinearLayout.VISIBLE);
		layout.setBackgroundColor(table.sectionsBackgroundColor);
		section.setTextColor(table.sectionsTextColor);
		section.setText(sectionName);
		section.setTextSize(16);
        section.setPadding((int)(5 * displayInfo.getScaleFactor()), 0, 0, 0);
        section.setGravity(Gravity.CENTER_VERTICAL);
		layout.removeAllViews();
		layout.addView(section);
    }

	/**
	 * For "files" (exact match) or "tree" (any case) tables the URL is the nested field URL.URL
	 * and opens a download dialog; other tables treat URL as a string, opening app-host links in
	 * an in-app web page and others through an ACTION_VIEW intent. Separately, an item with
	 * TABLE_URL is passed, wrapped as the first element of a JSONArray, to openBXTableImpl.
	 */
	public void onItemSelected(final Item item) {
		if (mSettings.getTableType().equals("files") || mSettings.getTableType().equalsIgnoreCase("tree")) {
			String uri = null;
			JSONObject url = item.data.optJSONObject("URL");
			if (url != null) {
				uri = url.optString("URL", null);
			}
			if (uri != null) {
				UrlRecognizer recUrl = UrlRecognizer.get(uri);
				try {
					new DownloadFileDialog(AppActivity.instance, new URI(recUrl.getFinalUrl()), item.title);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

		} else {
			String uAddress = item.data.optString("URL", null);

			if(uAddress != null) {
				UrlRecognizer intentUrl = UrlRecognizer.get(uAddress);

				if (intentUrl.isAppHost()) {
					mActivity.getNavigator().addPage(new WebViewFragment(intentUrl.getFinalUrl(), mActivity));
				} else {
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl.getFinalUrl())));
				}
			}
		}
		if (item.data.has("TABLE_URL")) {
			try {
				JSONArray args = new JSONArray();
				args.put(0, item.data);

				AppActivity.instance.mCordovaPlugins.getBitrixMobile().openBXTableImpl(args, mActivity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the cached JSON under the settings URL, the key onDataReceived stores it under.
	 */
	public void removeCache() {
		CacheManager.getMemDiskStorage().remove(mSettings.getUrl());
	}

	/**
	 * View changes are posted to the views rather than applied directly. Starting a load clears
	 * the category buttons and hides the bottom bar; onDataReceived rebuilds them.
	 */
	public void setLoadingState(Boolean loadingState) {
        mIsLoading = loadingState;
        if (mIsLoading) {
			mIndicator.post(new Runnable() {
				@Override
				public void run() {
					mIndicator.setVisibility(View.VISIBLE);
				}
			});

			if (categorySwitcherRadioGroup != null) {
				categorySwitcherRadioGroup.post(new Runnable() {
					@Override
					public void run() {
						categorySwitcherRadioGroup.removeAllViews();
						mBottomLayout.setVisibility(View.GONE);
					}
				});
			}
        } else {
			mIndicator.post(new Runnable() {
				@Override
				public void run() {
					mIndicator.setVisibility(View.GONE);
				}
			});

			// With no network, the footer sentinel is appended so getFooterView can show the
			// no-connection text. The contains check keeps it from being added twice. Both run on
			// the UI thread, which reads the work data.
			if (!AppActivity.instance.isNetworkAvailable()){
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWorkData.contains(dummyFooterItem)) {
                            mWorkData.add(dummyFooterItem);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

        }
    }
    private void setFooterNoData() {
	}
	/**
	 * Linear search with a case-insensitive ID match; returns "Unknown" if the matched section has
	 * no NAME, and "" if no section matches.
	 */
	public String getSectionByID(String uniq_ID,ArrayList<JSONObject> sections) throws JSONException {
		for (int i=0;i<sections.size();i++) {
			if (sections.get(i).optString("ID", "").equalsIgnoreCase(uniq_ID))
				return sections.get(i).optString("NAME", "Unknown");
		}
		return "";
	}
	public AppActivity getActivity() {
		return mActivity;
	}
	/**
	 * Re-runs the filter with an empty query for the current category; the result arrives later,
	 * through publishResults.
	 */
	public void updateWorkData() {
        getFilter().filter("");
	}

	/**
	 * An item matches if the filter is a case-insensitive substring of its title or of any tag,
	 * e.g. tags [Red, Blue], title "Car", filter "bl" maps to [false, true, false], which ORs to
	 * true. The title is always appended, so reduce never sees an empty sequence.
	 */
	private Sequence<Item> filterItems(String filter, Iterable<Item> items) {
		return Sequences.sequence(items)
			.filter(item -> Sequences.sequence(item.tags)
				.append(item.title)
				.map(s -> StringUtils.containsIgnoreCase(s, filter))
				.reduce(Functions.or));
	}

	/**
	 * Only stores the text that isFiltering checks when headers are drawn; it does not run the
	 * filter.
	 */
	public void setDataFilter(String filter) {
		mDataFilter = filter;
    }

    @Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public int getPositionForSection(int section) {
        // '#' (35) always maps to the top of the list
        if (section != 35) {
			for (int i = 0; i < mWorkData.size(); i++) {
				String title = mWorkData.get(i).title;
				// the footer row has an empty title
				if (title.isEmpty())
					continue;
				char uTitle = title.toUpperCase().charAt(0);
				if (uTitle == section) {
					return i;
				}
			}
		} else {
			return 0;
		}

		return -1;
	}

	/**
	 * A recycled view is reused only if its holder is a FOOTER holder; otherwise empty_data_row is
	 * inflated and its text view cached.
	 */
	private View getFooterView(View convertView) {
		TextView myTextView;

		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		if (convertView == null || holder == null || holder.type != ViewHolder.Type.FOOTER) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.empty_data_row, null);
			myTextView = (TextView) convertView.findViewById(R.id.empty_row);
            holder.emptyText = myTextView;
			convertView.setTag(holder);
		} else {
			myTextView = holder.emptyText;
		}

        // The no-connection text replaces the footer message only when offline, the footer is the
        // sole row and there is no footer text.
        boolean onlyFooterInData = mWorkData.size() == 1 && mWorkData.contains(dummyFooterItem);
        String messageResource = listData.getFooter();

		myTextView.setText(
		    !AppActivity.instance.isNetworkAvailable() && onlyFooterInData && messageResource.isEmpty()
		        ? Utils.getResourceString(R.string.noInternetConnection)
            : messageResource
        );


		return convertView;
	}
	/**
	 * Inflates list_row and caches its subviews in an ITEM holder stored as the view's tag.
	 */
	public View getRowView() {
		View result =  mInflater.inflate(R.layout.list_row, null);
		ViewHolder holder = new ViewHolder();

		holder.detail = (TextView) result.findViewById(R.id.detail);
		holder.title = (TextView) result.findViewById(R.id.title);
		holder.imageView = (ImageView) result.findViewById(R.id.list_image);
		holder.section = (LinearLayout) result.findViewById(R.id.section);
		holder.angle = (ImageView) result.findViewById(R.id.next_detail);
		holder.progress = (ProgressBar) result.findViewById(R.id.progressBar);

		holder.type = ViewHolder.Type.ITEM;
		holder.row = (ViewGroup) result.findViewById(R.id.row);

		result.setTag(holder);

		return result;
	}
	private RadioGroup categorySwitcherRadioGroup;
	private ViewGroup mBottomLayout;

    /**
     * Category ids from the last parse; mCurrentCategory is null when there are none.
     */
    protected ArrayList<String> mCategories;
	protected String mCurrentCategory;

    /**
     * Only multiple tables keep the bottom bar and radio group; otherwise they stay null and no
     * switcher is built.
     */
    public void setBottomView(ViewGroup bottomView) {
        if (mSettings.isMultiple()) {
            mBottomLayout = bottomView;
            categorySwitcherRadioGroup = (RadioGroup)bottomView.findViewById(R.id.radioGroup);
    		categorySwitcherRadioGroup.setVisibility(RadioGroup.VISIBLE);
        }
    }

    public TableSettings getSettings() {
		return mSettings;
	}
	public void setIndicator(ProgressBar mIndicator) {
		this.mIndicator = mIndicator;
	}
	public String getCurrentCategory() {
		return mCurrentCategory;
	}
    public char[] getIndexData() {
        return listData.getCategoryIndex(mCurrentCategory);
    }
    public boolean isLoading() {
        return mIsLoading;
    }
    /**
     * listData gets the same settings so parsing and the adapter agree.
     */
    public void setSettings(TableSettings settings) {
        mSettings = settings;
        listData.setSettings(settings);
    }

    /**
     * The result must be a JSONObject. It is cached under the settings URL, parsed, and the first
     * category becomes current. UI work runs on the UI thread: refiltering and, when there are at
     * least two categories and a radio group, one button per category that has items, the first
     * checked and ids starting at 1001.
     */
    @Override
    public void onDataReceived(Object result) {
		JSONObject json = (JSONObject)result;
		listData.setOrigJsonData(json);
		CacheManager.getMemDiskStorage().put(getSettings().getUrl(), json);

		listData.setSettings(mSettings);
		listData.parse();

        mCurrentCategory = null;
        mCategories = listData.getCategories();

		if (mCategories.size() > 0) {
            mCurrentCategory = mCategories.get(0);
        }

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mIsLoading = false;
                if (mCurrentCategory == null) {
                    setFooterNoData();
                } else {
                    updateWorkData();

                    if (categorySwitcherRadioGroup != null && mCategories.size() > 1) {
						int sz = mCategories.size();
        				for (int i = 0; i < sz; i++) {
        					String id = mCategories.get(i);
							ItemList array = listData.getCategoryItems(id);
							String title = listData.getCategoryName(id);

							if (array != null) {
								RadioButton btn = createCategoryRadioButton(id, title);
								btn.setChecked(i == 0);
								btn.setId(i + 1000 + 1);

								categorySwitcherRadioGroup.addView(btn);
							}
        				}
						mBottomLayout.setVisibility(View.VISIBLE);
    				}
                }
			}
		});
    }

	/**
	 * The button's tag holds the category id; a click makes it current and refilters. Its
	 * background and text use the selected colours when pressed or checked; its height depends on
	 * orientation.
	 */
	private RadioButton createCategoryRadioButton(String itemId, String itemTitle) {
		RadioButton btn = (RadioButton)AppActivity.instance.getLayoutInflater().inflate(R.layout.category_switcher_radio_button, null);

		btn.setTextAppearance(AppActivity.instance, android.R.attr.textAppearanceMedium);
		btn.setText(itemTitle);
		btn.setTag(itemId);

		DisplayInfo displayInfo = AppActivity.instance.displayInfo;
		float factor = displayInfo.getScaleFactor();
		AppConfig.CategorySwitcher settings = AppActivity.instance.getAppConfig().categorySwitcher;

		btn.setWidth((int)(settings.buttonWidth * factor));
		btn.setHeight((int)((displayInfo.isOrientationLandscape() ? settings.buttonHeightLandscape : settings.buttonHeight) * factor));

		StateListDrawable states = new StateListDrawable();
		Drawable pressedDrawable = new ColorDrawable(settings.buttonBackgroundColorSelected);
		states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		states.addState(new int[]{android.R.attr.state_checked}, pressedDrawable);
		states.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(Color.TRANSPARENT));
		AndroidCompatibility.setViewBackground(btn, states);

		ColorStateList textStates = new ColorStateList(
			new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_checked},
				new int[]{}
			},
			new int[]{settings.buttonTextColorSelected, settings.buttonTextColorSelected, settings.buttonTextColor}
		);
		btn.setTextColor(textStates);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCurrentCategory = view.getTag().toString();
				updateWorkData();
			}
		});

		return btn;
	}

    /**
     * Every end of a request, successful, failed or offline, clears the loading state below.
     */
    @Override
    public void onStartDataRequest() {
        setLoadingState(true);
    }

    @Override
    public void onFinishDataRequest() {
        setLoadingState(false);
    }

    @Override
    public void onErrorRequest(Exception e) {
        setLoadingState(false);
    }

	@Override
	public void onNetworkConnectionError() {
		setLoadingState(false);
	}

	private WorkdataUpdateListener mWorkdataUpdateListener = null;
	public void setFilterListener(WorkdataUpdateListener listener) {
		mWorkdataUpdateListener = listener;
	}

	/**
	 * Does nothing until setFilterListener has given a listener.
	 */
	private void notifyWorkdataUpdated(boolean alreadyNotEmpty) {
		if (mWorkdataUpdateListener != null) {
            mWorkdataUpdateListener.onFiltering(alreadyNotEmpty);
		}
	}

    private boolean isFiltering() {
		return !mDataFilter.isEmpty();
	}

    /**
     * type tells getView and getFooterView which layout a recycled view holds; emptyText is set
     * only in footer holders.
     */
    static class ViewHolder {

    	public ViewGroup row;
		public LinearLayout section;
		public ImageView imageView;
		public ImageView angle;
        public TextView title, detail;
		public ProgressBar progress;
		public CheckBox checkBox;

        public enum Type {
			NONE,
			ITEM,
			FOOTER,
		}
		public Type type = Type.NONE;

    public TextView emptyText;
    }


	private boolean isScrolling = false;

	@Override
	public void onScroll(AbsListView absListView, int i, int i1, int i2) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any non-idle state counts as scrolling; returning to idle rebinds the visible rows so
		// their images load fully.
		isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		if (!isScrolling) {
			notifyDataSetChanged();
		}
	}

}
