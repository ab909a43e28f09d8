/*
 * Describes one tutorial screen: content, title, image, video link, target operating systems,
 * availability flag and sort key, all private behind getter and setter pairs. It is a Parcelable,
 * so writeToParcel and the Parcel constructor must agree on field order. The category relation
 * joins screens to a category through tutorial_screen_id, so that field holds the parent
 * category's cat_id rather than a key of the screen itself.
 */
package com.galsario.aluma.database.entities.general_info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TutorialScreenEntity implements Parcelable {

    /**
     * Three identifiers sit side by side: id, firestore_id and tutorial_screen_id. Only
     * tutorial_screen_id takes part in the Room relation.
     */
    private String id, tutorial_screen_id, content, image, title, video_url, firestore_id;

    private boolean is_available;
    /**
     * A null list survives a Parcel round trip as null. A non-null list comes back as a new
     * ArrayList holding the same strings.
     */
    private ArrayList<String> os;
    private long sort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTutorial_screen_id() {
        return tutorial_screen_id;
    }

    public void setTutorial_screen_id(String tutorial_screen_id) {
        this.tutorial_screen_id = tutorial_screen_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isIs_available() {
        return is_available;
    }

    public void setIs_available(boolean is_available) {
        this.is_available = is_available;
    }

    /**
     * Hands out the stored list, not a copy, so a caller that modifies it changes this entity.
     */
    public ArrayList<String> getOs() {
        return os;
    }

    public void setOs(ArrayList<String> os) {
        this.os = os;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getFirestore_id() {
        return firestore_id;
    }

    public void setFirestore_id(String firestore_id) {
        this.firestore_id = firestore_id;
    }

    @Override
    public String toString() {
        return "TutorialScreenEntity{" +
                "id='" + id + '\'' +
                ", tutorial_screen_id='" + tutorial_screen_id + '\'' +
                ", content='" + content + '\'' +
                ", image='" + image + '\'' +
                ", is_available=" + is_available +
                ", os=" + os +
                ", sort=" + sort +
                ", title='" + title + '\'' +
                ", video_url='" + video_url + '\'' +
                ", firestore_id='" + firestore_id + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ten fields in this order: id, tutorial_screen_id, content, image, is_available as
     * one byte, os, sort, title, video_url, firestore_id. The Parcel constructor must read them in
     * the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(tutorial_screen_id);
        dest.writeString(content);
        dest.writeString(image);
        dest.writeByte((byte) (is_available ? 1 : 0));
        dest.writeStringList(os);
        dest.writeLong(sort);
        dest.writeString(title);
        dest.writeString(video_url);
        dest.writeString(firestore_id);
    }

    public TutorialScreenEntity() {}

    protected TutorialScreenEntity(Parcel in) {
        id = in.readString();
        tutorial_screen_id = in.readString();
        content = in.readString();
        image = in.readString();
        is_available = in.readByte() != 0;
        os = in.createStringArrayList();
        sort = in.readLong();
        title = in.readString();
        video_url = in.readString();
        firestore_id = in.readString();
    }

    public static final Creator<TutorialScreenEntity> CREATOR = new Creator<TutorialScreenEntity>() {
        @Override
        public TutorialScreenEntity createFromParcel(Parcel in) {
            return new TutorialScreenEntity(in);
        }

        @Override
        public TutorialScreenEntity[] newArray(int size) {
            return new TutorialScreenEntity[size];
        }
    };

}
