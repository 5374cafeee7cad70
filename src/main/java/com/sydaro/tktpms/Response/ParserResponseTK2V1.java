package com.sydaro.tktpms.Response;

import features.ResponseCommand;

/**
 * Data class for describe Response from TK2 v.1 with set commands
 */
public class ParserResponseTK2V1 {
    public ResponseCommand command;
    /**
     * length and crc are Java signed bytes, so values above 0x7F read as negative unless masked
     * with 0xFF.
     */
    public byte length;
    public byte[] body;
    public byte crc;
}
