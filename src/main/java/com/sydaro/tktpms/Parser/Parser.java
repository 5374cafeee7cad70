package com.sydaro.tktpms.Parser;

/**
 * Empty base type of the receiver data parsers; a parser is told apart only by its subclass.
 */
public abstract class Parser {
}
