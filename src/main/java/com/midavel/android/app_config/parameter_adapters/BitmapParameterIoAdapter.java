/*
 * Turns bitmap parameters into Bitmap objects and records a name the config can resolve later.
 * Remote values are URLs fetched through CacheManager's HTTP disk storage and copied into the
 * generated drawable directory; local values name packaged drawables. Each result is remembered in
 * bitmapCache together with the name to write. generate reads that name, so a parameter not read
 * first is written under the default name.
 */
package com.midavel.android.app_config.parameter_adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfigIo;
import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;
import com.midavel.android.cache.CacheManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class BitmapParameterIoAdapter extends ParameterIoAdapter<Bitmap> {
	protected static final String BITMAP_DEFAULT_VALUE_RESOURCE_NAME = "appConfigDefaultDrawable";
	/**
	 * Marks a value naming a file in generatedDrawableDirectory rather than a packaged drawable.
	 */
	protected static final String BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX = "@";

	/**
	 * Keyed by Parameter, whose equality covers only value and isRemote, so bindings with the same
	 * value share one entry.
	 */
	protected final BitmapCache bitmapCache;
	protected final File generatedDrawableDirectory;

	private final Context context;

	public BitmapParameterIoAdapter(Context context) {
		this.context = context;
		bitmapCache = new BitmapCache();
		generatedDrawableDirectory = new File(AppConfigIo.GENERATED_RESOURCE_DIRECTORY, "drawable/");
	}

	@Override
	public Bitmap read(Parameter parameter, Class<Bitmap> genericType) {
		Bitmap bitmap;
		if (parameter.isRemote) {
			bitmap = readRemote(parameter);
		} else {
			bitmap = readFromResource(parameter);
		}
		return bitmap;
	}

	protected Bitmap readFromResource(Parameter parameter) {
		String resourceName = parameter.value;
		// The prefix is stripped, so "@logo" looks up the packaged drawable "logo"; this base
		// version never reads the generated directory.
		if (resourceName.startsWith(BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX)) {
			resourceName = resourceName.substring(BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX.length());
		}
		Bitmap bitmap = null;
		if (bitmapCache.keySet().contains(parameter)) {
			bitmap = bitmapCache.get(parameter).bitmap;
		} else {
			int drawableId = getDrawableResourceId(resourceName);
			// getIdentifier returns 0 for an unknown name; then nothing is cached and null is
			// returned.
			if (drawableId != 0) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
				if (bitmap == null) {
					resourceName = BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
				}
				bitmapCache.put(parameter, new BitmapCache.Entry(resourceName, bitmap));
			}
		}
		return bitmap;
	}

	protected int getDrawableResourceId(String resourceName) {
		return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
	}

	private Bitmap readRemote(Parameter parameter) {
		Bitmap bitmap = null;
		if (bitmapCache.keySet().contains(parameter)) {
			bitmap = Bitmap.createBitmap(bitmapCache.get(parameter).bitmap);
		} else {
			String bitmapUrl = parameter.value;
			String bitmapReference;
			// When the appConfigCacheDownloadedDrawables flag is false, the URL's entry is removed
			// from disk storage before the fetch.
			if (!context.getResources().getBoolean(R.bool.appConfigCacheDownloadedDrawables)) {
				CacheManager.getDiskStorage().remove(bitmapUrl);
			}
			bitmap = CacheManager.getDiskHttpStorage().get(bitmapUrl, Bitmap.class);
			bitmapReference = createDrawableResourceName(parameter.id);
			if (bitmap != null) {
				bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
				try {
					File drawableFile = new File(generatedDrawableDirectory, String.format("%s", bitmapReference));
					// The stored download is copied into the generated directory under a name
					// derived from the parameter id. A failed copy only prints a trace, and the
					// bitmap is still returned.
					FileUtils.copyFile(CacheManager.getDiskStorage().getCacheFile(bitmapUrl), drawableFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap == null) {
				bitmapReference = BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
			} else {
				// The "@" prefix lets BootstrapAppConfigIo's adapter find the copied file in
				// generatedDrawableDirectory.
				bitmapReference = BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX + bitmapReference;
			}
			bitmapCache.put(parameter, new BitmapCache.Entry(bitmapReference, bitmap));
		}
		return bitmap;
	}

	/**
	 * Example: "root.header.Logo-1" becomes "root_header_logo_1". Any character other than a
	 * letter, digit or underscore becomes "_", and letters are lower-cased.
	 */
	private String createDrawableResourceName(String bindingId) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bindingId.length(); ++i) {
			char letter = bindingId.charAt(i);
			if (!Character.isLetter(letter) && !Character.isDigit(letter) && letter != '_') {
				letter = '_';
			}
			builder.append(Character.toLowerCase(letter));
		}
		return builder.toString();
	}

	@Override
	public void generate(Binding binding, Document document) {
		if (binding.getParameter() != null) {
			BitmapCache.Entry entry = bitmapCache.get(binding.getParameter());
			// Without a cache entry for the parameter, the default drawable name is written.
			XmlConfig.createElement(document, binding, entry != null ? entry.name : BITMAP_DEFAULT_VALUE_RESOURCE_NAME);
		}
	}

	@Override
	public Bitmap defaultValue() {
		return BitmapFactory.decodeResource(context.getResources(), getDrawableResourceId(BITMAP_DEFAULT_VALUE_RESOURCE_NAME));
	}

	@Override
	public String defaultParameterValue() {
		return BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
	}

	public static class BitmapCache extends HashMap<Parameter, BitmapCache.Entry> {
		protected BitmapCache() {
		}

		public static class Entry {
			public final String name;
			public final Bitmap bitmap;

			public Entry(String name, Bitmap bitmap) {
				this.name = name;
				this.bitmap = bitmap;
			}
		}
	}
}
