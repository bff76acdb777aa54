/*
 * Holds one parsed beacon sighting: identity fields fixed at construction plus a signal strength
 * reading. Equality and hashing use only the UUID, major and minor. Two sightings of the same
 * beacon are therefore equal even when their rssi, name or MAC differ. The natural ordering sorts
 * by rssi, strongest first.
 */
package com.midaza.positionsdk.positioning.beacon;

import android.support.annotation.NonNull;

public class Beacon implements Comparable{

    private final String proximityUUID, name, macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private int rssi;

    public Beacon(String proximityUUID, String name, String macAddress,
                  int major, int minor, int measuredPower, int rssi) {
        // The UUID is stored as returned by BeaconParser.formatUuid, so equals and hashCode
        // compare that form rather than the raw argument.
        this.proximityUUID = BeaconParser.formatUuid(proximityUUID);
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Beacon beacon = (Beacon) o;

        if (major != beacon.major) return false;
        if (minor != beacon.minor) return false;
        return proximityUUID.equals(beacon.proximityUUID);

    }

    @Override
    public String toString() {
        return "Beacon [" +
                "proximityUUID=" + proximityUUID +
                ", name=" + name +
                ", macAddress=" + macAddress +
                ", major=" + major +
                ", minor=" + minor +
                ", measuredPower=" + measuredPower +
                ", rssi=" + rssi + "]";
    }

    @Override
    public int hashCode() {
        int result = proximityUUID.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    /**
     * Returns a negative value when this beacon is stronger: this at -60 against -75 gives -75 -
     * (-60) = -15, so sorting puts -60 first.
     */
    public int compareByRssi(@NonNull Beacon beacon){
        return  beacon.rssi - this.rssi;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareByRssi((Beacon)o);
    }
}
