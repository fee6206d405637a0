/*
 * Builds BBCode strings: `pair("B","x")` gives "[B]x[/B]", the three-argument form adds "=value",
 * and `mention` makes a USER tag with the id as value.
 */
package com.midavel.android.posting_form;

public class BBCode {
    public String pair(String tag, String content) {
        return String.format("[%1$s]%2$s[/%1$s]", tag, content);
    }

    public String pair(String tag, String tagValue, String content) {
        return String.format("[%1$s=%2$s]%3$s[/%1$s]", tag, tagValue, content);
    }

    public String mention(String id, String name) {
        return pair("USER", id, name);
    }
}
