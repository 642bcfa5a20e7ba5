/*
 * Holds one contact's details with value equality over uri, displayName, flags, phoneNumber, label
 * and timestamp; extra is not compared. hashCode uses only uri and displayName, so objects that
 * are equal always share a hash.
 */
package com.torviren.quavero.database;

import android.net.Uri;
import android.text.TextUtils;

import com.torviren.quavero.util.UriUtils;

final class ContactInfo {

    /**
     * Shared instance whose fields all keep their defaults.
     */
    public static ContactInfo EMPTY = new ContactInfo();

    public Uri uri;
    public String displayName;
    public int flags;
    public String phoneNumber;
    public String label;
    public String extra;
    public long timestamp;

    @Override
    public int hashCode() {

        // Computes ((uriHash + 31) * 31) + nameHash, with a null field counting as 0; two nulls
        // give 961.
        return ((31 * (((this.uri == null ? 0 : this.uri.hashCode()) + 31) + 0))
                + (this.displayName == null ? 0 : this.displayName.hashCode()));
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        // Requires the exact same class, not just a compatible type.
        if (getClass() != object.getClass()) {
            return false;
        }

        ContactInfo contactInfo = (ContactInfo) object;

        if (!UriUtils.areEqual(this.uri, contactInfo.uri)) {
            return false;
        }

        if (!TextUtils.equals(this.displayName, contactInfo.displayName)) {
            return false;
        }

        if (this.flags != contactInfo.flags) {
            return false;
        }

        if (!TextUtils.equals(this.phoneNumber, contactInfo.phoneNumber)) {
            return false;
        }

        if (!TextUtils.equals(this.label, contactInfo.label)) {
            return false;
        }
        return (this.timestamp == contactInfo.timestamp);
    }
}
