/*
 * Models a tag label with an id, a name, a hot flag and a list position. It provides factories for
 * the built-in label lists, JSON parsing, merging server labels into an existing list, and change
 * detection. mergeLabels treats two labels as the same when either the id or the name (ignoring
 * case) matches, while hasChanged needs both to match before it counts a position as unchanged.
 * The parcel carries name, id, hot, position and timestamp but not selected, so a parcelled copy
 * comes back unselected.
 */
package com.soltera.pomaquy.member;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelInfo implements Parcelable {
    public static final Creator<LabelInfo> CREATOR = new Creator<LabelInfo>() {
        @Override
        public LabelInfo createFromParcel(Parcel source) {
            return new LabelInfo(source);
        }

        @Override
        public LabelInfo[] newArray(int size) {
            return new LabelInfo[size];
        }
    };

    public long timestamp;

    public int id;

    public String name;

    public boolean hot;

    public int position;

    /**
     * Not written to the parcel, so it resets to false on every parcel round trip.
     */
    public boolean selected = false;

    public LabelInfo() {

    }

    protected LabelInfo(Parcel in) {
        name = in.readString();
        id = in.readInt();
        hot = in.readByte() != 0;
        position = in.readInt();
        timestamp = in.readLong();
    }

    /**
     * Leaves hot false and position 0.
     */
    public static LabelInfo createLabel(String name, int labelId) {
        LabelInfo label = new LabelInfo();
        label.name = name;
        label.id = labelId;
        return label;
    }

    public static LabelInfo createHotLabel(String name, int labelId, boolean hot) {
        LabelInfo label = new LabelInfo();
        label.name = name;
        label.id = labelId;
        label.hot = hot;
        return label;
    }

    /**
     * Reads only id and name; the other fields keep their defaults, so position stays 0.
     */
    public static LabelInfo fromJson(JSONObject object) throws JSONException {
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.id = object.getInt("id");
        labelInfo.name = object.getString("name");
        return labelInfo;
    }

    // 最热标签
    public static List<LabelInfo> hotLabels() {
        // Builds a new one-element list holding the id -1 entry, which is also the first entry of
        // pinnedLabels and allLabels.
        List<LabelInfo> pinnedList = new ArrayList<>();
        pinnedList.add(LabelInfo.createHotLabel("热门", -1, true));
        return pinnedList;
    }

    /**
     * Appends to oldLabels each new label whose id and name both differ from every old label, and
     * gives the added labels positions counting up from the old size. For example, with 5 old
     * labels, two kept new labels get positions 5 and 6. newLabels is pruned in place, and
     * duplicates within newLabels itself are all kept. A null or empty newLabels returns oldLabels
     * unchanged, and a null oldLabels returns null. Old labels must have non-null names.
     */
    public static List<LabelInfo> mergeLabels(Context context, List<LabelInfo> oldLabels, List<LabelInfo> newLabels) {
        if (newLabels != null && !newLabels.isEmpty()) {
            if (oldLabels != null) {
                // 依次检查新列表中的元素是否与旧列表存在；是：跳过；否：添加到旧列表
                for (LabelInfo oldLabel : oldLabels) {
                    for (Iterator<LabelInfo> iterator = newLabels.iterator(); iterator.hasNext(); ) {
                        LabelInfo newLabel = iterator.next();
                        if (oldLabel.id == newLabel.id || oldLabel.name.equalsIgnoreCase(newLabel.name))
                            iterator.remove();
                    }
                }
                if (!newLabels.isEmpty()) {
                    // oldLabels.size() is read before addAll, so it is the number of old labels.
                    for (int i = 0; i < newLabels.size(); ++i)
                        newLabels.get(i).position = oldLabels.size() + i;
                }
                oldLabels.addAll(newLabels);
            } else {
                oldLabels = null;
            }
        }
        return oldLabels;
    }

    /**
     * Returns true when newLabelList is non-null and oldLabelList is null, the sizes differ, or
     * any index holds labels with different ids or names that differ ignoring case. Order counts,
     * so the same labels reordered count as changed. A null newLabelList gives false.
     */
    public static boolean hasChanged(List<LabelInfo> newLabelList, List<LabelInfo> oldLabelList) {
        if (newLabelList != null) {
            if (oldLabelList != null && newLabelList.size() == oldLabelList.size()) {
                for (int i = 0; i < oldLabelList.size(); ++i) {
                    LabelInfo oldLabel = oldLabelList.get(i);
                    LabelInfo newLabel = newLabelList.get(i);
                    if (newLabel.id != oldLabel.id || !newLabel.name.equalsIgnoreCase(oldLabel.name)) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 必现的预定义标签，如热门、搞笑等
     *
     * @return 标签列表
     */
    public static List<LabelInfo> pinnedLabels() {
        // Each call builds a fresh list with hot true on all seven entries, so callers may change
        // it without affecting later calls.
        List<LabelInfo> pinnedList = new ArrayList<>();
        pinnedList.add(LabelInfo.createHotLabel("热门", -1, true));
        pinnedList.add(LabelInfo.createHotLabel("搞笑", 538, true));
        pinnedList.add(LabelInfo.createHotLabel("酷炫", 1130, true));
        pinnedList.add(LabelInfo.createHotLabel("美女", 992, true));
        pinnedList.add(LabelInfo.createHotLabel("糗事", 1133, true));
        pinnedList.add(LabelInfo.createHotLabel("汪星人", 529, true));
        pinnedList.add(LabelInfo.createHotLabel("喵星人", 497, true));
        return pinnedList;
    }

    public static List<LabelInfo> allLabels() {
        // Only the first entry has hot true. The two entries from createLabel at the end also have
        // hot false, and no entry has a position set.
        List<LabelInfo> labelList = new ArrayList<>();
        labelList.add(LabelInfo.createHotLabel("热门", -1, true));

        labelList.add(LabelInfo.createHotLabel("搞笑", 538, false));
        labelList.add(LabelInfo.createHotLabel("酷炫", 1130, false));
        labelList.add(LabelInfo.createHotLabel("美女", 992, false));
        labelList.add(LabelInfo.createHotLabel("糗事", 1133, false));
        labelList.add(LabelInfo.createHotLabel("汪星人", 529, false));
        labelList.add(LabelInfo.createHotLabel("喵星人", 497, false));
        labelList.add(LabelInfo.createHotLabel("恶作剧", 1221, false));
        labelList.add(LabelInfo.createHotLabel("作死", 1033, false));
        labelList.add(LabelInfo.createHotLabel("汽车", 1804, false));
        labelList.add(LabelInfo.createHotLabel("童趣", 1236, false));
        labelList.add(LabelInfo.createHotLabel("大熊猫", 575, false));
        labelList.add(LabelInfo.createHotLabel("红包", 825, false));
        labelList.add(LabelInfo.createHotLabel("LOL", 2068, false));

        labelList.add(LabelInfo.createLabel("竖中指", 447));
        labelList.add(LabelInfo.createLabel("创意", 1032));
        return labelList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeByte(hot ? (byte) 1 : (byte) 0);
        dest.writeInt(position);
        dest.writeLong(timestamp);
    }
}
