/*
 * Filters a FilterableAdapter's objects by a set of prefixes, matched case-insensitively against
 * each object's toString text or against any space-separated word of it. performFiltering takes
 * copies of the original list under the owner's lock and builds a FilterOutcome; publishResults
 * installs those values as mObjects and notifies the adapter.
 */
package com.torviren.quavero.widget;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the items whose text, or any word of it, starts with one of the given prefixes
 */
@SuppressWarnings("unchecked")
class ObjectListFilter extends ItemFilter {

	final FilterableAdapter owner;

	ObjectListFilter(FilterableAdapter owner) {
		this.owner = owner;
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected FilterOutcome performFiltering(Set<CharSequence> constraint) {
		final FilterOutcome result = new FilterOutcome();
		// On the first run the current mObjects is saved as the full source, so each later run
		// filters from the full list rather than from an earlier result.
		if (owner.mOriginalValues == null) {
			synchronized (owner.mLock) {
				owner.mOriginalValues = new ArrayList<>(owner.mObjects);
			}
		}
		// A null or empty constraint yields a copy of the whole original list.
		if (constraint == null || constraint.isEmpty()) {
			ArrayList<Object> list;
			synchronized (owner.mLock) {
				list = new ArrayList<>(owner.mOriginalValues);
			}
			result.values = list;
			result.count = list.size();
		} else {
			// Compare lower case strings
			Set<String> prefixList = new HashSet<>();
			// Prefixes are lower-cased into a set, so prefixes that differ only in case count
			// once.
			for (CharSequence c : constraint) {
				prefixList.add(c.toString().toLowerCase());
			}

			ArrayList<Object> values;
			synchronized (owner.mLock) {
				values = new ArrayList<>(owner.mOriginalValues);
			}

			// Values to be displayed
			final ArrayList<Object> newValues = new ArrayList<>();
			final int count = values.size();
			// Example: "New York" with prefix "yo" fails the whole-text test, but the split words
			// "new" and "york" include a match, so the value is added.
			for (int i = 0; i < count; i++) {
				final Object value = values.get(i);
				final String valueText = value.toString()
				                              .toLowerCase();
				prefixLoop:
				for (String prefix : prefixList) {
					// First match against the whole, non-splitted value
					if (valueText.startsWith(prefix)) {
						newValues.add(value);
						// Leaving the prefix loop after a match keeps a value from being added
						// once per matching prefix.
						break;
					} else {
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefix)) {
								newValues.add(value);
								break prefixLoop;
							}
						}
					}
				}
			}

			result.values = newValues;
			result.count = newValues.size();
		}

		return result;
	}

	@Override
	protected void publishResults(Set<CharSequence> constraint, FilterOutcome results) {
		//noinspection unchecked
		owner.mObjects = (List) results.values;
		// An empty result sends an invalidation instead of a change notice.
		if (results.count > 0) {
			owner.notifyDataSetChanged();
		} else {
			owner.notifyDataSetInvalidated();
		}
	}

}
