package com.sydaro.tktpms.Parser;

/**
 * Parser for version 9 of the receiver data.
 */
public class ParserV9 extends Parser {
}
