/*
 * Abstract ContentProvider base that keeps one Boolean flag per calling thread in a ThreadLocal.
 */
package com.mivorio.dev270583.app691654;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();


}
