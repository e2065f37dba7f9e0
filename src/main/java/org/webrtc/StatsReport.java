/*
 * Holds one statistics report as public fields: an id, a type, a timestamp and an array of
 * name/value pairs. toString renders the report as one line, with its header fields first and then
 * each pair in brackets.
 */
package org.webrtc;

public class StatsReport {
    public String id;

    public String type;

    public double timestamp;

    public Value[] values;

    public static class Value {
        public String name;
        public String value;

        @Override
        public String toString() {
            // A pair named bytes with value 10 prints as [bytes: 10]; string concatenation prints
            // a null name or value as null.
            return "[" + name + ": " + value + "]";
        }
    }

    @Override
    public String toString() {
        // values must be non-null, or the loop throws. Every value, including the last, is followed
        // by ", ".
        StringBuilder sb = new StringBuilder();

        sb.append("id: ").append(id);
        sb.append(", type: ").append(type);
        sb.append(", timestamp: ").append(timestamp);
        sb.append(", values: ");

        for (int i = 0; i < values.length; i++) {
            sb.append(values[i].toString());
            sb.append(", ");
        }

        return sb.toString();
    }
}
