/*
 * Builds a recipient from a JSON object and the category it was listed under. id and name are
 * required, and for each the lowercase key is tried before the uppercase one. The four bubble
 * colors are optional. Each one stays empty unless its key yields a string that Utils.parseColor
 * accepts.
 */
package com.midavel.android.posting_form;

import com.midavel.android.JsonUtils;
import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

import org.json.JSONException;
import org.json.JSONObject;

class Recipient {
    public final String category;
    public final String id;
    public final String name;

    public final Option<Integer> bubbleTextColor;
    public final Option<Integer> bubbleBackgroundColor;
    public final Option<Integer> bubbleSelectedTextColor;
    public final Option<Integer> bubbleSelectedBackgroundColor;

    public Recipient(String category, JSONObject json) throws JSONException {
        this.category = category;

        // Keys may come in lower or upper case
        String id;
        // If both spellings are absent, the second getString throws and the constructor fails.
        // Example: {"ID":"7","NAME":"Sales"} falls through to the uppercase keys. When both
        // spellings exist, the lowercase value wins.
        try {
            id = json.getString("id");
        } catch (JSONException ex) {
            id = json.getString("ID");
        }

        String name;
        try {
            name = json.getString("name");
        } catch (JSONException ex) {
            name = json.getString("NAME");
        }

        this.id = id;
        this.name = name;

        // flatMap keeps an empty Option empty, and a parse that yields nothing also leaves the
        // color empty. The same holds for the three colors below.
        bubbleTextColor = JsonUtils.optString(json, "bubble_text_color").flatMap(new Callable1<String, Option<Integer>>() {
            @Override public Option<Integer> call(String s) {
                return Utils.parseColor(s);
            }
        });

        bubbleBackgroundColor = JsonUtils.optString(json, "bubble_background_color").flatMap(new Callable1<String, Option<Integer>>() {
            @Override public Option<Integer> call(String s) {
                return Utils.parseColor(s);
            }
        });

        bubbleSelectedTextColor = JsonUtils.optString(json, "bubble_selected_text_color").flatMap(new Callable1<String, Option<Integer>>() {
            @Override public Option<Integer> call(String s) {
                return Utils.parseColor(s);
            }
        });

        bubbleSelectedBackgroundColor = JsonUtils.optString(json, "bubble_selected_background_color").flatMap(new Callable1<String, Option<Integer>>() {
            @Override public Option<Integer> call(String s) {
                return Utils.parseColor(s);
            }
        });
    }
}
