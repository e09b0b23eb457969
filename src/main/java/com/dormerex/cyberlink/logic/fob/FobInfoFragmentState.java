/*
 * Holds a fob's name, serial, last-update timestamp, owner and expiry text as Android Parcelable
 * state so it can be saved and restored. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order, and Android rebuilds instances through CREATOR.
 */
package com.dormerex.cyberlink.logic.fob;

import android.os.Parcel;
import android.os.Parcelable;

public class FobInfoFragmentState implements Parcelable {
  private String mName;
  private String mSerial;
  private long mDateUpdatedTs;
  private String mOwner;
  private String mExpires;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getSerial() {
    return mSerial;
  }

  public void setSerial(String serial) {
    mSerial = serial;
  }

  public long getDateUpdatedTs() {
    return mDateUpdatedTs;
  }

  public void setDateUpdatedTs(long dateUpdatedTs) {
    mDateUpdatedTs = dateUpdatedTs;
  }

  public String getOwner() {
    return mOwner;
  }

  public void setOwner(String owner) {
    mOwner = owner;
  }

  public String getExpires() {
    return mExpires;
  }

  public void setExpires(String expires) {
    mExpires = expires;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // Field order must match the Parcel constructor exactly; a new field needs adding at the same
    // position in both.
    parcel.writeString(mName);
    parcel.writeString(mSerial);
    parcel.writeLong(mDateUpdatedTs);
    parcel.writeString(mOwner);
    parcel.writeString(mExpires);
  }

  /**
   * Android looks up this public static field by name to recreate instances; newArray only
   * allocates an empty array.
   */
  public static final Creator<FobInfoFragmentState> CREATOR =
      new Creator<FobInfoFragmentState>() {
        @Override
        public FobInfoFragmentState createFromParcel(Parcel parcel) {
          return new FobInfoFragmentState(parcel);
        }

        @Override
        public FobInfoFragmentState[] newArray(int i) {
          return new FobInfoFragmentState[i];
        }
      };

  /**
   * Starts with all strings null and the timestamp 0.
   */
  public FobInfoFragmentState() {
  }

  protected FobInfoFragmentState(Parcel parcel) {
    mName = parcel.readString();
    mSerial = parcel.readString();
    mDateUpdatedTs = parcel.readLong();
    mOwner = parcel.readString();
    mExpires = parcel.readString();
  }
}
