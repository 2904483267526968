/*
 * Holds a list of integer values with a start and an end time, as plain fields with accessors. The
 * list is stored and returned as given, and it is null until setValues is called.
 */
package app.common.tlv;

import java.util.List;

public class SampleWindow {
    public long startTime;

    public long endTime;

    public List<Integer> values;

    public List<Integer> getValues() {

        return values;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
