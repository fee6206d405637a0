/*
 * Sets up config IO for the bootstrap run. The custom XML config comes from the file at
 * GENERATED_XML_PATH. Bitmap parameters go through an inner adapter that can load "@"-prefixed
 * values from the generated drawable directory. BitmapParameterIoAdapter.readRemote writes those
 * "@" names after it copies downloaded images there.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.android.app_config.parameter_adapters.BitmapParameterIoAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BootstrapAppConfigIo extends AppConfigIo {
	public BootstrapAppConfigIo(Context context) {
		super(context);
	}

	@Override
	protected void initParameterAdapters(ParameterIoAdapterMap parameterAdapters) {
		super.initParameterAdapters(parameterAdapters);
		parameterAdapters.put(Bitmap.class, new BootstrapBitmapParameterIoAdapter(context));
	}

	@Override
	protected InputStream openCustomXmlConfig() {
		InputStream config = null;
		try {
			// A missing file is not fatal: the stack trace is printed and null is returned to the
			// caller.
			config = new FileInputStream(GENERATED_XML_PATH);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * This is an inner, non-static class so it can reach the outer context through
	 * BootstrapAppConfigIo.this, because the base adapter's context field is private.
	 */
	private class BootstrapBitmapParameterIoAdapter extends BitmapParameterIoAdapter {
		public BootstrapBitmapParameterIoAdapter(Context context) {
			super(context);
		}

		@Override
		protected Bitmap readFromResource(Parameter parameter) {
			String bitmapReference = parameter.value;
			String resourceName = bitmapReference;
			// The prefix marks a drawable stored in the generated drawable directory
			Boolean isExternal = resourceName.startsWith(BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX);
			Bitmap bitmap = null;
			if (isExternal) {
				resourceName = resourceName.substring(BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX.length());
			}
			if (bitmapCache.keySet().contains(parameter)) {
				bitmap = Bitmap.createBitmap(bitmapCache.get(parameter).bitmap);
			} else {
				if (isExternal) {
					File drawableFile = new File(generatedDrawableDirectory, resourceName);
					bitmap = BitmapFactory.decodeFile(drawableFile.toString());
					if (bitmap != null) {
						// The density is set to the display's densityDpi, as readRemote does for
						// downloaded bitmaps.
						bitmap.setDensity(BootstrapAppConfigIo.this.context.getResources().getDisplayMetrics().densityDpi);
					}
				} else {
					bitmap = BitmapFactory.decodeResource(BootstrapAppConfigIo.this.context.getResources(), getDrawableResourceId(resourceName));
				}
				if (bitmap == null) {
					bitmapReference = BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
				} else {
					// The cached name keeps the "@" prefix for external files, so generate writes
					// the same reference back: "@root_logo" stays "@root_logo" and a packaged
					// "logo" stays "logo". A failed decode caches the default drawable name
					// instead.
					bitmapReference = (isExternal ? BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX : "") + resourceName;
				}
				bitmapCache.put(parameter, new BitmapCache.Entry(bitmapReference, bitmap));
			}
			return bitmap;
		}
	}
}
