/*
 * Parses float parameters with Float.parseFloat, so a malformed value throws
 * NumberFormatException. generate writes the bound value's toString, so 1.5f becomes "1.5"; the
 * default is 0.
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class FloatParameterIoAdapter extends ParameterIoAdapter<Float> {
	@Override
	public Float read(Parameter parameter, Class<Float> genericType) {
		return Float.parseFloat(parameter.value);
	}

	@Override
	public Float defaultValue() {
		return 0f;
	}

	@Override
	public void generate(Binding binding, Document document) {
		XmlConfig.createElement(document, binding);
	}
}
