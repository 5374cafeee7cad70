/*
 * Shared constants for the app: string keys for intent extras, broadcasts and preferences, integer
 * codes for connection states, handler messages and requests, and enums for modes, units and
 * statuses. Every enum offers a static fromInteger that maps an int to a constant through a switch
 * and returns null for any int it does not list. For every enum except AXLES_MODE that int equals
 * the constant's declaration position, so fromInteger(e.ordinal()) gives back e. The two unit
 * enums also map the same ints to display labels through fromIntegerToString.
 */
package com.sydaro.tktpms;

public class IncludeFile {
    /**
     * Each of these keys holds its own name as its value; the value, not the constant's name, is
     * what the reading side must match.
     */
    public final static String MSG = "MSG";
    public final static String MSG_MODE_SEND = "MSG_MODE_SEND";
    public final static String SENSOR_COMMAND = "SENSOR_COMMAND";
    public final static String SENSOR_POSITION = "SENSOR_POSITION";

    /**
     * Here connected is 0 and disconnected is 1, while BT_CONNECTED below is 1, so a value from
     * one group must not be compared against the other.
     */
    public final static int DEVICE_CONNECTED = 0;
    public final static int DEVICE_DISCONNECTED = 1;

    /**
     * The numbers run none 0, connected 1, connecting 2, which differs from
     * serviceConnectionState, where fromInteger(1) is STATE_CONNECTING and fromInteger(2) is
     * STATE_CONNECTED.
     */
    public static final int BT_CONNECTED = 1;
    public static final int BT_CONNECTING = 2;        // now initiating an outgoing connection
    public static final int BT_NO_CONNECTING = 0;


    /**
     * STATE_LISTEN shares 1 with BT_CONNECTED and DEVICE_DISCONNECTED, so the group a value came
     * from must be known before it is read.
     */
    public final static int STATE_LISTEN = 1;     // now listening for incoming connections
    /**
     * This int is 5 and is unrelated to the enum constant serviceConnectionState.STATE_ALARM,
     * which fromInteger(3) returns; inside that enum the bare name STATE_ALARM resolves to the
     * enum constant, not to this field.
     */
    public final static int STATE_ALARM = 5;

    public final static int STATE_EVERYTHING_OK = 6;


    /**
     * The two action strings differ, so an intent filter that lists only one of them does not
     * receive broadcasts sent with the other.
     */
    public static final String BROADCAST_ACTION = "com.sydaro.tktpms";
    public static final String BROADCAST_ACTION2 = "com.sydaro2.tktpms";

    /**
     * Intent extras are looked up by exact, case-sensitive string, so the sending and receiving
     * code must both use these constants for the keys to match.
     */
    public static final String MESSAGE = "MESSAGE";
    public static final String PARAM_STATUS = "param_status";
    public static final String PARAM_DATA = "param_data";
    public static final String PARAM_TOAST = "param_toast";
    /**
     * The first and second tire positions use separate keys, so both can travel in one intent
     * without one value overwriting the other.
     */
    public static final String EXTRA_TIRE_POSITION  = "extra_tire_position";
    public static final String EXTRA_TIRE_POSITION2  = "extra_tire_position2";
    public static final String MESSAGE_BODY = "MESSAGE_BODY";

    public static final String INSPECTION_ID = "inspection_id";

    /**
     * ARG_TREAD_DEPTH and ARG_POSITION keep an upper-case suffix while ARG_MODE is all lower case;
     * the exact spelling is the key, so a retyped variant would not match.
     */
    public static final String ARG_TREAD_DEPTH = "arg_TREAD_DEPTH";
    public static final String ARG_POSITION = "arg_POSITION";
    public static final String ARG_MODE = "arg_mode";


    //Play Mute
    public static final String PLAYER_MUTE = "SENSOR_COMMAND";

    //PREF
    public final static String PREF_DATA_VIEW = "pref_data_view";
    public final static String PREF_TEMPERATURE_DIM = "pref_temperature_dim";
    public final static String PREF_PRESSURE_DIM = "pref_pressure_dim";
    public final static String PREF_HORIZONTAL_VIEW = "pref_horizontal_view";
    /**
     * Preference lookups are by exact string, so these upper-case values, like the FIRST_CONNECT
     * keys below, are different keys from any lower-case spelling.
     */
    public final static String PREF_TIRE_CURRENT_POSITION = "PREF_TIRE_CURRENT_POSITION";
    public final static String PREF_TIRE_SECOND_POSITION = "PREF_TIRE_SECOND_POSITION";
    /**
     * Each trailer slot, the unnumbered one and 1 to 3, has its own connect and auto-connect key,
     * so a setting stored for one trailer never overwrites another's.
     */
    public final static String PREF_TRAILER_CONNECT = "pref_trailer_connect";
    public final static String PREF_TRAILER_CONNECT_AUTO = "pref_trailer_connect_auto";
    public final static String PREF_TRAILER1_CONNECT = "pref_trailer1_connect";
    public final static String PREF_TRAILER1_CONNECT_AUTO = "pref_trailer1_connect_auto";
    public final static String PREF_TRAILER1_FIRST_CONNECT = "PREF_TRAILER1_FIRST_CONNECT";
    public final static String PREF_TRAILER2_CONNECT = "pref_trailer2_connect";
    public final static String PREF_TRAILER2_CONNECT_AUTO = "pref_trailer2_connect_auto";
    public final static String PREF_TRAILER3_CONNECT = "pref_trailer3_connect";
    public final static String PREF_TRAILER3_CONNECT_AUTO = "pref_trailer3_connect_auto";
    /**
     * MODE_SERVICE_START sits among the preference keys but, like MSG, holds its own name as its
     * value.
     */
    public static final String MODE_SERVICE_START = "MODE_SERVICE_START";
    public final static String PREF_TRAILER2_FIRST_CONNECT = "PREF_TRAILER2_FIRST_CONNECT";
    public final static String PREF_TRAILER3_FIRST_CONNECT = "PREF_TRAILER3_FIRST_CONNECT";


    /**
     * Connection state coded 0 to 3 in declaration order.
     */
    public enum serviceConnectionState {
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_ALARM;

        /**
         * Example: fromInteger(2) returns STATE_CONNECTED; 4 or any negative int falls through the
         * switch and returns null, so callers must check for null before using the result, as with
         * every fromInteger in this class.
         */
        public static serviceConnectionState fromInteger(int x) {
            switch (x) {
                case 0:
                    return STATE_DISCONNECTED;
                case 1:
                    return STATE_CONNECTING;
                case 2:
                    return STATE_CONNECTED;
                case 3:
                    return STATE_ALARM;
            }
            return null;
        }
    }

    /**
     * fromInteger(1) returns PKG_MEASURE, and any int outside 0 to 3 returns null.
     */
    public enum packageType {
        PKG_MAC,
        PKG_MEASURE,
        PKG_NUMBER1,
        PKG_NUMBER2;

        public static packageType fromInteger(int x) {
            switch (x) {
                case 0:
                    return PKG_MAC;
                case 1:
                    return PKG_MEASURE;
                case 2:
                    return PKG_NUMBER1;
                case 3:
                    return PKG_NUMBER2;
            }
            return null;
        }
    }

    /**
     * Codes 0 to 3, with SERVICE_WRITE_BYTE last, so fromInteger(3) returns it.
     */
    public enum Mode_Service_Work {
        SERVICE_START,
        SERVICE_WRITE,
        SERVICE_MUTE,
        SERVICE_WRITE_BYTE;

        public static Mode_Service_Work fromInteger(int x) {
            switch (x) {
                case 0:
                    return SERVICE_START;
                case 1:
                    return SERVICE_WRITE;
                case 2:
                    return SERVICE_MUTE;
                case 3:
                    return SERVICE_WRITE_BYTE;
            }
            return null;
        }
    }

    /**
     * Only three constants, so only 0, 1 and 2 map; fromInteger(3) already returns null.
     */
    public enum Mode_Service_Start {
        SENSOR_READ,
        SENSOR_LEARN,
        SENSOR_WRITE;

        public static Mode_Service_Start fromInteger(int x) {
            switch (x) {
                case 0:
                    return SENSOR_READ;
                case 1:
                    return SENSOR_LEARN;
                case 2:
                    return SENSOR_WRITE;
            }
            return null;
        }
    }


    //blackBox
    public enum Mode_Service_BlackBox {
        SERVICE_CHANGE_DRIVER_NAME,
        SERVICE_UPDATE_DATA,
        SERVICE_UPDATE_SCHEME_TRUCK,
        SERVICE_UPDATE_SCHEME_TRAILER1,
        SERVICE_UPDATE_SCHEME_TRAILER2,
        SERVICE_UPDATE_TRAIN_DESIGN,
        SERVICE_UPDATE_INSPECTION,
        SERVICE_CHECK_UPDATES,
        SERVICE_GET_UPDATE,
        SERVICE_GET_RECEIVER_ID,
        SERVICE_RECEIVER_VERSION,
        SERVICE_UPDATE_SCHEME_TRAILER3,
        SERVICE_GET_APP_LAST_VERSION;

        /**
         * Thirteen constants mapped 0 to 12 in declaration order; SERVICE_UPDATE_SCHEME_TRAILER3
         * is 11, after SERVICE_RECEIVER_VERSION rather than beside the other scheme updates, so a
         * new constant must be appended and given the next case to keep the mapping equal to
         * ordinal().
         */
        public static Mode_Service_BlackBox fromInteger(int x) {
            switch (x) {
                case 0:
                    return SERVICE_CHANGE_DRIVER_NAME;
                case 1:
                    return SERVICE_UPDATE_DATA;
                case 2:
                    return SERVICE_UPDATE_SCHEME_TRUCK;
                case 3:
                    return SERVICE_UPDATE_SCHEME_TRAILER1;
                case 4:
                    return SERVICE_UPDATE_SCHEME_TRAILER2;
                case 5:
                    return SERVICE_UPDATE_TRAIN_DESIGN;
                case 6:
                    return SERVICE_UPDATE_INSPECTION;
                case 7:
                    return SERVICE_CHECK_UPDATES;
                case 8:
                    return SERVICE_GET_UPDATE;
                case 9:
                    return SERVICE_GET_RECEIVER_ID;
                case 10:
                    return SERVICE_RECEIVER_VERSION;
                case 11:
                    return SERVICE_UPDATE_SCHEME_TRAILER3;
                case 12:
                    return SERVICE_GET_APP_LAST_VERSION;

            }
            return null;
        }
    }

    /**
     * TRAILER1 is 0, so each code is one below the number in the constant's name: fromInteger(2)
     * returns TRAILER3.
     */
    public enum trailerType {
        TRAILER1,
        TRAILER2,
        TRAILER3;

        public static trailerType fromInteger(int x) {
            switch (x) {
                case 0:
                    return TRAILER1;
                case 1:
                    return TRAILER2;
                case 2:
                    return TRAILER3;
            }
            return null;
        }
    }

    public enum PRESSURE_DIMENSIONS {
        KG,
        KPA,
        PSI,
        BAR;

        /**
         * Uses the same numbering as fromIntegerToString, so for any x from 0 to 3 the label
         * matches the constant; for example 1 gives KPA here and "kPa" there.
         */
        public static PRESSURE_DIMENSIONS fromInteger(int x) {
            switch (x) {
                case 0:
                    return KG;
                case 1:
                    return KPA;
                case 2:
                    return PSI;
                case 3:
                    return BAR;
            }
            return null;
        }

        /**
         * Returns a display label rather than the constant's name, with mixed case such as "kPa";
         * ints outside 0 to 3 return null, which string concatenation would print as the text
         * null.
         */
        public static String fromIntegerToString(int x) {
            switch (x) {
                case 0:
                    return "kg";
                case 1:
                    return "kPa";
                case 2:
                    return "psi";
                case 3:
                    return "bar";
            }
            return null;
        }
    }

    public enum TEMPERATURE_DIMENSIONS {
        CELSIUS,
        FAHRENHEIT;

        /**
         * 0 is CELSIUS and 1 is FAHRENHEIT; any other int returns null.
         */
        public static TEMPERATURE_DIMENSIONS fromInteger(int x) {
            switch (x) {
                case 0:
                    return CELSIUS;
                case 1:
                    return FAHRENHEIT;
            }
            return null;
        }

        public static String fromIntegerToString(int x) {
            switch (x) {
                case 0:
                    return "\u00B0C";
                case 1:
                    return "\u00B0F";
            }
            return null;
        }
    }

    /**
     * Six modes coded 0 to 5; TRAILER2 and TRAILER3 come after RETRANSMITTER, so fromInteger(4)
     * returns TRAILER2, not a value next to TRAILER.
     */
    public enum WORK_MODE {
        CAR_NOT_USE,
        TRUCK,
        TRAILER,
        RETRANSMITTER,
        TRAILER2,
        TRAILER3;

        public static WORK_MODE fromInteger(int x) {
            switch (x) {
                case 0:
                    return CAR_NOT_USE;
                case 1:
                    return TRUCK;
                case 2:
                    return TRAILER;
                case 3:
                    return RETRANSMITTER;
                case 4:
                    return TRAILER2;
                case 5:
                    return TRAILER3;
            }
            return null;
        }
    }

    public enum AXLES_MODE {
        ONLY_TIRE_VIEW,
        ONLY_TIRE_CLICK,
        ONLY_TIRE_CLICK_VERT,
        VIEW_CLICK,
        ONLY_TIRE_CLICK_DOUBLE,
        INSPECTION;

        /**
         * Unlike the other enums, this switch skips constants: 1 returns ONLY_TIRE_CLICK_VERT,
         * whose ordinal is 2, 2 returns VIEW_CLICK (ordinal 3) and 3 returns
         * ONLY_TIRE_CLICK_DOUBLE (ordinal 4); ONLY_TIRE_CLICK and INSPECTION are never returned,
         * and fromInteger(e.ordinal()) does not give e back.
         */
        public static AXLES_MODE fromInteger(int x) {
            switch (x) {
                case 0:
                    return ONLY_TIRE_VIEW;
                case 1:
                    return ONLY_TIRE_CLICK_VERT;
                case 2:
                    return VIEW_CLICK;
                case 3:
                    return ONLY_TIRE_CLICK_DOUBLE;
            }
            return null;
        }
    }




    /**
     * fromInteger(2) returns NoData and 3 returns Battery; anything outside 0 to 3 gives null.
     */
    public enum TireStatus {
        Normal,
        Alarm,
        NoData,
        Battery,
        ;

        public static TireStatus fromInteger(int x) {
            switch (x) {
                case 0:
                    return Normal;
                case 1:
                    return Alarm;
                case 2:
                    return NoData;
                case 3:
                    return Battery;
            }
            return null;
        }
    }



    /**
     * NONE is 0, SSP 1 and BLE 2; ints outside that range give null, which is distinct from NONE.
     */
    public enum BT_MODE {
        NONE,
        SSP,
        BLE;

        public static BT_MODE fromInteger(int x) {
            switch (x) {
                case 0:
                    return NONE;
                case 1:
                    return SSP;
                case 2:
                    return BLE;
            }
            return null;
        }
    }

    /*
  handler message
   */
    public static final int MESSAGE_DEFAULT = 0;
    /**
     * Handler message codes 0 to 3 run in sequence, and the later group resumes at 5.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DATA_RECEIVED = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DATA_SENT_TO_CLOUD = 29;

    /**
     * TPMS_DATA_SEND and REQUEST_ENABLE_BT are both 2, as is MESSAGE_DATA_RECEIVED, so one switch
     * cannot list codes from both groups as separate cases.
     */
    public final static int TPMS_DATA_SEND = 2;
    public final static int REQUEST_CONNECT_DEVICE = 1;
    public final static int REQUEST_ENABLE_BT = 2;

    public final static int REQUEST_CHANGE_AXLES = 3;

    /**
     * Codes 5 through 19 run without gaps; 20 to 31 continue below, with 32 placed in the middle
     * of the list.
     */
    public static final int MESSAGE_TOAST = 5;
    public final static int MESSAGE_NEW_SENSOR = 6;
    public final static int MESSAGE_AXLE_SCHEME_UPDATED = 7;
    public final static int MESSAGE_NEW_TRAILER = 8;
    public final static int MESSAGE_TRAILER_CONNECTION_UPDATED = 9;
    public final static int MESSAGE_SETTINGS_UPDATED = 10;
    public final static int MESSAGE_WRONG_PINCODE = 11;
    public final static int MESSAGE_PINCODE_CHANGED = 12;
    public final static int MESSAGE_BT_NAME_CHANGED = 13;

    public final static int MESSAGE_RESET_ENABLED = 14;
    public final static int MESSAGE_LEARNING_MODE_ENABLED = 15;
    public final static int MESSAGE_LEARNING_MODE_DISABLED = 16;
    public final static int MESSAGE_POSITIONS_CHANGED = 17;
    public final static int MESSAGE_SELECTED_TRAILER = 18;
    public final static int MESSAGE_NEW_TRAILER_V2 = 19;
    /**
     * 32 is the highest code here and sits out of sequence with its neighbours; the string
     * constant that follows is a key, not a handler code.
     */
    public final static int MESSAGE_CLEAR_SENSOR_INFO = 32;
    public final static String MESSAGE_CLEAR_SENSOR_INFO_POSITION = "MSG_CLR_SENSOR_INFO_POS";
    public final static int MESSAGE_NEW_BLE_DEVICE = 20;
    public final static int MESSAGE_BLE_STATUS = 21;
    public final static int MESSAGE_BLE_DEVICE_FINDED = 22;
    public final static int MESSAGE_RIGHT_PINCODE = 23;
    /**
     * One received-data code per source, truck and trailers 1 to 3, at 24, 25, 26 and 31, so
     * trailer 3's code does not follow trailer 2's.
     */
    public final static int MESSAGE_DATA_RECEIVED_TRUCK = 24;
    public final static int MESSAGE_DATA_RECEIVED_TRAILER1 = 25;
    public final static int MESSAGE_DATA_RECEIVED_TRAILER2 = 26;
    public final static int MESSAGE_DATA_ALARMA_ENABLE = 27;
    public final static int MESSAGE_DATA_ALARMA_DISABLE = 28;
    public final static int MESSAGE_DATA_SENSORS_ID = 29;
    public final static int MESSAGE_FLASH_BLOCK_FINISHED = 30;
    public final static int MESSAGE_DATA_RECEIVED_TRAILER3 = 31;



}
