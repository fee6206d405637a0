/*
 * Keeps an ordered list of post attachments and a matching row of preview views in a horizontal
 * panel that slides in and out. `add` drops duplicates, then appends an entry and its preview,
 * resets the margins, scrolls to the end and notifies the data listener. `remove` drops the list
 * entry and the view at the same index. The panel is shown after each add and hidden when the last
 * attachment goes. `createView` must run before `add`, `remove` or `togglePanelVisibility`,
 * because they use the panel and container views it sets.
 */
package com.midavel.android.posting_form;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.net.HttpUrlPicassoDownloader;
import com.midavel.android.widgets.DownloadFileDialog;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

class Attachments {
	public interface OnDataChangeListener {
		void onDataChanged();
	}

	public interface OnPanelVisibilityListener {
		void onPanelVisibilityChanged(boolean isVisible);
	}

	/**
	 * Shared by every instance and built once, by the first constructor, from the context passed
	 * to it then.
	 */
	private static Picasso picasso;

	private final Context context;
	private final LayoutInflater layoutInflater;

	private HorizontalScrollView previewPanel = null;
	private ViewGroup previewContainer = null;

	/**
	 * Entry i belongs to child view i of `previewContainer`. Both `remove` and
	 * `updatePreviewMargins` rely on that pairing.
	 */
	private final ArrayList<Attachment> attachmentList = new ArrayList<>();

	private OnDataChangeListener onDataChangeListener = null;
	private OnPanelVisibilityListener onPanelVisibilityListener = null;

	public Attachments(Context context) {
		this.context = context;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (picasso == null) {
			picasso = new Picasso.Builder(context)
					.downloader(new HttpUrlPicassoDownloader())
					.build();
		}
	}

	public View createView(ViewGroup container) {
		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		previewPanel = (HorizontalScrollView)layoutInflater.inflate(
				R.layout.post_attachment_panel, container, false
		);
		previewContainer = (LinearLayout)previewPanel.findViewById(
				R.id.postAttachmentPreviewContainer
		);

		return previewPanel;
	}

	public Collection<Attachment> getAttachmentList() {
		return Collections.unmodifiableCollection(attachmentList);
	}

	public void add(Attachment newAttachment) {
		// Two attachments match only if both are local or both remote. Local ones are compared by
		// `dataUri` and remote ones by `id`, and each `get()` needs that value to be defined.
		final Predicate<Attachment> sameAsNewAttachment = a ->
			a.isLocalFile == newAttachment.isLocalFile &&
			(a.isLocalFile
					? a.dataUri.get().equals(newAttachment.dataUri.get())
					: a.id.get().equals(newAttachment.id.get()));

		// `find` yields an option, so a non-empty result means a matching entry already exists.
		final boolean alreadyAdded = !Sequences.sequence(attachmentList).find(sameAsNewAttachment).isEmpty();

		if (!alreadyAdded) {
			attachmentList.add(newAttachment);
			addPreview(newAttachment);

			// Margins are recomputed after every insert because only the first preview has no left
			// gap.
			updatePreviewMargins();

			// Posted with a 200 ms delay so the panel scrolls to its right end, where the new
			// preview sits.
			previewPanel.postDelayed(() -> previewPanel.fullScroll(View.FOCUS_RIGHT), 200);

			if (onDataChangeListener != null) {
				onDataChangeListener.onDataChanged();
			}
		}
	}

	public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}

	/**
	 * Appends the view last in the container, so its index matches the attachment's place in the
	 * list.
	 */
	private void addPreview(final Attachment attachment) {
		final Resources resources = context.getResources();

		final AttachmentView view = (AttachmentView)layoutInflater.inflate(
				R.layout.post_attachment_view, previewContainer, false
		);
		previewContainer.addView(view);

		// ICON attachments show an icon with the filename, and other types show a picture. The
		// unused part is INVISIBLE, so it still takes its space.
		final boolean thumbnailTypeIsIcon = attachment.thumbnailType == Attachment.ThumbnailType.ICON;

		view.iconContainer.setVisibility(thumbnailTypeIsIcon ? View.VISIBLE : View.INVISIBLE);
		view.preview.setVisibility(thumbnailTypeIsIcon ? View.INVISIBLE : View.VISIBLE);

		final ImageView imageView;

		if (thumbnailTypeIsIcon) {
			imageView = view.iconView;
			view.iconTextView.setText(attachment.filename);
		} else {
			imageView = view.preview;
		}

		// The thumbnail is cropped to a square whose side is the panel height dimension. A
		// non-zero `thumbnailResourceId` is used in place of `thumbnailUri`.
		final int previewSize = (int)resources.getDimension(R.dimen.postAttachmentViewHeight);

		(attachment.thumbnailResourceId != 0 ? picasso.load(attachment.thumbnailResourceId) : picasso.load(attachment.thumbnailUri))
				.resize(previewSize, previewSize)
				.centerCrop()
				.noFade()
				.into(imageView);

		// Holds the attachment object, not an index, so `remove` finds its current position at
		// click time.
		view.removeButton.setOnClickListener(v -> remove(attachment));

		// Without a `dataUri`, a tap does nothing. Local files open in an outside viewer, and
		// remote ones go to `DownloadFileDialog`. If the URI cannot be parsed, the error is
		// printed and the tap is ignored.
		view.setOnClickListener(v -> {
			if (!attachment.dataUri.isDefined()) {
				return;
			}

			if (attachment.isLocalFile) {
				startActivityForViewing(attachment);
			} else {
				try {
					new DownloadFileDialog(
							AppActivity.instance, new URI(attachment.dataUri.get().toString()), attachment.filename
					);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});

		// Runs only after `add` has put the attachment in the list, so the show animation plays on
		// every add, even when the panel is already visible.
		if (!attachmentList.isEmpty()) {
			setPanelVisibility(true);
		}
	}

	/**
	 * Guesses the MIME type from the filename extension, which can give null for an unknown
	 * extension. If no app can view the file, the exception is printed and nothing else happens.
	 */
	private void startActivityForViewing(final Attachment attachment) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			final MimeTypeMap mimeTypeMap =	MimeTypeMap.getSingleton();
			final String filenameExtension = FilenameUtils.getExtension(attachment.filename);
			final String mimeType = mimeTypeMap.getMimeTypeFromExtension(filenameExtension);

			intent.setDataAndType(attachment.dataUri.get(), mimeType);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the attachment up with `indexOf` and removes the view at that same index. The data
	 * listener is told even when the attachment was not in the list.
	 */
	private void remove(Attachment attachment) {
		final int attachmentIndex = attachmentList.indexOf(attachment);

		if (attachmentIndex >= 0) {
			attachmentList.remove(attachmentIndex);
			previewContainer.removeViewAt(attachmentIndex);
		}

		updatePreviewMargins();

		if (attachmentList.isEmpty()) {
			setPanelVisibility(false);
		}

		if (onDataChangeListener != null) {
			onDataChangeListener.onDataChanged();
		}
	}

	/**
	 * Shows the panel only when it is GONE and holds attachments. Otherwise it hides it, so an
	 * empty list never opens the panel.
	 */
	public void togglePanelVisibility() {
		final boolean visible = previewPanel.getVisibility() == View.GONE &&
				!attachmentList.isEmpty();

		setPanelVisibility(visible);
	}

	public void setOnPanelVisibilityListener(OnPanelVisibilityListener onPanelVisibilityListener) {
		this.onPanelVisibilityListener = onPanelVisibilityListener;
	}

	/**
	 * Slides the panel along `translationY` for 300 ms with ExpoEaseOut, from its height to 0 when
	 * showing and from 0 to its height when hiding. Showing makes it VISIBLE first, while hiding
	 * sets GONE only when the animation ends. The listener is told right away, not when the
	 * animation finishes.
	 */
	private void setPanelVisibility(boolean isVisible) {
		final AnimatorSet animation = new AnimatorSet();

		animation.setDuration(300);

		final ObjectAnimator bottomToTopAnimation = ObjectAnimator.ofFloat(
				previewPanel,
				"translationY",
				isVisible ? previewPanel.getHeight() : 0f,
				isVisible ? 0f : previewPanel.getHeight()
		);

		if (isVisible) {
			previewPanel.setVisibility(View.VISIBLE);

			animation.playTogether(
					Glider.glide(Skill.ExpoEaseOut, 100f, bottomToTopAnimation)
			);
		} else {
			animation.playTogether(
					Glider.glide(Skill.ExpoEaseOut, 100f, bottomToTopAnimation)
			);

			animation.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					previewPanel.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
		}

		animation.start();

		if (onPanelVisibilityListener != null) {
			onPanelVisibilityListener.onPanelVisibilityChanged(isVisible);
		}
	}

	/**
	 * Walks the list size and expects as many children in the container. The first child gets no
	 * left margin, and each later one gets 20 dp in pixels; for example, density 2 gives 40 px.
	 */
	private void updatePreviewMargins() {
		for (int i = 0; i < attachmentList.size(); ++i) {
			final View view = previewContainer.getChildAt(i);
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

			final int leftMargin = i == 0
					? 0
					: (int)(20 * context.getResources().getDisplayMetrics().density);

			layoutParams.setMargins(leftMargin, 0, 0, 0);
		}
	}
}
