package com.torviren.quavero.tariff;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;

/**
 * Shows the undo bar after rows are deleted from a list. The deletion is only committed through
 * {@link UndoListener#onPerformDelete(Parcelable)} once the bar hides after its timeout, or when
 * {@link #performDeletion()} is called; Undo hands the token back through
 * {@link UndoListener#onUndo(Parcelable)} instead.
 */
public class UndoBarController {
    private static final long HIDE_DELAY_MILLIS = 5000;
    private static final String KEY_MESSAGE = "undo_message";
    private static final String KEY_TOKEN = "undo_token";

    public interface UndoListener {
        void onUndo(Parcelable token);

        void onPerformDelete(Parcelable token);
    }

    private final View mBarView;
    private final TextView mMessageView;
    private final UndoListener mUndoListener;

    private Parcelable mUndoToken;
    private CharSequence mUndoMessage;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            performDeletion();
        }
    };

    public UndoBarController(View undoBarView, UndoListener undoListener) {
        mBarView = undoBarView;
        mUndoListener = undoListener;
        mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
        mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Parcelable token = mUndoToken;
                hideUndoBar();
                mUndoListener.onUndo(token);
            }
        });
        hideUndoBar();
    }

    /**
     * A call while the bar is showing replaces the token and restarts the timeout.
     */
    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
        mUndoToken = undoToken;
        mUndoMessage = message;
        mMessageView.setText(mUndoMessage);
        mBarView.removeCallbacks(mHideRunnable);
        mBarView.postDelayed(mHideRunnable, HIDE_DELAY_MILLIS);
        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1);
        } else {
            mBarView.setAlpha(0);
            mBarView.animate().alpha(1);
        }
    }

    public Parcelable getUndoToken() {
        return mUndoToken;
    }

    /**
     * Commits the pending deletion, if any, and hides the bar.
     */
    public void performDeletion() {
        Parcelable token = mUndoToken;
        hideUndoBar();
        if (token != null) {
            mUndoListener.onPerformDelete(token);
        }
    }

    private void hideUndoBar() {
        mBarView.removeCallbacks(mHideRunnable);
        mBarView.setVisibility(View.GONE);
        mUndoToken = null;
        mUndoMessage = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence(KEY_MESSAGE, mUndoMessage);
        outState.putParcelable(KEY_TOKEN, mUndoToken);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Parcelable token = savedInstanceState.getParcelable(KEY_TOKEN);
            if (token != null) {
                showUndoBar(true, savedInstanceState.getCharSequence(KEY_MESSAGE), token);
            }
        }
    }
}
