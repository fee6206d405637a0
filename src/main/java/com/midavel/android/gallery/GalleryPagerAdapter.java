/*
 * Each page is a new ImageView, made when the pager asks for a position and removed when the pager
 * lets it go. The view itself serves as the page's key. The container's context must be a
 * SliderContext, whose Picasso fetches the photo after its URL is resolved against the server.
 */
package com.midavel.android.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;

/**
 * Pages of the photo viewer: one full-size image per photo, loaded through the activity's Picasso.
 */
public class GalleryPagerAdapter extends PagerAdapter {

	/**
	 * One photo of the openPhotos arguments; filled by the JSON deserializer.
	 */
	public static class Photo {
		/**
		 * This may be relative, and it is resolved against the current server only when the page
		 * loads.
		 */
		public String url;

		public Photo() {
		}
	}

	private final Photo[] photos;

	public GalleryPagerAdapter(Photo[] photos) {
		this.photos = photos;
	}

	@Override
	public int getCount() {
		return photos.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(container.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		((SliderContext) container.getContext()).getPicasso().load(UrlRecognizer.getFinalURL(photos[position].url)).into(imageView);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This test works because instantiateItem returns the view itself as the key.
		return view == object;
	}
}
