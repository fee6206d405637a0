/*
 * Variant of ListAdapter that turns each row's arrow into a link to a detail page. Rows whose data
 * has an ACCESSORY_URL object get a "next" icon, and tapping it pushes a WebViewFragment for that
 * object's URL onto the activity's navigator. The constructor fills the inherited activity and
 * inflater fields, and itemPostInit adjusts the arrow each time a row is bound.
 */
package com.midavel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ListExtendAdapter extends ListAdapter {

    public ListExtendAdapter(AppActivity a){
        mActivity = a;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void onItemSelectedDetail(final Item item){
        try {
            // Expects ACCESSORY_URL to be an object holding a "URL" string. If it is anything
            // else, the JSONException is printed and no page opens.
            JSONObject urlData = item.data.getJSONObject("ACCESSORY_URL");
            mActivity.getNavigator().addPage(new WebViewFragment(urlData.getString("URL"),mActivity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void itemPostInit(View vi, int i, ItemList workData) {
        final Item item = workData.get(i);
        ViewHolder holder = (ViewHolder) vi.getTag();

        final ImageView nextDetail = holder.angle;
        // Only rows with an accessory URL get a click listener on the arrow; other rows show the
        // plain arrow image, and a recycled arrow loses the listener it had.
        if(item.data.has("ACCESSORY_URL")){
            nextDetail.setImageResource(R.drawable.andr_next);
            nextDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemSelectedDetail(item);
                }
            });
        } else {
            nextDetail.setImageResource(R.drawable.arrow);
            nextDetail.setOnClickListener(null);
            nextDetail.setClickable(false);
        }

        // On large displays the arrow gets a right margin of 15. setMargins takes raw pixels, so
        // this is not scaled by density.
        if(mActivity.displayInfo.isLarge()){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)nextDetail.getLayoutParams();
            layoutParams.setMargins(0,0,15,0);
            nextDetail.setLayoutParams(layoutParams);
        }
    }
}
