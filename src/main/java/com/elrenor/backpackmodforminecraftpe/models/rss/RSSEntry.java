package com.elrenor.backpackmodforminecraftpe.models.rss;

/**
 * One loaded RSS entry, handed to IAsyncTask.onLoadFinished.
 */
public class RSSEntry {
}
