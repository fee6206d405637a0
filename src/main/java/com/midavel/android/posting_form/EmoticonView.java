package com.midavel.android.posting_form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * Root of R.layout.post_emoticon: the emoticon's image, with its symbol text shown until the image
 * is there. EmoticonAdapter fills the fields.
 */
public class EmoticonView extends FrameLayout {
	public ImageView imageView;
	public TextView textView;

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A missing id leaves its field null.
		imageView = (ImageView)findViewById(R.id.postEmoticonImage);
		textView = (TextView)findViewById(R.id.postEmoticonText);
	}
}
