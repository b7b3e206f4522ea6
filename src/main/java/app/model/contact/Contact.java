/*
 * Holds one phone-number row read by ContactLoader. Equality compares all four fields, while the
 * hash uses only the id.
 */
package app.model.contact;

import android.text.TextUtils;

/**
 * A contact with a phone number, as ContactLoader reads it.
 */
public class Contact {
    /**
     * The contact's id, shared by every number of the same contact.
     */
    public long id;
    public String name;
    public String number;
    /**
     * The photo uri string from the provider, which may be null when the contact has no photo.
     */
    public String avatarPath;

    public Contact(long id, String name, String number, String avatarPath) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.avatarPath = avatarPath;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact other = (Contact) o;
        // TextUtils.equals treats two nulls as equal, so contacts without a photo still match.
        return id == other.id && TextUtils.equals(name, other.name)
                && TextUtils.equals(number, other.number) && TextUtils.equals(avatarPath, other.avatarPath);
    }

    @Override
    public int hashCode() {
        // The 64-bit id is folded to 32 bits. Equal contacts share the id and so share the hash;
        // two numbers of one contact share a hash but stay unequal.
        return (int) (id ^ (id >>> 32));
    }
}
