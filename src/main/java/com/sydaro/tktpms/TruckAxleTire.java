/*
 * A mutable holder of a tire's latest sensor reading and its identity strings. The pressure and
 * temperature setters record the previous value only when the new value differs, so writing the
 * same reading twice does not overwrite the previous value. The pressure and temperature limits
 * are stored through setters but have no getters here.
 */
package com.sydaro.tktpms;

/**
 * One tire's last reading and its details. A new tire holds no data: pressure -1 (shown as "-"),
 * temperature -56, alarm 0, empty strings. getPrevPressure/getPrevTemperature return the value
 * before the last change, -1 until a value has changed.
 */
public class TruckAxleTire {
    private int pressure = -1;
    /**
     * -56 marks a temperature not yet read, while prevTemperature starts at -1. After a first
     * reading of 20, getPrevTemperature returns -56, not -1.
     */
    private int temperature = -56;
    private int prevPressure = -1;
    private int prevTemperature = -1;
    private int alarm;
    private int voltage;
    private int status;
    private int pressureMax;
    private int pressureMin;
    private int temperatureMax;
    /**
     * The strings start empty rather than null. If a setter stores null, JSONObject.put leaves
     * that member out of the saved tire, and loading the tire back throws.
     */
    private String brand = "";
    private String model = "";
    private String size = "";
    private String id = "";
    /**
     * Stays 0 until a stored measurement sets it.
     */
    private long date;

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        // Example: pressure -1, then set 800 gives prev -1; setting 800 again leaves prev at -1;
        // setting 790 gives prev 800.
        if (pressure != this.pressure) prevPressure = this.pressure;
        this.pressure = pressure;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        if (temperature != this.temperature) prevTemperature = this.temperature;
        this.temperature = temperature;
    }

    public int getPrevPressure() {
        return prevPressure;
    }

    public int getPrevTemperature() {
        return prevTemperature;
    }

    /** 1 means the tire is in alarm. */
    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPressureMax(int pressureMax) {
        this.pressureMax = pressureMax;
    }

    public void setPressureMin(int pressureMin) {
        this.pressureMin = pressureMin;
    }

    public void setTemperatureMax(int temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /** The date of the last stored measurement, as returned by mServiceWork.saveMeasure. */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
