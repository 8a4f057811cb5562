/*
 * Holds one list entry's display and download fields, which are filled through setters and handed
 * across components as a Parcelable. writeToParcel writes eleven strings and then two ints, and
 * the Parcel constructor reads them back in that same order. CREATOR is the entry point the
 * framework uses to rebuild an instance.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game of the download list, or the update (type 1); passed to DownloadService as a parcel.
 */
public class DownloadModel implements Parcelable {
    private String iconUrl;
    private String name;
    private String subtitle;
    /**
     * game type text shown in the list
     */
    private String gameType;
    private String size;
    private String downloadUrl;
    private String gamePackage;
    private String gameVersion;
    private String fileMd5;
    private String statusText;
    /**
     * where the APK is saved
     */
    private String filePath;
    private int progress;
    /**
     * 1 for the update
     */
    private int type;

    /**
     * Empty constructor for building an entry field by field with the setters; every field starts
     * as null or 0 until it is set.
     */
    public DownloadModel() {
    }

    /**
     * Reads must mirror writeToParcel one for one. A field added, removed or moved in only one of
     * the two methods shifts every later read: if fileMd5 were dropped from writeToParcel alone,
     * statusText would read the value written for filePath.
     */
    protected DownloadModel(Parcel in) {
        iconUrl = in.readString();
        name = in.readString();
        subtitle = in.readString();
        gameType = in.readString();
        size = in.readString();
        downloadUrl = in.readString();
        gamePackage = in.readString();
        gameVersion = in.readString();
        fileMd5 = in.readString();
        statusText = in.readString();
        filePath = in.readString();
        progress = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString gives it back as null, so unset strings
        // survive the round trip unchanged.
        dest.writeString(iconUrl);
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(gameType);
        dest.writeString(size);
        dest.writeString(downloadUrl);
        dest.writeString(gamePackage);
        dest.writeString(gameVersion);
        dest.writeString(fileMd5);
        dest.writeString(statusText);
        dest.writeString(filePath);
        dest.writeInt(progress);
        dest.writeInt(type);
    }

    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework looks this field up by the name CREATOR, so it must stay public, static and so
     * named. newArray only sizes an empty array for typed arrays of entries.
     */
    public static final Creator<DownloadModel> CREATOR = new Creator<DownloadModel>() {
        @Override
        public DownloadModel createFromParcel(Parcel in) {
            return new DownloadModel(in);
        }

        @Override
        public DownloadModel[] newArray(int size) {
            return new DownloadModel[size];
        }
    };

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getGamePackage() {
        return gamePackage;
    }

    public void setGamePackage(String gamePackage) {
        this.gamePackage = gamePackage;
    }

    /**
     * gameVersion, fileMd5 and type have setters but no getters here, so their values leave the
     * object only through the parcel.
     */
    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setType(int type) {
        this.type = type;
    }
}
