/*
 * Reads boolean parameters through Utils.jsonYesNoToBoolean and writes the bound value's toString,
 * such as "true", into the XML; the default is false.
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.Utils;
import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class BooleanParameterIoAdapter extends ParameterIoAdapter<Boolean> {
	@Override
	public Boolean read(Parameter parameter, Class<Boolean> genericType) {
		return Utils.jsonYesNoToBoolean(parameter.value);
	}

	@Override
	public Boolean defaultValue() {
		return false;
	}

	@Override
	public void generate(Binding binding, Document document) {
		XmlConfig.createElement(document, binding);
	}
}
