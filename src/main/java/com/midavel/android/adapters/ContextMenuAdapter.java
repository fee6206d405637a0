/*
 * Fills a popup context menu from a JSON array of entries set through setData, and setData must
 * run before the list asks getCount for its size. Each row shows the entry's name, an optional
 * bundled icon or remote image, and an optional arrow. Rows are inflated by getItemRow with a
 * ViewHolder tag and reused by getView. Tapping a row sends a JavaScript callback into the
 * fragment's web view, or opens the entry's URL either as a new in-app page or through a system
 * view intent. The menu window is dismissed afterwards.
 */
package com.midavel.android.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenuAdapter extends BaseAdapter {

    public AppActivity mActivity;
    public WebViewFragment mFragment;
    /**
     * Static, so one font is shared by every instance; the first constructor call loads it from
     * assets and later calls reuse it.
     */
    public static Typeface titleTypeface = null;
    public JSONArray mData = null;

    private final ImageUpdater imageUpdater;

    public ContextMenuAdapter(AppActivity activity, WebViewFragment fragment){
        mActivity = activity;
        if(titleTypeface == null){
            titleTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/arial.ttf");
        }
        mFragment = fragment;
        imageUpdater = new ImageUpdater();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View mainView = view;

        // A new row is built when there is nothing to reuse or the reused view lacks a ViewHolder
        // tag, because the cast below depends on that tag.
        if(mainView == null || mainView.getTag() == null){
            mainView = getItemRow();
        }

        ViewHolder viewHolder = (ViewHolder) mainView.getTag();

        try {
            final JSONObject json = mData.getJSONObject(i);
            // Recycled rows may carry another background, so it is reset on every bind.
            mainView.setBackgroundColor(Color.TRANSPARENT);
            // Entries without "name" get no text, icon, arrow or click update, so a reused row
            // keeps whatever it showed before.
            if(json.has("name")){
                viewHolder.title.setText(json.getString("name"));

                if(json.has("icon")){
                    viewHolder.thumbImage.setImageResource(Utils.getIconResource(json.getString("icon")));
                } else {
                    // Resource id 0 clears the icon left over from a reused row.
                    viewHolder.thumbImage.setImageResource(0);
                }

                // The image URL goes to the ImageUpdater after the icon has been set, together
                // with the thumb view and progress bar, and the URL is also recorded on the
                // holder.
                if (json.has("image")) {
                    String imageUrl = json.optString("image");
                    imageUpdater.update(imageUrl, viewHolder.thumbImage, viewHolder.progressBar, null);
                    viewHolder.imageUrl = imageUrl;
                }

                // The arrow is shown only when the key exists and Utils.jsonYesNoToBoolean turns
                // its value into true; otherwise it is removed from layout.
                if(json.has("arrowFlag") && Utils.jsonYesNoToBoolean(json.optString("arrowFlag"))){
                    viewHolder.arrow.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.arrow.setVisibility(View.GONE);
                }

                mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(json.has("action")){
                                        // The action text is inserted unquoted, so an action of 5
                                        // yields "window.app.CallBackExecute(5,{});". The value
                                        // must therefore already be a valid JavaScript expression.
                                        // "action" wins when both keys are present.
                                        String callJS = String.format("window.app.CallBackExecute(%s,%s);", json.getString("action"), "{}");
                                        mFragment.getWeb().sendJavascript(callJS);
                                    } else if(json.has("url")){
                                        UrlRecognizer recognizedUrl = UrlRecognizer.get(json.getString("url"));
                                        // App-host URLs are pushed onto the activity's navigator
                                        // as a new web page. Any other URL is handed to the system
                                        // through ACTION_VIEW.
                                        if(recognizedUrl.isAppHost()){
                                            mActivity.getNavigator().addPage(new WebViewFragment(recognizedUrl.getFinalUrl(),mActivity));
                                        } else {
                                            Uri uri = Uri.parse(recognizedUrl.getFinalUrl());
                                            Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
                                            AppActivity.instance.startActivity(openlink);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The menu is closed in every case: after an action, after a URL,
                                // when neither key exists, and after a JSONException.
                                mFragment.getContextMenu().getMenuWindow().dismiss();
                            }
                        });
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainView;
    }

    public void setData(JSONArray data) {
        mData = data;
    }

    public JSONArray getData(){
        return mData;
    }

    /**
     * Inflates with no parent and caches the child views in a ViewHolder tag, so getView can skip
     * findViewById on reuse.
     */
    public View getItemRow(){

        ViewHolder viewHolder;
        View itemView = mActivity.getLayoutInflater().inflate(R.layout.context_menu_item, null);

        viewHolder = new ViewHolder();
        viewHolder.title = (TextView) itemView.findViewById(R.id.title);
        viewHolder.arrow = (ImageView) itemView.findViewById(R.id.arrow);
        viewHolder.thumbImage = (ImageView) itemView.findViewById(R.id.icon);
        viewHolder.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        viewHolder.title.setTypeface(titleTypeface);
        itemView.setTag(viewHolder);
        return itemView;
    }

    /**
     * Per-row cache of child views; imageUrl holds the last image URL that getView passed to the
     * ImageUpdater for this row.
     */
    static class ViewHolder {
        public TextView title;
        public ImageView thumbImage;
        public ImageView arrow;
        public ProgressBar progressBar;
        public String imageUrl = null;
    }
}
