package com.torviren.quavero.datausage;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * OffsetCursorWrapper wraps a provided cursor with
 * a given offset and limit.
 */
public class OffsetCursorWrapper extends CursorWrapper {

    /**
     * offset represents the start position in the source cursor
     */
    private final int offset;

    /**
     * limit represents the count of rows this cursor should have after wrapping source cursor
     */
    private final int limit;

    /**
     * sourceCount is needed to store source cursor count
     */
    private final int sourceCount;

    /**
     * OffsetCursorWrapper constructor provides the implementation that
     * the cursor starts from the given offset to till the end of cursor
     *
     * @param cursor source cursor to wrap around
     * @param offset cursor position start
     */
    public OffsetCursorWrapper(Cursor cursor, int offset) {
        // Exposes every row from offset to the end. For example, 10 source rows with offset 3 give
        // a count of 7.
        this(cursor, offset, cursor.getCount() - offset);
    }

    /**
     * OffsetCursorWrapper constructor is package private and is initialized with the
     * given offset and limit.
     *
     * @param cursor source cursor to wrap around
     * @param offset cursor position start
     * @param limit  count of rows to expose
     */
    OffsetCursorWrapper(Cursor cursor, int offset, int limit) {
        super(cursor);
        this.sourceCount = cursor.getCount();
        if (offset < 0) {
            throw new IllegalArgumentException("Offset can't be less than 0");
        }
        if (limit < 0) {
            throw new IllegalArgumentException("Limit can't be less than 0");
        }
        // For example, with 10 source rows, offset 3 and limit 8 are rejected because 11 > 10.
        if (offset + limit > sourceCount) {
            throw new IllegalArgumentException("The offset and limit provided exceed cursor count");
        }

        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public int getCount() {
        return limit;
    }

    @Override
    public final boolean moveToPosition(int position) {
        // Negative positions, such as -1 for before-first, pass through unshifted. Position 0 maps
        // to source row offset, so with offset 3 position 0 reads source row 3. Positions at or
        // beyond limit move the source past its last row.
        position = position >= limit ? sourceCount : position >= 0 ? position + offset : position;
        return super.moveToPosition(position);
    }

    @Override
    public int getPosition() {
        int sourcePosition = super.getPosition();
        return sourcePosition < offset ? -1 : Math.min(sourcePosition - offset, limit);
    }

    @Override
    public boolean move(int delta) {
        return moveToPosition(getPosition() + delta);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(limit - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }
}
