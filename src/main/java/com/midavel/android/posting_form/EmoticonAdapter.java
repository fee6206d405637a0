/*
 * Feeds emoticon cells to a list-style view. `add` appends and asks the view to redraw, and
 * `getView` reuses or inflates an `EmoticonView` and fills it from the emoticon at that position.
 * Remote images come through this adapter's own Picasso instance, and taps go to the click
 * listener. The item id is simply the position.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.midavel.android.R;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.HttpUrlPicassoDownloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class EmoticonAdapter extends BaseAdapter {
	private final ArrayList<Emoticon> emoticons = new ArrayList<>();
	private Fn.VoidUnary<Emoticon> onEmoticonClickListener = null;
	private final LayoutInflater layoutInflater;
	private final Picasso picasso;

	public EmoticonAdapter(Context context) {
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.picasso = new Picasso.Builder(context).downloader(new HttpUrlPicassoDownloader()).build();
	}

	public void add(Emoticon emoticon) {
		emoticons.add(emoticon);
		notifyDataSetChanged();
	}

	public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> onEmoticonClickListener) {
		this.onEmoticonClickListener = onEmoticonClickListener;
	}

	@Override
	public int getCount() {
		return emoticons.size();
	}

	@Override
	public Emoticon getItem(int i) {
		return emoticons.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View inputView, ViewGroup viewGroup) {
		final EmoticonView view;

		if (inputView == null) {
			view = (EmoticonView)layoutInflater.inflate(
					R.layout.post_emoticon,
					viewGroup,
					false
			);
		} else {
			view = (EmoticonView)inputView;
		}

		final Emoticon emoticon = emoticons.get(i);

		// A bundled bitmap is shown on its own, with the text cleared.
		if (emoticon.image != null) {
			view.imageView.setImageBitmap(emoticon.image);
			view.textView.setText("");
		} else {
			// For a URL, the text stays as a fallback and is cleared only when the image loads, so
			// a failed load leaves the text in place.
			view.textView.setText(emoticon.text);

			picasso.load(emoticon.imageUrl).into(view.imageView, new Callback.EmptyCallback() {
				@Override
				public void onSuccess() {
					view.textView.setText("");
				}
			});
		}

		// The listener is read at tap time, so one set after the views exist still works.
		view.setOnClickListener(v -> {
			if (onEmoticonClickListener != null) {
				onEmoticonClickListener.apply(emoticon);
			}
		});

		return view;
	}
}
