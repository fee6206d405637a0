/*
 * Keeps the child views of an attachment item in fields, looked up once after inflation, so the
 * code that fills them needs no lookups of its own.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * Root of R.layout.post_attachment_view: one attachment's thumbnail, or its file icon and name,
 * with a remove button. Attachments fills the fields.
 */
public class AttachmentView extends RelativeLayout {
	public View iconContainer;
	public ImageView preview;
	public ImageView iconView;
	public TextView iconTextView;
	public View removeButton;

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Until this runs the fields are null; findViewById gives null for an id the layout lacks,
		// and a cast throws if a view's type changes.
		super.onFinishInflate();
		iconContainer = findViewById(R.id.postAttachmentIconContainer);
		preview = (ImageView)findViewById(R.id.postAttachmentPreview);
		iconView = (ImageView)findViewById(R.id.postAttachmentIcon);
		iconTextView = (TextView)findViewById(R.id.postAttachmentIconText);
		removeButton = findViewById(R.id.postAttachmentRemoveButton);
	}
}
