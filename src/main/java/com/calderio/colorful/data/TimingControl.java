package com.calderio.colorful.data;

/**
 * 定时数据: the two device timers (1 = turn on, 2 = turn off) shown by TimingFragment.
 * Weeks hold the weekday mask (bit 0 Sunday … bit 6 Saturday); a value read back from a device
 * may still carry the on flag in bit 7.
 */
public class TimingControl {
    private static TimingControl sInstance;

    /**
     * Timer 1 turns the light on and timer 2 turns it off. Values are stored as given, with no
     * range check.
     */
    private int hour1, minute1, second1, weeks1;
    private boolean on1;
    private int hour2, minute2, second2, weeks2;
    private boolean on2;

    private TimingControl() {
    }

    /**
     * Synchronized so two threads cannot create two instances. Access to the fields is not
     * synchronized.
     */
    public static synchronized TimingControl getsInstance() {
        if (sInstance == null) {
            sInstance = new TimingControl();
        }
        return sInstance;
    }

    public int getHour1() {
        return hour1;
    }

    public void setHour1(int hour1) {
        this.hour1 = hour1;
    }

    public int getMinute1() {
        return minute1;
    }

    public void setMinute1(int minute1) {
        this.minute1 = minute1;
    }

    public void setSecond1(int second1) {
        this.second1 = second1;
    }

    public int getWeeks1() {
        return weeks1;
    }

    /**
     * Bit 0 is Sunday, so Monday plus Friday is 2 + 32 = 34. A value read back from a device may
     * also carry bit 7 (128).
     */
    public void setWeeks1(int weeks1) {
        this.weeks1 = weeks1;
    }

    public boolean isOn1() {
        return on1;
    }

    public void setOn1(boolean on1) {
        this.on1 = on1;
    }

    public int getHour2() {
        return hour2;
    }

    public void setHour2(int hour2) {
        this.hour2 = hour2;
    }

    public int getMinute2() {
        return minute2;
    }

    public void setMinute2(int minute2) {
        this.minute2 = minute2;
    }

    public void setSecond2(int second2) {
        this.second2 = second2;
    }

    public int getWeeks2() {
        return weeks2;
    }

    public void setWeeks2(int weeks2) {
        this.weeks2 = weeks2;
    }

    public boolean isOn2() {
        return on2;
    }

    public void setOn2(boolean on2) {
        this.on2 = on2;
    }
}
