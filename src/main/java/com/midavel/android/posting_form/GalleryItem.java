/*
 * Holds one image file and whether the user has checked it.
 */
package com.midavel.android.posting_form;

import java.io.File;

class GalleryItem {
    public final File path;
    public boolean isChecked = false;

    public GalleryItem(File path) {
        this.path = path;
    }
}
