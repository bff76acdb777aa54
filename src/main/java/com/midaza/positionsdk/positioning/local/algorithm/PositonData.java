/*
 * Parcelable result of running positioning locally: x, y, floor id and precision. The only
 * constructor reads from a Parcel, so instances come through CREATOR.
 */
package com.midaza.positionsdk.positioning.local.algorithm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 在本地跑算法是返回的数据
 */
public class PositonData implements Parcelable {

    private double x; //X
    private double y; //Y
    private String floorId; //当前所在楼层Id
    private double precision = 0; //精度

    protected PositonData(Parcel in) {
        // Fields are read in the order writeToParcel writes them, x, y, floorId, precision;
        // changing either side alone would shift every later value.
        x = in.readDouble();
        y = in.readDouble();
        floorId = in.readString();
        precision = in.readDouble();
    }

    public static final Creator<PositonData> CREATOR = new Creator<PositonData>() {
        @Override
        public PositonData createFromParcel(Parcel in) {
            return new PositonData(in);
        }

        @Override
        public PositonData[] newArray(int size) {
            return new PositonData[size];
        }
    };

    @Override
    public String toString() {
        return "PositonData{" +
                "x=" + x +
                ", y=" + y +
                ", floorId='" + floorId + '\'' +
                ", precision=" + precision +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(floorId);
        dest.writeDouble(precision);
    }
}
