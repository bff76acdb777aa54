/*
 * Checks Position and PositonData through their public surface. A Position is built from the
 * server's JSON and its LngLat is read back through a Parcel, and both types must survive a Parcel
 * round trip with an unchanged toString. Parcels are rewound to position 0 after writing, since
 * reads start where the writes ended.
 */
package com.midaza.positionsdk.positioning;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.midaza.positionsdk.positioning.local.algorithm.PositonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the position model. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    /** LngLat has no getters: its Parcel form is lng, then lat. */
    static double[] lngLat(Position.LngLat lngLat) {
        Parcel parcel = Parcel.obtain();
        lngLat.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return new double[] {parcel.readDouble(), parcel.readDouble()};
    }

    /**
     * Writes the value, rewinds and rebuilds it through its CREATOR, so the copy shows what
     * writeToParcel and the creator agree on.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parsesServerJsonAndConvertsMercatorToDegrees() {
        // The JSON keys map as floor to getFloorId, dr to getPrecision and user to getMacAddress.
        // 20037508.34 is the Web Mercator half-extent, so x converts to 180 degrees and y to about
        // 85.0511, the projection's latitude limit.
        Position p = new Position("{\"x\":20037508.34,\"y\":20037508.34,\"floor\":\"F2\",\"dr\":1.5,\"user\":\"u1\"}");
        assertEquals("F2", p.getFloorId());
        assertEquals(1.5, p.getPrecision(), 1e-9);
        assertEquals("u1", p.getMacAddress());
        double[] degrees = lngLat(p.getLongAndLat());
        assertEquals(180, degrees[0], 1e-9);
        assertEquals(85.0511, degrees[1], 1e-4);

        Position copy = roundTrip(p, Position.CREATOR);
        assertEquals(p.toString(), copy.toString());
        assertEquals(85.0511, lngLat(copy.getLongAndLat())[1], 1e-4);
    }

    @Test
    public void positonDataSurvivesParcel() {
        // The fields are written in the order the creator reads them, x, y, floorId, precision, as
        // the expected toString confirms. The -2 is written as a double, so it shows as -2.0.
        Parcel parcel = Parcel.obtain();
        parcel.writeDouble(1.5);
        parcel.writeDouble(-2);
        parcel.writeString("F1");
        parcel.writeDouble(3);
        parcel.setDataPosition(0);
        PositonData data = PositonData.CREATOR.createFromParcel(parcel);
        assertEquals(data.toString(), roundTrip(data, PositonData.CREATOR).toString());
        assertEquals("PositonData{x=1.5, y=-2.0, floorId='F1', precision=3.0}", data.toString());
    }
}
