/*
 * Pairs a normalized number string with a ContactInfo; two keys are equal when the strings match
 * and the contacts are the same object, both null, or equal by ContactInfo.equals.
 */
package com.torviren.quavero.database;

import android.text.TextUtils;

final class ContactKey {

    public final String key;
    public final ContactInfo contact;

    public ContactKey(String normalizedNum, ContactInfo contact) {
        this.key = normalizedNum;
        this.contact = contact;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (!(object instanceof ContactKey)) {
            return false;
        }

        ContactKey contactKey = (ContactKey) object;

        if (!TextUtils.equals(this.key, contactKey.key)) {
            return false;
        }

        // Also covers both contacts being null.
        if (this.contact == contactKey.contact) {
            return true;
        }

        return (this.contact != null && this.contact.equals(contactKey.contact));
    }

    @Override
    public int hashCode() {
        // Computes ((contactHash + 31) * 31) + keyHash, nulls counting as 0; a key with both
        // fields null hashes to 961.
        return ((31 * (((this.contact == null ? 0 : this.contact.hashCode()) + 31) + 0)) + (this.key == null ? 0 : this.key.hashCode()));
    }
}
