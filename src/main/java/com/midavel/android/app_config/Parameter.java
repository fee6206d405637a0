/*
 * Holds one config parameter: id, raw string value, priority and remote flag. Equality and hash
 * use only value and isRemote, so parameters that differ only in id or priority match, for example
 * as BitmapCache keys.
 */
package com.midavel.android.app_config;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Parameter {
	public final String id;
	public final String value;
	public final int priority;
	public final boolean isRemote;

	public Parameter(String id, String value, int priority, boolean isRemote) {
		this.id = id;
		this.value = value;
		this.priority = priority;
		this.isRemote = isRemote;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(value).append(isRemote).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Parameter
			&& ((Parameter) o).value.equals(value)
			&& ((Parameter) o).isRemote == isRemote;
	}
}
