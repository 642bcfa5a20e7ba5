/*
 * Cursor produced by DbTable.newCursor that subscribes a self-observer to its table's shared
 * observable, so a notifyChange on the table reaches every open cursor over it. Registration is
 * guarded by a flag so it happens at most once; it is dropped on deactivate, close and finalize
 * and restored after a successful requery. Value getters catch StaleDataException, return an empty
 * or zero default and raise a change instead of throwing, while onChange records a pending change
 * that consumePendingChange reads and clears.
 */
package com.torviren.quavero.database;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ObservingCursor extends SQLiteCursor {
	/**
	 * Weak reference to the last observer registered, used to deliver changes after the cursor is
	 * closed.
	 */
	WeakReference<ContentObserver> observerRef;

	final DbTable table;
	private boolean observerRegistered;
	private boolean pendingChange;
	private final ContentObserver selfObserver;

	public ObservingCursor(DbTable table, SQLiteDatabase db,
			SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
		// Forwards the table's change notifications to this cursor's onChange.
		selfObserver = new AbstractCursor.SelfContentObserver(this);
		this.table = table;
		registerObserver();
	}

	public void deactivate() {
		super.deactivate();
		releaseObserver();
	}

	public void close() {
		super.close();
		releaseObserver();
	}

	/**
	 * Returns the flag and clears it in finally, so a second call returns false until another
	 * change arrives.
	 */
	public boolean consumePendingChange() {
		try {
			return pendingChange;
		} finally {
			pendingChange = false;
		}
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// A failed move is treated as a data change and still reported as successful.
		try {
			return super.onMove(oldPosition, newPosition);
		} catch (IllegalStateException e) {
			onChange(false);
			return true;
		}
	}

	@Override
	public String getString(int columnIdx) {
		// On stale data the caller gets an empty string rather than an exception.
		String retVal = "";
		try {
			retVal = super.getString(columnIdx);
		} catch (StaleDataException e) {
			onChange(false);
		}

		return retVal;
	}

	@Override
	public short getShort(int columnIdx) {
		short retVal = 0;
		try {
			retVal = super.getShort(columnIdx);
		} catch (StaleDataException e) {
			onChange(false);
		}

		return retVal;
	}

	@Override
	public int getInt(int columnIdx) {
		int retVal = 0;
		try {
			retVal = super.getInt(columnIdx);
		} catch (StaleDataException e) {

			Log.e("ObservingCursor", e.getMessage());
			onChange(false);
		}

		return retVal;
	}

	@Override
	public long getLong(int columnIdx) {
		long retVal = 0;
		try {
			retVal = super.getLong(columnIdx);
		} catch (StaleDataException e) {
			onChange(false);
		}

		return retVal;
	}

	@Override
	public float getFloat(int columnIdx) {
		float retVal = 0;
		try {
			retVal = super.getFloat(columnIdx);
		} catch (StaleDataException e) {
			onChange(false);
		}

		return retVal;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		try {
			// Set before the superclass call, so the reference is kept even when registration
			// throws.
			observerRef = new WeakReference<ContentObserver>(observer);
			super.registerContentObserver(observer);
		} catch (IllegalStateException e) {

			Log.e("ObservingCursor", e.getMessage());
		}
	}

	@Override
	public double getDouble(int columnIdx) {
		double retVal = 0;
		try {
			retVal = super.getDouble(columnIdx);
		} catch (StaleDataException e) {
			onChange(false);
		}

		return retVal;
	}

	@Override
	public int getType(int columnIdx) {

		int retVal = 0;
		try {
			retVal = super.getType(columnIdx);
		} catch (StaleDataException e) {
			onChange(false);
		}

		return retVal;
	}

	@Override
	protected void checkPosition() {

		try {
			// Turning an out-of-range position into StaleDataException lets the getters above
			// catch it and return their defaults.
			super.checkPosition();
		} catch (CursorIndexOutOfBoundsException e) {
			Log.e("ObservingCursor", e.getMessage());
			throw new StaleDataException(
					"Attempting to access a closed CursorWindow."
							+ "Most probable cause: cursor is deactivated prior to "
							+ "calling this method.");
		}
	}

	protected void releaseObserver() {
		unregisterObserver();
	}

	@Override
	public boolean requery() {
		// Re-registers only on success, since deactivate removed the table subscription.
		final boolean retVal = super.requery();
		if (retVal) {
			registerObserver();
		}

		return retVal;
	}

	@Override
	protected void onChange(boolean selfChange) {
		if (isClosed()) {
			// A closed cursor no longer passes changes through the superclass, so the weakly held
			// observer is called directly, if it is still alive.
			ContentObserver observer = observerRef != null ? observerRef.get() : null;
			if (observer != null) {
				// dispatchChange with a Uri argument is used only above ICE_CREAM_SANDWICH_MR1;
				// older releases get onChange.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					observer.dispatchChange(selfChange, null);
				} else {
					observer.onChange(selfChange);
				}
			}
		} else {
			// Set before the superclass call so consumePendingChange sees the change even if that
			// call fails.
			pendingChange = true;
			super.onChange(selfChange);
		}
	}

	@Override
	protected void finalize() {
		this.unregisterObserver();
		super.finalize();
	}

	public void registerObserver() {
		if (observerRegistered == false) {
			table.observable.registerObserver(selfObserver);
			observerRegistered = true;
		}
	}

	public void unregisterObserver() {
		if (observerRegistered) {
			table.observable.unregisterObserver(selfObserver);
			observerRegistered = false;
		}
	}
}
