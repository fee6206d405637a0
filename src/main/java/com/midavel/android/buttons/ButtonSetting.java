/*
 * Describes one button: the constructors first reset every field to its default (no text,
 * callback, action or icon; SMALL; RIGHT) and then parseJSON fills them from a JSON object, taking
 * the icon from the app config's table of button types and deriving the format from the type.
 */
package com.midavel.android.buttons;

import android.graphics.Bitmap;

import com.midavel.android.AppActivity;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonSetting {

	public static enum Position {
		LEFT,
		RIGHT
	}

	public static enum Format {
		SMALL,
		WIDE
	}

	private static final String[] WIDE_BUTTON_TYPES = {
		"default",
		"back_text",
		"right_text",
		"text"
	};

	public String action;
	public String text;
	public String jsCallback;
	public Format format;
	public Position position;
	public Bitmap icon;

	/**
	 *  Default constructor
	 */
	public ButtonSetting() {
		action = null;
		text = null;
		jsCallback = null;
		format = Format.SMALL;
		position = Position.RIGHT;
		icon = null;
	}

	/**
	 * Constructor creating ButtonSetting from JSONObject with button settings
	 */
	public ButtonSetting(JSONObject obj) {
		this();
		if (obj != null) {
			parseJSON(obj);
		}
	}
	
	public ButtonSetting(final String name) {
		this();
		final JSONObject json = generateJSON(name);
		if (json != null) {
			parseJSON(json);
		}
	}

	private void parseJSON(final JSONObject btnJsonObj) {
		// Any position other than exactly "left", including a missing key, gives RIGHT.
		this.position = btnJsonObj.optString("position").equals("left") ? Position.LEFT : Position.RIGHT;
		this.text = btnJsonObj.optString("name", null);
		this.jsCallback = btnJsonObj.optString("callback", null);
		this.action = btnJsonObj.optString("action", null);
		String btnType = btnJsonObj.optString("type", "default");
		// A missing type means "default", and the type's entry becomes the icon only if it is a
		// Bitmap.
		Object drawableObj = AppActivity.instance.getAppConfig().buttons.types
				.get(btnType);
		this.icon = (drawableObj instanceof Bitmap) ? (Bitmap) drawableObj
				: null;
		boolean hasTextInType = ArrayUtils.contains(WIDE_BUTTON_TYPES, btnType);
		// Since this() has just set SMALL, the button becomes WIDE whenever its type is a text
		// type or no Bitmap icon was found.
		if (hasTextInType
				|| (this.format == Format.SMALL && this.icon == null)) {
			this.format = Format.WIDE;
		}
	}
	
	private JSONObject generateJSON(String name) {
		JSONObject res = null;
		// Only the name "menu", in any letter case, yields JSON; any other name keeps the
		// defaults.
		if (name.equalsIgnoreCase("menu")) {
			try {
				res = new JSONObject("{ type : \"menu\"}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
