/*
 * Holds one tire sensor reading; pressure limits start at -1, isNew starts true.
 */
package com.sydaro.tktpms.Response;

public class ResponseSensorInfo extends Response {
    public int pos;
    public int pressure;
    public int alarm;
    public int temperature;
    public int voltage;
    public int pressureMax = -1;
    public int pressureMin = -1;

    public boolean isNew = true;

    public long date;
}
