// Stands in for com.commonsware.cwac.adapter.EndlessAdapter, the paged-list contract of the endless
// adapter library the app was built with, which no registry here serves. Only the two members the
// app's adapters implement: the wrapper com.commonsware.cwac.adapter.BaseEndlessAdapter shows the
// pending row and, once a page has arrived, has the wrapped adapter append it.
package com.commonsware.cwac.adapter;

/**
 * A list adapter that is filled page by page by a {@link BaseEndlessAdapter} wrapped around it.
 */
public interface EndlessAdapter {

    /**
     * Loads the next page in the background, where the adapter can do so itself.
     *
     * @return true if more data may follow
     */
    boolean cacheInBackground();

    /**
     * Adds the page received last to the adapter's items. Runs on the UI thread.
     */
    void appendCachedData();
}
