/*
 * Holds one integer axle formula value read from a trailer response.
 */
package com.sydaro.tktpms.Response;

public class ResponseAxleFormulaTrailer extends Response {
    public int axleFormula;
}
