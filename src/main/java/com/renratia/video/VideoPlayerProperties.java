/*
 * Describes one video to play: its URI, start position, a red/green/blue/alpha color, an aspect
 * mode and six on/off flags. Values are set on a Builder, which starts from defaults and is copied
 * once into the immutable fields by build(). The object is Parcelable, so writeToParcel and the
 * Parcel constructor must keep the same field order. Aspect modes travel as their int codes and
 * are mapped back through AspectRatio.from.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Properties used to define a video to be played.
 *
 */
public class VideoPlayerProperties implements Parcelable {

    /**
     * Each mode carries a fixed int code, which is what the builder accepts and what goes into a
     * Parcel.
     */
    public enum AspectRatio {
        ASPECT_FIT(1),
        ASPECT_FILL(2),
        FILL(3);

        private final int value;

        AspectRatio(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants for a matching code; any code without a match, such as 0 or 7, gives
         * ASPECT_FIT, so callers never get null.
         */
        public static AspectRatio from(int value) {
            for (AspectRatio val : AspectRatio.values()) {
                if(val.getValue() == value) {
                    return val;
                }
            }

            return ASPECT_FIT;
        }
    }

    public final String movieUri;
    public final int startPos;
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;
    public final AspectRatio aspectRatio;
    public final boolean isAbsolutePath;
    public final boolean showCloseButton;
    public final boolean closeOnClick;
    public final boolean showUi;
    public final boolean closeOnFinish;
    public final boolean removeIntroOverview;

    /**
     * Copies each builder field once, so later changes to the builder do not reach this object.
     */
    private VideoPlayerProperties(Builder builder) {
        this.movieUri = builder.movieUri;
        this.startPos = builder.startPos;
        this.blue = builder.blue;
        this.green = builder.green;
        this.red = builder.red;
        this.alpha = builder.alpha;
        this.aspectRatio = builder.aspectRatio;
        this.isAbsolutePath = builder.isAbsolutePath;
        this.showCloseButton = builder.showCloseButton;
        this.showUi = builder.showUi;
        this.closeOnClick = builder.closeOnClick;
        this.closeOnFinish = builder.closeOnFinish;
        this.removeIntroOverview = builder.removeIntroOverview;
    }

    /**
     * Builder for video player properties. Use this when creating a
     * VideoPlayerProperties object.
     */
    public static class Builder {
        /**
         * The only required value, fixed when the builder is created; every other field starts
         * from the default on its line and is changed through the chained setters, each of which
         * returns the same builder.
         */
        private final String movieUri;
        private boolean isAbsolutePath = false;
        private float red = 1.0f;
        private float green = 1.0f;
        private float blue = 1.0f;
        private float alpha = 1.0f;
        private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;
        private int startPos = 0;
        private boolean showUi = false;
        private boolean showCloseButton = false;
        private boolean closeOnClick = false;
        private boolean closeOnFinish = false;
        private boolean removeIntroOverview = false;

        public Builder(String movieURI) {
            this.movieUri = movieURI;
        }

        public Builder red(float val) {
            this.red = val;
            return this;
        }

        public Builder green(float val) {
            this.green = val;
            return this;
        }

        public Builder blue(float val) {
            this.blue = val;
            return this;
        }

        public Builder alpha(float val) {
            this.alpha = val;
            return this;
        }

        public Builder startPos(int val) {
            this.startPos = val;
            return this;
        }

        public Builder showUi(boolean val) {
            this.showUi = val;
            return this;
        }

        public Builder showCloseButton(boolean val) {
            this.showCloseButton = val;
            return this;
        }

        public Builder isAbsolutePath(boolean val) {
            this.isAbsolutePath = val;
            return this;
        }

        /**
         * Takes an int code rather than an AspectRatio: aspectFit(2) selects ASPECT_FILL, and an
         * unknown code falls back to ASPECT_FIT.
         */
        public Builder aspectFit(int val) {
            this.aspectRatio = AspectRatio.from(val);
            return this;
        }

        public Builder closeOnClick(boolean val) {
            this.closeOnClick = val;
            return this;
        }

        public Builder closeOnFinish(boolean val) {
            this.closeOnFinish = val;
            return this;
        }

        public Builder removeIntroOverview(boolean val) {
            this.removeIntroOverview = val;
            return this;
        }

        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }
    }



    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: the Parcel constructor reads the same fields in the same
        // order, so adding or moving a field means changing both.
        dest.writeString(this.movieUri);
        dest.writeInt(this.startPos);
        dest.writeFloat(this.red);
        dest.writeFloat(this.green);
        dest.writeFloat(this.blue);
        dest.writeFloat(this.alpha);
        // The enum goes out as its int code, not its ordinal or name, so reading it back depends
        // on AspectRatio.from.
        dest.writeInt(this.aspectRatio.getValue());
        // Booleans are stored as one byte each, 1 for true and 0 for false.
        dest.writeByte(this.isAbsolutePath ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showCloseButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.closeOnClick ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showUi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.closeOnFinish ? (byte) 1 : (byte) 0);
        dest.writeByte(this.removeIntroOverview ? (byte) 1 : (byte) 0);
    }

    /**
     * Rebuilds an instance from a Parcel written by writeToParcel; reads must follow that write
     * order exactly, or values shift into the wrong fields.
     */
    protected VideoPlayerProperties(Parcel in) {
        this.movieUri = in.readString();
        this.startPos = in.readInt();
        this.red = in.readFloat();
        this.green = in.readFloat();
        this.blue = in.readFloat();
        this.alpha = in.readFloat();
        this.aspectRatio = AspectRatio.from(in.readInt());
        // Any non-zero byte reads back as true.
        this.isAbsolutePath = in.readByte() != 0;
        this.showCloseButton = in.readByte() != 0;
        this.closeOnClick = in.readByte() != 0;
        this.showUi = in.readByte() != 0;
        this.closeOnFinish = in.readByte() != 0;
        this.removeIntroOverview = in.readByte() != 0;
    }

    /**
     * Android unparcels through this static field; createFromParcel defers to the Parcel
     * constructor, and newArray only allocates an array of the given size.
     */
    public static final Parcelable.Creator<VideoPlayerProperties> CREATOR = new Parcelable.Creator<VideoPlayerProperties>() {
        @Override
        public VideoPlayerProperties createFromParcel(Parcel source) {
            return new VideoPlayerProperties(source);
        }

        @Override
        public VideoPlayerProperties[] newArray(int size) {
            return new VideoPlayerProperties[size];
        }
    };

    @Override
    public String toString() {
        // The aspect mode is printed under the label aspectFit, although the field is aspectRatio.
        return "VideoPlayerProperties{" +
                "movieUri='" + movieUri + '\'' +
                ", startPos=" + startPos +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", aspectFit=" + aspectRatio +
                ", isAbsolutePath=" + isAbsolutePath +
                ", showCloseButton=" + showCloseButton +
                ", closeOnClick=" + closeOnClick +
                ", showUi=" + showUi +
                ", closeOnFinish=" + closeOnFinish +
                ", removeIntroOverview=" + removeIntroOverview +
                '}';
    }
}
