/*
 * Integer-coded enums for call media, call state and call engine, each pairing a constant with the
 * int written to a Parcel. fromValue reverses getValue by a linear search over values(). Codes
 * start at 1, and an unknown code makes fromValue return null rather than a default, so decoded
 * fields can be null.
 */
package com.aldelin.calllib;

public class CallTypes {
    public enum CallMediaType {
        AUDIO(1),
        VIDEO(2);
        private int value;

        CallMediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, fromValue(2) returns VIDEO, while fromValue(0) or fromValue(3) returns
         * null.
         */
        public static CallMediaType fromValue(int value) {
            for (CallMediaType type : CallTypes.CallMediaType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum CallState {
        OUTGOING(1),
        INCOMING(2),
        RINGING(3),
        CONNECTED(4),
        IDLE(5);
        private int value;

        CallState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 1 to 5 map to OUTGOING through IDLE in declaration order; any other code gives
         * null.
         */
        public static CallState fromValue(int value) {
            for (CallState state : CallState.values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }

    public enum CallEngineType{
        ENGINE_TYPE_AGORA(1),
        ENGINE_TYPE_RONG(2),
        ENGINE_TYPE_VOIP(3);
        private int value;

        CallEngineType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 1 to 3 map to the three engines; anything else gives null, as with the other two
         * enums.
         */
        public static CallEngineType fromValue(int value) {
            for (CallEngineType type : CallEngineType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

}
