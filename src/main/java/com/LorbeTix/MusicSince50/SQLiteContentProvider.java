/*
 * Abstract content provider base that keeps a per-thread Boolean transaction flag.
 */
package com.LorbeTix.MusicSince50;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
