/*
 * Converts color parameters to ARGB integers and writes them back as hex strings. The alpha byte
 * is written only when the color is not fully opaque.
 */
package com.midavel.android.app_config.parameter_adapters;

import android.graphics.Color;

import com.midavel.android.Utils;
import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class ColorParameterIoAdapter extends ParameterIoAdapter<Integer> {
	private static final int COLOR_CHANNEL_MAX_VALUE = 255;

	@Override
	public Integer read(Parameter parameter, Class<Integer> genericType) {
		// A value that Utils.parseColor cannot turn into a color falls back to defaultValue(), 0,
		// through getOrElse.
		return Utils.parseColor(parameter.value).getOrElse(defaultValue());
	}

	private String convertRGBtoRRGGBB(String color){
		String result = color;
		switch (result.length()) {
			case 4:
				result = result.substring(0, 1);
				for (int i = 1; i < color.length(); i++) {
					result += color.charAt(i) + "" + color.charAt(i);
				}
				break;
			case 6:
				result = result.substring(0, 3);
				for (int i = 3; i < color.length(); i++) {
					result += color.charAt(i) + "" + color.charAt(i);
				}
				break;
		}
		return result;
	}

	@Override
	public Integer defaultValue() {
		return 0;
	}

	@Override
	public void generate(Binding binding, Document document) {
		XmlConfig.createElement(document, binding, colorToString(((Integer) binding.reference.read()).intValue()));
	}

	@Override
	public String defaultParameterValue() {
		// The default 0 has alpha 0, so it is written as "#00000000".
		return colorToString(defaultValue());
	}

	private String colorToString(int color){
		int alpha = Color.alpha(color);
		// Opaque colors drop the alpha byte: 0xFF336699 becomes "#336699", while 0x80336699 keeps
		// all eight digits as "#80336699".
		return String.format(alpha == COLOR_CHANNEL_MAX_VALUE ? "#%06X" : "#%08X", alpha == COLOR_CHANNEL_MAX_VALUE ? color & 0xFFFFFF : color);
	}
}
