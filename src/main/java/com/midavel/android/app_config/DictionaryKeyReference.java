/*
 * Binding reference backed by one dictionary entry: reading gets the value stored under key, and
 * writing puts a value there.
 */
package com.midavel.android.app_config;

public class DictionaryKeyReference implements Binding.Reference {
	public final AppConfig.Dictionary dictionary;
	public final String key;

	public DictionaryKeyReference(AppConfig.Dictionary dictionary, String key) {
		this.dictionary = dictionary;
		this.key = key;
	}

	@Override
	public Object read() {
		return dictionary.get(key);
	}

	@Override
	public void write(Object object) {
		dictionary.put(key, object);
	}
}
