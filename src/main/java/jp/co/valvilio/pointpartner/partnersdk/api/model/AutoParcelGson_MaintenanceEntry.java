/*
 * Holds an immutable maintenance notice made of four strings: text, start time, end time and link.
 * Gson reads it from JSON, where @SerializedName maps the keys start_datetime and end_datetime
 * onto startTime and endTime, and Android can pass it through a Parcel. The Parcel constructor and
 * the nested Builder both end in the four-argument constructor, which rejects nulls. That is why
 * equals, hashCode and toString call methods on the fields with no null guards. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package jp.co.valvilio.pointpartner.partnersdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

import com.google.gson.annotations.SerializedName;

final class AutoParcelGson_MaintenanceEntry extends MaintenanceEntry {

    /**
     * Android's Parcelable machinery looks up this static field to rebuild instances.
     * createFromParcel hands the Parcel to the private constructor, and newArray only sizes a
     * typed array.
     */
    public static final Parcelable.Creator<AutoParcelGson_MaintenanceEntry> CREATOR =
            new Parcelable.Creator<AutoParcelGson_MaintenanceEntry>() {
                @Override
                public AutoParcelGson_MaintenanceEntry createFromParcel(final Parcel in) {
                    return new AutoParcelGson_MaintenanceEntry(in);
                }

                @Override
                public AutoParcelGson_MaintenanceEntry[] newArray(final int size) {
                    return new AutoParcelGson_MaintenanceEntry[size];
                }
            };

    /**
     * Class loader handed to every readValue call in the Parcel constructor.
     */
    private static final ClassLoader CL = AutoParcelGson_MaintenanceEntry.class
            .getClassLoader();

    private final String text;

    @SerializedName("start_datetime")
    private final String startTime;

    @SerializedName("end_datetime")
    private final String endTime;

    private final String link;

    /**
     * Reads the values in the same order writeToParcel writes them: text, startTime, endTime,
     * link. Changing the order on one side only would silently swap fields after unparcelling. A
     * null read back here fails in the delegated constructor with NullPointerException.
     */
    private AutoParcelGson_MaintenanceEntry(final Parcel in) {
        this(
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL)
        );
    }

    private AutoParcelGson_MaintenanceEntry(
            final String text,
            final String startTime,
            final String endTime,
            final String link
    ) {
        // Fields are checked one by one in declaration order, so the first null decides the
        // message. For example, a null startTime and a null link give "Null startTime".
        if (text == null) {
            throw new NullPointerException("Null text");
        }
        this.text = text;
        if (startTime == null) {
            throw new NullPointerException("Null startTime");
        }
        this.startTime = startTime;
        if (endTime == null) {
            throw new NullPointerException("Null endTime");
        }
        this.endTime = endTime;
        if (link == null) {
            throw new NullPointerException("Null link");
        }
        this.link = link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any MaintenanceEntry and compares through its getters, so another implementation
        // holding equal strings counts as equal. This side's fields are never null after
        // construction, so only the argument's values could be null.
        if (o instanceof MaintenanceEntry) {
            MaintenanceEntry that = (MaintenanceEntry) o;
            return (this.text.equals(that.getText()))
                    && (this.startTime.equals(that.getStartTime()))
                    && (this.endTime.equals(that.getEndTime()))
                    && (this.link.equals(that.getLink()));
        }
        return false;
    }

    @Override
    public String getEndTime() {
        return endTime;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying by 1000003 and then XORing its hash, in the same
        // order equals compares them. The first step gives 1000003 ^ text.hashCode(). Int overflow
        // just wraps, which only spreads the bits.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= text.hashCode();
        h$ *= 1000003;
        h$ ^= startTime.hashCode();
        h$ *= 1000003;
        h$ ^= endTime.hashCode();
        h$ *= 1000003;
        h$ ^= link.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "MaintenanceEntry{"
                + "text=" + text + ", "
                + "startTime=" + startTime + ", "
                + "endTime=" + endTime + ", "
                + "link=" + link
                + "}";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeValue tags each value with its type, so readValue can restore it. These four calls,
        // in this order, are the whole parcel layout.
        dest.writeValue(text);
        dest.writeValue(startTime);
        dest.writeValue(endTime);
        dest.writeValue(link);
    }

    /**
     * Tracks which properties were set with propertySet bits: 0 is text, 1 startTime, 2 endTime, 3
     * link. A setter marks its bit even when given null, so such a build passes the count check
     * and then fails in the constructor with NullPointerException.
     */
    static final class Builder extends MaintenanceEntry.Builder {

        private final BitSet propertySet = new BitSet();

        private String text;
        private String startTime;
        private String endTime;
        private String link;

        Builder() {
        }

        /**
         * Copies a source entry through the four setters, so all bits are set and build() succeeds
         * unless a getter returned null.
         */
        Builder(final MaintenanceEntry source) {
            text(source.getText());
            startTime(source.getStartTime());
            endTime(source.getEndTime());
            link(source.getLink());
        }

        @Override
        public MaintenanceEntry build() {
            // Fewer than four set bits means a property was never assigned. The loop lists each
            // unset name in bit order, so setting only text and link gives "Missing required
            // properties: startTime endTime".
            if (propertySet.cardinality() < 4) {
                String[] names = {
                        "text", "startTime", "endTime", "link"
                };
                StringBuilder missing = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    if (!propertySet.get(i)) {
                        missing.append(' ');
                        missing.append(names[i]);
                    }
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoParcelGson_MaintenanceEntry(
                    text,
                    startTime,
                    endTime,
                    link
            );
        }

        @Override
        public MaintenanceEntry.Builder endTime(final String endTime) {
            this.endTime = endTime;
            propertySet.set(2);
            return this;
        }

        @Override
        public MaintenanceEntry.Builder link(final String link) {
            this.link = link;
            propertySet.set(3);
            return this;
        }

        @Override
        public MaintenanceEntry.Builder startTime(final String startTime) {
            this.startTime = startTime;
            propertySet.set(1);
            return this;
        }

        @Override
        public MaintenanceEntry.Builder text(final String text) {
            this.text = text;
            propertySet.set(0);
            return this;
        }

    }

}
