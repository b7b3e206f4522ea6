/*
 * Holds one audio item's MediaStore id, artist, title, file path and duration so it can be sorted,
 * compared and passed between Android components as a Parcelable. Ordering uses only the title,
 * ignoring case, while equals and hashCode use all five fields, so two items can sort as equal
 * without being equal. getMediaUri builds a content URI from the id, and getAlbumArtUri extends
 * that URI. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ralroza.voicechanger.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

public class SoundDetail implements Parcelable, Comparable<SoundDetail> {
    public String artist;
    public int songId;
    public String title;
    public String path;
    public long duration;

    public SoundDetail(int id, String artist, String title, String path, long duration) {
        this.songId = id;
        this.artist = artist;
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    @Override
    public int compareTo(@NonNull SoundDetail another) {
        return this.title.compareToIgnoreCase(another.title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SoundDetail.class != o.getClass()) return false;

        SoundDetail that = (SoundDetail) o;

        if (songId != that.songId) return false;
        if (duration != that.duration) return false;
        if (artist != null ? !artist.equals(that.artist) : that.artist != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return path != null ? path.equals(that.path) : that.path == null;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike; the long duration is folded
        // by XOR of its high and low 32 bits, e.g. 5000 has zero high bits and contributes 5000.
        int result = songId;
        result = 31 * result + (artist != null ? artist.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    public String getAlbumArtUri() {
        return getMediaUri() + "/albumart";
    }

    public long getDuration() {
        return duration;
    }

    public int getId() {
        return songId;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaUri() {
        // Appends the id to the external audio content URI, e.g. id 42 gives that URI followed by
        // "/42".
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + songId;
    }

    @NonNull
    @Override
    public String toString() {
        return "SoundDetail{" +
                "id=" + songId +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", path='" + path + '\'' +
                ", duration=" + duration +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written in the order int, three strings, long; the Parcel constructor reads them back in
        // exactly this order, and any mismatch would shift every later field.
        parcel.writeInt(this.songId);
        parcel.writeString(this.artist);
        parcel.writeString(this.title);
        parcel.writeString(this.path);
        parcel.writeLong(this.duration);
    }

    public SoundDetail(Parcel in) {
        this.songId = in.readInt();
        this.artist = in.readString();
        this.title = in.readString();
        this.path = in.readString();
        this.duration = in.readLong();
    }

    /**
     * Android uses this static CREATOR to rebuild items from a Parcel and to allocate typed arrays
     * of them.
     */
    public static final Parcelable.Creator<SoundDetail> CREATOR = new Parcelable.Creator<SoundDetail>() {
        @Override
        public SoundDetail createFromParcel(Parcel source) {
            return new SoundDetail(source);
        }

        @Override
        public SoundDetail[] newArray(int size) {
            return new SoundDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
