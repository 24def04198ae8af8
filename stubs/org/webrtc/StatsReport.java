/*
 * Stand-in for org.webrtc.StatsReport (the WebRTC Android library, whose native code does not run
 * on this JVM): one legacy ("goog") statistics report, a typed list of name/value pairs.
 */
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String type;
    public final Value[] values;

    /**
     * Unlike the library's StatsReport, this stub has no id or timestamp fields.
     */
    public StatsReport(String type, Value[] values) {
        this.type = type;
        this.values = values;
    }
}
