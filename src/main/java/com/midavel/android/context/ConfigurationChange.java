/*
 * Holds the Configuration given at construction, and its package-private constructor limits
 * creation to this package.
 */
package com.midavel.android.context;

import android.content.res.Configuration;

/**
 * изменения в конфигурации приложения
 */
public class ConfigurationChange {
	@SuppressWarnings("unused")
	private final Configuration newConfiguration;

	ConfigurationChange(final Configuration newConfiguration) {
		this.newConfiguration = newConfiguration;
	}

}
