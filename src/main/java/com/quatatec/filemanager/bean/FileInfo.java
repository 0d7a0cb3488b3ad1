/*
 * Holds one list entry: a file's name, path, size, directory flag, extension, modified time and
 * duration, plus UI flags for checked, photo tile, video tile and editable. It can be passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor have to
 * handle the same fields in the same order, because a Parcel carries no field names. CREATOR is
 * the hook the framework uses to rebuild instances.
 */
package com.quatatec.filemanager.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * @description 文件实体
 */
public class FileInfo implements MultiItemEntity, Parcelable {

    /**
     * imageCaptureItem marks the tile that takes a photo, videoCaptureItem the one that records a
     * video. Both are parceled.
     */
    private boolean imageCaptureItem = false; // 拍照的item

    public boolean isVideoCaptureItem() {
        return videoCaptureItem;
    }

    private boolean videoCaptureItem = false;//录像的item

    /**
     * 文件名
     */
    private String name;
    /**
     * 文件路径
     */
    private String path;
    /**
     * 文件字节长度
     */
    private long size;
    /**
     * 是否选中
     */
    private boolean checked;
    /**
     * 是否目录
     */
    public boolean directory;
    /**
     * 文件扩展名
     */
    private String extension;
    /**
     * 最后编辑时间
     */
    private String modifiedTime;
    /**
     * 时长
     */
    private String duration;

    /**
     * Every field starts as null, 0 or false, and callers fill in the entry through the setters.
     */
    public FileInfo() {
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Every FileInfo reports view type 1 and every SubItem header reports 0, so a multi-type
     * adapter can choose the child layout or the header layout from this value alone.
     */
    @Override
    public int getItemType() {
        return 1;
    }



    public void setVideoCaptureItem(boolean videoCaptureItem) {
        this.videoCaptureItem = videoCaptureItem;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes the fields in a fixed order: name, path, size, directory, extension, modifiedTime,
     * duration, checked, the two capture flags, then editable. Moving or adding a field here
     * without the same change in the Parcel constructor shifts every later read onto the wrong
     * value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        // Each boolean goes out as one byte, 1 or 0, and the constructor reads it back as true for
        // any nonzero byte. For example, a checked directory writes 1 at this position and 1 again
        // at the checked position.
        dest.writeByte(this.directory ? (byte) 1 : (byte) 0);
        dest.writeString(this.extension);
        dest.writeString(this.modifiedTime);
        dest.writeString(this.duration);
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.imageCaptureItem?(byte) 1: (byte) 0);
        dest.writeByte(this.videoCaptureItem ? (byte) 1 : (byte) 0);
        // editable is declared further down the class but is still written last, which matches the
        // last read in the constructor.
        dest.writeByte(this.editable?(byte) 1: (byte) 0);
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isImageCaptureItem() {
        return imageCaptureItem;
    }

    public void setImageCaptureItem(boolean imageCaptureItem) {
        this.imageCaptureItem = imageCaptureItem;
    }

    private boolean editable = false;//编辑标志

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable){
        this.editable = editable;
    }

    /**
     * The framework looks up this static field by the name CREATOR to rebuild FileInfo objects and
     * FileInfo arrays from a Parcel.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. Strings can come back
     * null when null was written.
     */
    protected FileInfo(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        this.directory = in.readByte() != 0;
        this.extension = in.readString();
        this.modifiedTime = in.readString();
        this.duration = in.readString();
        this.checked = in.readByte() != 0;
        this.imageCaptureItem = in.readByte() != 0;
        this.videoCaptureItem = in.readByte() != 0;
        this.editable = in.readByte() != 0;
    }


}
