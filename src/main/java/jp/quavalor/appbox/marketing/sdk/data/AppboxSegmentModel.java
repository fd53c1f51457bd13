/*
 * Holds the user's segment keys with their options and turns the options that are set into a map
 * from key id to value ids, all as strings. createSelectedValueMap walks every segment and asks
 * each one for its set value ids. Segment and Option can also travel through a Parcel, and each
 * class reads its fields back in exactly the order it writes them.
 */
package jp.quavalor.appbox.marketing.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's segments: each segment (key) offers options (values), some of them set.
 */
public class AppboxSegmentModel {
    public List<Segment> segments;

    public AppboxSegmentModel() {
        // Starts with an empty, mutable list, so createSelectedValueMap returns an empty map until
        // segments are added.
        this(new ArrayList<Segment>());
    }

    public AppboxSegmentModel(List<Segment> segments) {
        // The list is stored as given, not copied, so later changes to the caller's list show up
        // here; it must not be null for createSelectedValueMap to iterate it.
        this.segments = segments;
    }

    /**
     * The selection to send: each key id with the value ids of its set options.
     */
    public HashMap<String, String[]> createSelectedValueMap() {
        HashMap<String, String[]> map = new HashMap<>();
        for (Segment segment : segments) {
            List<String> values = new ArrayList<>();
            for (Integer valueId : segment.getSelectedValueIds()) {
                values.add(String.valueOf(valueId));
            }
            // A segment with no set options still gets its key, with an empty array; for example,
            // key 3 with options 7 and 9 set gives "3" -> ["7", "9"]. If two segments share a
            // keyId, the later one replaces the earlier in the map.
            map.put(String.valueOf(segment.keyId), values.toArray(new String[0]));
        }
        return map;
    }

    public static class Segment implements Parcelable {
        public int keyId;
        public String name;
        public boolean isMultiple;
        /**
         * Begins empty because the Parcel constructor fills this same list in place with
         * readTypedList.
         */
        public List<Option> options = new ArrayList<>();

        public Segment() {
        }

        protected Segment(Parcel in) {
            keyId = in.readInt();
            name = in.readString();
            // Booleans travel as 1 or 0 ints, and the read order must match writeToParcel: keyId,
            // name, isMultiple, options.
            isMultiple = in.readInt() == 1;
            in.readTypedList(options, Option.CREATOR);
        }

        /**
         * Keeps the order of the options; only those with isSet are included.
         */
        public List<Integer> getSelectedValueIds() {
            List<Integer> ids = new ArrayList<>();
            for (Option option : options) {
                if (option.isSet) {
                    ids.add(option.valueId);
                }
            }
            return ids;
        }

        public List<String> getSelectedLabels() {
            List<String> labels = new ArrayList<>();
            for (Option option : options) {
                if (option.isSet) {
                    labels.add(option.name);
                }
            }
            return labels;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(keyId);
            dest.writeString(name);
            dest.writeInt(isMultiple ? 1 : 0);
            // This must stay the last write, matching the readTypedList call in the Parcel
            // constructor.
            dest.writeTypedList(options);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Segment> CREATOR = new Creator<Segment>() {
            @Override
            public Segment createFromParcel(Parcel in) {
                return new Segment(in);
            }

            @Override
            public Segment[] newArray(int size) {
                return new Segment[size];
            }
        };
    }

    public static class Option implements Parcelable {
        public int keyId;
        public int valueId;
        public String name;
        public boolean isSet;
        public boolean isDefault;

        public Option() {
        }

        protected Option(Parcel in) {
            keyId = in.readInt();
            valueId = in.readInt();
            name = in.readString();
            // The two flags are read in the same order writeToParcel writes them, after keyId,
            // valueId and name.
            isSet = in.readInt() == 1;
            isDefault = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(keyId);
            dest.writeInt(valueId);
            dest.writeString(name);
            dest.writeInt(isSet ? 1 : 0);
            dest.writeInt(isDefault ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Option> CREATOR = new Creator<Option>() {
            @Override
            public Option createFromParcel(Parcel in) {
                return new Option(in);
            }

            @Override
            public Option[] newArray(int size) {
                return new Option[size];
            }
        };
    }
}
