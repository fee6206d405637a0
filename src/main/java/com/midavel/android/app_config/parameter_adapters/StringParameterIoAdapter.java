/*
 * Passes string parameters through unchanged and writes the bound value's toString into the XML.
 * The default is the empty string, which defaultParameterValue also returns.
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class StringParameterIoAdapter extends ParameterIoAdapter<String> {
	@Override
	public String read(Parameter parameter, Class<String> genericType) {
		return parameter.value;
	}

	@Override
	public String defaultValue() {
		return "";
	}

	@Override
	public void generate(Binding binding, Document document) {
		XmlConfig.createElement(document, binding);
	}
}
