package com.midavel.android.navigation;

import com.midavel.android.fragments.IFragment;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;

/**
 * A navigator page that shows a web page. A unique page is not pushed twice: opening its URL again
 * returns to the page already in the stack.
 */
public interface WebViewPage extends IFragment {
    /**
     * The same page as a WebViewFragment, for callers that need the fragment itself.
     */
    WebViewFragment asWebViewFragment();

    /**
     * True keeps a second open of the same URL from pushing another page.
     */
    boolean isUnique();

    void setUniqueness(boolean value);

    boolean isClosableOnNewPage();

    void setClosableOnNewPage(boolean value);

    void executeJsEventHandler(BitrixMobile.JsCustomEvent event);
}
