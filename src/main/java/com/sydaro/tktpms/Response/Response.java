/*
 * Empty abstract base that the parsed response data classes extend.
 */
package com.sydaro.tktpms.Response;

public abstract class Response {
}
