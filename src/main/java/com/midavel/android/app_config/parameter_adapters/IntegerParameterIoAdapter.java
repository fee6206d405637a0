/*
 * Parses integer parameters with Integer.parseInt, so a value such as "1.5" or "" throws
 * NumberFormatException. generate writes the bound value's toString; the default is 0.
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class IntegerParameterIoAdapter extends ParameterIoAdapter<Integer> {
	@Override
	public Integer read(Parameter parameter, Class<Integer> genericType) {
		return Integer.parseInt(parameter.value);
	}

	@Override
	public Integer defaultValue() {
		return 0;
	}

	@Override
	public void generate(Binding binding, Document document) {
		XmlConfig.createElement(document, binding);
	}
}
