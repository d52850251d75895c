/*
 * Callback contract reporting loaded RSS entries, and separately the onConnectionInternet event.
 */
package com.elrenor.backpackmodforminecraftpe.interfaces;

import com.elrenor.backpackmodforminecraftpe.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> entries);
    void onConnectionInternet();
}
