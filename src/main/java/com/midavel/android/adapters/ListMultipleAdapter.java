/*
 * List adapter for picking items grouped by category, in either single or multiple selection mode
 * depending on the inherited settings. The selection lives in listData's selected map, which holds
 * one ItemList per category. Row taps go through onItemSelected. Items with a TABLE_URL open a
 * nested table through the BitrixMobile plugin. Otherwise, multiple mode toggles the row's
 * checkbox and its category list, and single mode reports the item to the OnItemClickListener.
 * getJSONSelectedItems turns the selection into JSON keyed by category.
 */
package com.midavel.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.plugin.BitrixMobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListMultipleAdapter extends ListAdapter{

    /******************************************
     ****************Constructors**********************
     ******************************************/

    public ListMultipleAdapter(AppActivity a){
        mActivity = a;
        mInflater = mActivity.getLayoutInflater();
    }

    /*********************************
     ********Click event handlers*****
     *********************************/

    private OnItemClickListener onItemClickListener = null;

    /**
     * The listener is used directly in single mode and is also handed to the plugin when a nested
     * table is opened.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void onItemSelected(View view, Item item){
        if(item.data.has("TABLE_URL")){
            try {

                BitrixMobile bitrixMobile = AppActivity.instance.mCordovaPlugins.getBitrixMobile();
                JSONArray jsonArray = new JSONArray();
                // The item's data becomes the only element of a one-element array, which is the
                // argument the plugin call takes.
                jsonArray.put(0,item.data);
                bitrixMobile.openBXTableHackedForFileSelection(jsonArray,mActivity,onItemClickListener);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            if(mSettings.isMultiple()){
                final ViewHolder holder = (ViewHolder) view.getTag();
                final CheckBox box = holder.checkBox;
                // Rows without a checkbox are left unchanged.
                if(box != null){
                    ItemList categoryData = listData.getCategorySelectedData(item.category);
                    if(!box.isChecked()){
                        box.setChecked(true);
                        // The first selection in a category creates its list, and putting that
                        // list back into the map lets later lookups for the category find it.
                        categoryData = categoryData == null ? new ItemList() : categoryData;
                        categoryData.add(item);
                        listData.getSelectedData().put(item.category, categoryData);
                    } else {
                        box.setChecked(false);
                        // Deselecting removes the item from the existing list; the list stays in
                        // the map even when it becomes empty.
                        if(categoryData != null){
                            categoryData.remove(item);
                        }
                    }
                }
            } else {
                if(onItemClickListener != null){
                    onItemClickListener.onItemClick(item);
                }
            }
        }
    }

    /**
     * Callback that receives the chosen item in single-selection mode, and from the plugin's table
     * selection.
     */
    public interface OnItemClickListener{
        public void onItemClick(Item item);
    }

    /*
    * Collects the selected items' data, keyed by category.
    * */
    public JSONObject getJSONSelectedItems(){
        JSONObject jsonObject = new JSONObject();
        // A null category list yields an empty object. Every known category gets a key, with an
        // empty array when nothing is selected, so categories "a" and "b" with one pick in "a"
        // give {"a":[data],"b":[]}.
        for(int i = 0; mCategories != null && i < mCategories.size(); i++){
            String key = mCategories.get(i);
            ItemList itemList = listData.getCategorySelectedData(key);
            JSONArray jsonArray = new JSONArray();
            if(itemList != null){
                for(Item item:itemList){
                    jsonArray.put(item.data);
                }
            }
            try {
                jsonObject.put(key, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /******************************************************************
     ************ Overrides of ListAdapter ****************
     ******************************************************************/



    @Override
    public View getRowView() {
        View vi = mInflater.inflate(R.layout.list_row_checkbox, null);

        ViewHolder holder = new ViewHolder();
        holder.detail = (TextView) vi.findViewById(R.id.detail);
        holder.title = (TextView) vi.findViewById(R.id.title);
        holder.imageView = (ImageView) vi.findViewById(R.id.list_image);
        holder.progress = (ProgressBar) vi.findViewById(R.id.progressBar);
        holder.section = (LinearLayout) vi.findViewById(R.id.section);
        holder.checkBox = (CheckBox) vi.findViewById(R.id.isSelected);
        // Checkbox visibility is fixed when the row is inflated, from the selection mode in effect
        // at that moment.
        holder.checkBox.setVisibility(getSettings().isMultiple() ? View.VISIBLE : View.GONE);
        holder.row = (ViewGroup) vi.findViewById(R.id.row);
        holder.type = ViewHolder.Type.ITEM;
        vi.setTag(holder);

        return vi;
    }

    @Override
    public void itemPostInit(View vi, int i, ItemList workData) {

        final CheckBox check = ((ViewHolder)vi.getTag()).checkBox;

        final Item item = workData.get(i);

        /*checkbox mark*/

        ItemList selectedCategoryItems = listData.getCategorySelectedData(item.category);

        // Rows are reused, so the checked state is recomputed on every bind from the category's
        // selection list.
        if(selectedCategoryItems.size() > 0 && selectedCategoryItems.contains(item)){
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }

        /*onclick event*/

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemSelected(view, item);
            }
        });

        // Tapping the checkbox itself toggles the item in its category list directly. In single
        // mode it then also runs onItemSelected, so tapping the box of an unselected item both
        // adds it and notifies the listener.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemList items = listData.getCategorySelectedData(item.category);
                if(items.contains(item)){
                    items.remove(item);
                } else {
                    items.add(item);
                    listData.getSelectedData().put(item.category, items);
                }
                if(!mSettings.isMultiple()){
                    onItemSelected(view,item);
                }
            }
        });
    }



}
