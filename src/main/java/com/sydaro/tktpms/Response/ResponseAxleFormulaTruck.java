/*
 * Holds a truck axle count plus a list of integer axle types.
 */
package com.sydaro.tktpms.Response;

import java.util.ArrayList;

public class ResponseAxleFormulaTruck extends Response {
    public int axleCount;

    public ArrayList<Integer> axleTypeArray = new ArrayList<>();
}
