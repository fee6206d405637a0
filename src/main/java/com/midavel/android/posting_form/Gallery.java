/*
 * Shows the device's stored images in a grid and lets the user pick up to the limit given by the
 * "max-selected" argument. onViewCreated scans the media index into a GalleryAdapter, which owns
 * the checked state. The Done button reads that state back and passes the checked files, as file
 * URIs, to the registered listener. Cancel leaves the page through the activity's navigator and
 * reports nothing. Most IFragment members return fixed values or ignore their input.
 */
package com.midavel.android.posting_form;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.fragments.PageAssociatedButtonSet;
import com.midavel.android.widgets.ContextMenu;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public class Gallery extends Fragment implements IFragment {
    /**
     * Required int argument. It must be at least 1, because GalleryAdapter rejects smaller limits.
     */
    public static final String ARGUMENT_MAX_SELECTED = "max-selected";

    private final PageAssociatedButtonSet buttons = new PageAssociatedButtonSet();
    /**
     * Optional. When it is null, Done does nothing. The click reads the field at the moment of the
     * press, so it can be set any time before that.
     */
    private OnResultSelectListener onResultSelectListener = null;
    private String title = "";

    public void setOnResultSelectListener(OnResultSelectListener onResultSelectListener) {
        this.onResultSelectListener = onResultSelectListener;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_gallery, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // This check runs first so that a missing limit fails with the key name as the message.
        // Otherwise getInt would quietly return 0, and GalleryAdapter would then reject it with a
        // less specific message.
        if (!arguments.containsKey(ARGUMENT_MAX_SELECTED)) {
            throw new IllegalArgumentException(ARGUMENT_MAX_SELECTED);
        }

        int maxSelected = arguments.getInt(ARGUMENT_MAX_SELECTED);

        Context context = getActivity();
        // The scan runs synchronously, once for each view creation. Items start unchecked, so the
        // adapter's selected count starts at zero.
        final GalleryAdapter gridAdapter = new GalleryAdapter(context, maxSelected);
        for (GalleryItem item : scanGallery()) {
            gridAdapter.add(item);
        }

        GridView gridView = (GridView) view.findViewById(R.id.galleryGrid);
        gridView.setAdapter(gridAdapter);

        Button cancelButton = (Button) view.findViewById(R.id.galleryCancelButton);
        // Cancel discards any selection without calling the listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((AppActivity)getActivity()).getNavigator().removeCurrentAndSubsequentPages();
            }
        });

        Button doneButton = (Button) view.findViewById(R.id.galleryDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no listener, Done does nothing. With nothing checked, the listener still
                // receives an empty list.
                if (onResultSelectListener != null) {
                    // toList builds the result right away, so later checkbox changes do not alter
                    // what the listener got. Example: for items A, B and C in grid order, with
                    // only B checked, the listener receives just the file URI of B.
                    Iterable<Uri> selectedPaths = Sequences.sequence(gridAdapter.getItems())
                            .filter(new Predicate<GalleryItem>() {
                                @Override public boolean matches(GalleryItem galleryItem) {
                                    return galleryItem.isChecked;
                                }
                            })
                            .map(new Callable1<GalleryItem, Uri>() {
                                @Override public Uri call(GalleryItem galleryItem) {
                                    return Uri.fromFile(galleryItem.path);
                                }
                            })
                            .toList();

                    onResultSelectListener.onResultSelected(selectedPaths);
                }
            }
        });
    }

    /**
     * The adapter is reached through the grid view, so it is fetched before calling super.
     * Shutting it down stops the Picasso loader that belongs to that adapter.
     */
    @Override public void onDestroyView() {
        ((GalleryAdapter) ((GridView) getView().findViewById(R.id.galleryGrid)).getAdapter()).shutdown();
        super.onDestroyView();
    }

    /**
     * No sort order is passed, so items keep whatever order the provider returns.
     */
    private Iterable<GalleryItem> scanGallery() {
        Collection<GalleryItem> items = new LinkedList<GalleryItem>();
        Context context = getActivity();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        int photoPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            // The path comes from the DATA column of the media index; a row without one is skipped.
            if (cursor.isNull(photoPathIndex))
                continue;
            File path = new File(cursor.getString(photoPathIndex));
            // Index rows can outlive their files. Checking existence here keeps missing paths out
            // of the grid.
            if (path.exists()) {
                items.add(new GalleryItem(path));
            }
        }

        cursor.close();

        return items;
    }

    @Override public PageAssociatedButtonSet getButtons() {
        return buttons;
    }

    @Override public boolean getBx24ModernStyleFlag() {
        return false;
    }

    /**
     * This setter and the other empty setters below ignore their values. Their matching getters
     * return constants.
     */
    @Override public void setBx24ModernStyleFlag(boolean value) {

    }

    @Override public Bitmap getTitleIcon() {
        return null;
    }

    @Override public void setTitleIcon(Bitmap value) {

    }

    @Override public String getTitle() {
        return title;
    }

    @Override public void setTitle(String value) {
        title = value;
    }

    @Override public String getTitleBarGravity() {
        return "center";
    }

    @Override public void setTitleBarGravity(String value) {

    }

    @Override public String getDescription() {
        return "";
    }

    @Override public void setDescription(String value) {

    }

    @Override public String getTitleCallback() {
        return "";
    }

    @Override public void setTitleCallback(String value) {

    }

    @Override public ContextMenu getContextMenu() {
        return null;
    }

    @Override public void setIsModal(boolean value) {

    }

    /**
     * Always reports the page as modal, whatever setIsModal receives.
     */
    @Override public boolean isModal() {
        return true;
    }

    @Override public void onRefreshComplete() {

    }

    @Override public Fragment asFragment() {
        return this;
    }

    public interface OnResultSelectListener {
        void onResultSelected(Iterable<Uri> selectedPaths);
    }
}
