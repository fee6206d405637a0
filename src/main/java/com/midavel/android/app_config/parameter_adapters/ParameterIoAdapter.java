/*
 * Per-type contract: read turns a Parameter into a T, generate writes a binding into the Document,
 * and defaultParameterValue falls back to defaultValue().toString().
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;

import org.w3c.dom.Document;

public abstract class ParameterIoAdapter<T> {
	public abstract T read(Parameter parameter, Class<T> genericType);

	public abstract T defaultValue();

	public abstract void generate(Binding binding, Document document);

	public String defaultParameterValue() {
		return defaultValue().toString();
	}
}
