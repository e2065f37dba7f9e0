package org.webrtc;

public class ab {
    /**
     * id
     */
    public String a;

    /**
     * type
     */
    public String b;

    /**
     * timestamp
     */
    public double c;

    /**
     * values
     */
    public a_2[] d;

    public static class a_2 {
        public String a;
        public String b;

        @Override
        public String toString() {
            return "[" + a + ": " + b + "]";
        }
    }

    @Override
    public String toString() {
        // d must be non-null, or the loop throws. Every value, including the last, is followed by
        // ", ".
        StringBuilder sb = new StringBuilder();

        sb.append("id: ").append(a);
        sb.append(", type: ").append(b);
        sb.append(", timestamp: ").append(c);
        sb.append(", values: ");

        for (int i = 0; i < d.length; i++) {
            sb.append(d[i].toString());
            sb.append(", ");
        }

        return sb.toString();
    }
}
