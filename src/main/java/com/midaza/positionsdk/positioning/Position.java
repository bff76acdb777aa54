/*
 * Holds one position fix: x, y, floor id, error radius and a user identifier. It is parsed from
 * the server's JSON reply or built from numbers, and travels through Parcel or Java serialization.
 * Longitude and latitude are derived from x and y by an inverse Mercator formula on first request
 * and then cached.
 */
package com.midaza.positionsdk.positioning;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.midaza.positionsdk.positioning.device.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位获取的位置信息
 */
public class Position implements Parcelable, Serializable, Cloneable {

    private static final String TAG = Position.class.getSimpleName();
    /**
     * Rebuilds a Position from a Parcel filled by writeToParcel.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel parcel) {
            return new Position(parcel);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
    /**
     * JSON keys read by the string constructor: dr fills the error radius and user fills the mac
     * address field.
     */
    private static final String TAG_DR = "dr";
    private static final String TAG_USER = "user";
    private static final String TAG_X = "x";
    private static final String TAG_Y = "y";
    private static final String TAG_FLOOR = "floor";
    //半球转换结果的经纬度
    private LngLat mLngLat;
    //设备误差半径
    private double mPrecision;
    //用户唯一标识
    private String mMacAddress;
    //x 坐标
    private double mX;
    //楼层信息
    private String mFloorId;
    //y 坐标
    private double mY;

    public Position() {
        init();
    }

    public Position(String json) {
        // An empty or null string logs and returns before init, so mMacAddress and mFloorId stay
        // null rather than empty. MidazaPositioning treats such an object as an invalid reply.
        if (TextUtils.isEmpty(json)){
            Logger.error(TAG, "json is error, init attributes failed");
            return;
        }
        try {
            init();
            // Missing or non-numeric keys fall back to 0 or an empty string. A malformed string
            // throws JSONException after init has run, so the object keeps all its defaults.
            JSONObject jsonObject = new JSONObject(json);
            this.mPrecision = jsonObject.optDouble(TAG_DR,0);
            this.mMacAddress = jsonObject.optString(TAG_USER,"");
            this.mX = jsonObject.optDouble(TAG_X,0);
            this.mY = jsonObject.optDouble(TAG_Y,0);
            this.mFloorId = jsonObject.optString(TAG_FLOOR,"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Position(double x, double y, String floorId) {
        init();
        this.mX = x;
        this.mY = y;
        this.mFloorId = floorId;
    }

    public Position(double x, double y, String floorId, double precision) {
        init();
        this.mX = x;
        this.mY = y;
        this.mFloorId = floorId;
        this.mPrecision = precision;
    }

    protected Position(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other misaligns every later field.
        mPrecision = in.readDouble();
        mMacAddress = in.readString();
        mFloorId = in.readString();
        mX = in.readDouble();
        mY = in.readDouble();
        mLngLat = in.readParcelable(LngLat.class.getClassLoader());
    }

    /**
     * 获取位置信息的精度（半径）
     */
    public double getPrecision() {
        return mPrecision;
    }

    /**
     * 设置位置信息的精度
     *
     * @param precision 精度
     */
    public void setPrecision(double precision) {
        this.mPrecision = precision;
    }

    /**
     * 获取 Mac地址
     */
    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * 设置Mac地址
     *
     * @param macAddress mac地址
     */
    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    /**
     * 获取楼层ID
     */
    public String getFloorId() {
        return mFloorId;
    }

    /**
     * 设置楼层ID
     *
     * @param floorId 楼层ID
     */
    public void setFloorId(String floorId) {
        this.mFloorId = floorId;
    }

    /**
     * 获取当前位置的x坐标
     */
    public double getX() {
        return mX;
    }

    /**
     * 设置当前位置的x坐标
     *
     * @param x x坐标
     */
    public void setX(double x) {
        this.mX = x;
    }

    /**
     * 获取当前位置的 y 坐标
     */
    public double getY() {
        return mY;
    }

    /**
     * 设置当前位置的y坐标
     *
     * @param y y坐标
     */
    public void setY(double y) {
        this.mY = y;
    }

    /**
     * 将x,y坐标（墨卡托 半球）转换成经纬度对象
     */
    public LngLat getLongAndLat() {
        // Computed from the coordinates at the first call and then reused, so a later setX or setY
        // does not change the returned object. Parcel copies and clones carry the cached value.
        if (mLngLat == null) {
            //墨卡托转换
            mLngLat = webMercator2lonLat();
        }
        return mLngLat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.mPrecision);
        parcel.writeString(this.mMacAddress);
        parcel.writeString(this.mFloorId);
        parcel.writeDouble(this.mX);
        parcel.writeDouble(this.mY);
        parcel.writeParcelable(this.mLngLat, i);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("偏差半径：").append(mPrecision).append("\n");
        sb.append("Mac地址：").append(mMacAddress).append("\n");
        sb.append("X坐标：").append(mX).append("\n");
        sb.append("Y坐标：").append(mY).append("\n");
        sb.append("FloorId：").append(mFloorId);
        return sb.toString();
    }

    @Override
    public Position clone() throws CloneNotSupportedException {
        // A shallow copy: the clone shares the same LngLat object with the original.
        return (Position) super.clone();
    }

    private void init() {
        mPrecision = 0;
        mMacAddress = "";
        mFloorId = "";
        mX = 0;
        mY = 0;
        mLngLat = null;
    }

    /**
     * 墨卡托坐标转换为对应的经纬度
     *
     * @return 经纬度（度）
     */
    private LngLat webMercator2lonLat() {
        //经度
        double lng = mX / 20037508.34 * 180;
        //纬度
        double lat = mY / 20037508.34 * 180;
        // y is first scaled to degrees the same way as x, then passed through 2·atan(e^φ) − π/2.
        // Worked through: x 20037508.34 gives lng 180, and y 0 gives lat = 180/π·(2·atan(1) − π/2)
        // = 0.
        lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
        return new LngLat(lng, lat);
    }

    //自定义经纬对象
    public static class LngLat implements Parcelable, Serializable, Cloneable {

        /**
         * Written and read as lng then lat; that order must match between writeToParcel and the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<LngLat> CREATOR = new Parcelable.Creator<LngLat>() {
            public LngLat createFromParcel(Parcel in) {
                return new LngLat(in);
            }

            public LngLat[] newArray(int size) {
                return new LngLat[size];
            }
        };

        private double lng;//经度
        private double lat;//纬度

        public LngLat(double lng, double lat) {
            this.lng = lng;
            this.lat = lat;
        }

        protected LngLat(Parcel in) {
            lng = in.readDouble();
            lat = in.readDouble();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(lng);
            dest.writeDouble(lat);
        }
    }

}
