package co.galveren.e2care_foodbank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RecordObj {
    private int id;
    private String appID;
    private String loginID;
    /**
     * A boxed Float, so it stays null until setWeight is called.
     */
    private Float weight;
    private int isKg;
    private int nonSync;
    /**
     * The three dates are plain strings, stored and returned as given; nothing here parses or
     * checks their format.
     */
    private String recordDate;
    private String createDate;
    private String updateDate;
    private int gender;


    private Boolean mError = false;

    /**
     * Iteration over these maps follows HashMap order, not the order of insertion or of the
     * numeric keys.
     */
    private HashMap<String, FoodItem> mBreakfastList = new HashMap<>();        // Breakfast = a
    private HashMap<String, FoodItem> mLightBreakList = new HashMap<>();       // Light Breakfast/Brunch = b
    private HashMap<String, FoodItem> mLunchList = new HashMap<>();            // Lunch = c
    private HashMap<String, FoodItem> mTeaList = new HashMap<>();              // Afternoon Tea = d
    private HashMap<String, FoodItem> mDinnerList = new HashMap<>();           // Dinner = e
    private HashMap<String, FoodItem> mNightSnackList = new HashMap<>();       // Night snack = f

    public List<FoodItem> getMealList(String mMealType){

        List<FoodItem> mItem = new ArrayList<>();
        HashMap<String, FoodItem> mList = new HashMap<>();

        // An unknown letter leaves mList as the new empty map, so an empty list is returned; a
        // null type makes the String switch throw a NullPointerException.
        switch (mMealType){
            case "a":
                mList = mBreakfastList;
                break;
            case "b":
                mList = mLightBreakList;
                break;
            case "c":
                mList = mLunchList;
                break;
            case "d":
                mList = mTeaList;
                break;
            case "e":
                mList = mDinnerList;
                break;
            case "f":
                mList = mNightSnackList;
                break;
            default:
                break;
        }

        // mList is the meal's own map, so the loop reads its live entries.
        for (String key : mList.keySet()) {
            RecordObj.FoodItem obj = mList.get(key);
            // Sets type on the stored items themselves, so the returned list shares objects with
            // this record and changes to them show here.
            obj.type = mMealType;
            mItem.add(obj);
        }

        return mItem;
    }

    /**
     * Returns the quantity text of the item with this id, compared ignoring case, in the given
     * meal, or "0" when the meal letter or item is absent. Example: a breakfast item "12" with qty
     * "2.0" gives "2.0" for ("a", "12").
     */
    public String checkSelection(String mType, String mItemID){
        HashMap<String, FoodItem> mList = new HashMap<>();

        switch (mType){
            case "a":
                mList = mBreakfastList;
                break;
            case "b":
                mList = mLightBreakList;
                break;
            case "c":
                mList = mLunchList;
                break;
            case "d":
                mList = mTeaList;
                break;
            case "e":
                mList = mDinnerList;
                break;
            case "f":
                mList = mNightSnackList;
                break;
            default:
                break;
        }

        for (String key : mList.keySet()) {
            RecordObj.FoodItem obj = mList.get(key);
            // If two entries share an id, the first in HashMap order wins.
            if (obj.id.equalsIgnoreCase(mItemID)){
                return obj.qty;
            }
        }

        return "0";
    }

    // Updates or removes (quantity 0) an item in the given meal, adding it when missing.
    // New entries take the first free numeric key, since removals leave gaps.
    public void updateData(String mType, String name, String mItemID, float mQty, String mUnit){
        Boolean mInRecord = false;
        switch (mType){
            case "a":
                // The explicit iterator allows removal during the loop; removing through the map
                // while a for-each loop runs would throw ConcurrentModificationException.
                for (Iterator<String> iterator = mBreakfastList.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    RecordObj.FoodItem obj = mBreakfastList.get(key);
                    // The loop does not stop at a match, so every entry with this id, ignoring
                    // case, is updated or removed.
                    if (obj.id.equalsIgnoreCase(mItemID)) {
                        if (mQty == 0) {
                            iterator.remove();
                        }else{
                            // String.valueOf(float) keeps a decimal part, so 2 is stored as "2.0"
                            // and 1.5 as "1.5".
                            obj.qty = String.valueOf(mQty);
                            mBreakfastList.put(key, obj);
                        }
                        mInRecord = true;
                    }
                }
                // A zero quantity for an item that is not present adds nothing.
                if (!mInRecord && mQty != 0) {
                    // Example: keys "0", "1" and "3", left after "2" was removed, give size 3; "3"
                    // is taken, so the new key is "4".
                    int index = mBreakfastList.size();
                    while (mBreakfastList.containsKey(String.valueOf(index))) {
                        index++;
                    }
                    FoodItem obj = new FoodItem();
                    obj.id = mItemID;
                    obj.name = name;
                    // name and unit are set only here; entries created by syncSelection or
                    // setSelection leave them null.
                    obj.qty = String.valueOf(mQty);
                    obj.unit = mUnit;
                    mBreakfastList.put(String.valueOf(index), obj);
                    mInRecord = true;
                }
                break;
            // Cases "b" to "f" repeat case "a", each on its own meal map, so any change to this
            // logic must be made in all six.
            case "b":
                for (Iterator<String> iterator = mLightBreakList.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    RecordObj.FoodItem obj = mLightBreakList.get(key);
                    if (obj.id.equalsIgnoreCase(mItemID)) {
                        if (mQty == 0) {
                            iterator.remove();
                        }else{
                            obj.qty = String.valueOf(mQty);
                            mLightBreakList.put(key, obj);
                        }
                        mInRecord = true;
                    }
                }
                if (!mInRecord && mQty != 0) {
                    int index = mLightBreakList.size();
                    while (mLightBreakList.containsKey(String.valueOf(index))) {
                        index++;
                    }
                    FoodItem obj = new FoodItem();
                    obj.id = mItemID;
                    obj.name = name;
                    obj.qty = String.valueOf(mQty);
                    obj.unit = mUnit;
                    mLightBreakList.put(String.valueOf(index), obj);
                    mInRecord = true;
                }
                break;
            case "c":
                for (Iterator<String> iterator = mLunchList.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    RecordObj.FoodItem obj = mLunchList.get(key);
                    if (obj.id.equalsIgnoreCase(mItemID)) {
                        if (mQty == 0) {
                            iterator.remove();
                        }else{
                            obj.qty = String.valueOf(mQty);
                            mLunchList.put(key, obj);
                        }
                        mInRecord = true;
                    }
                }
                if (!mInRecord && mQty != 0) {
                    int index = mLunchList.size();
                    while (mLunchList.containsKey(String.valueOf(index))) {
                        index++;
                    }
                    FoodItem obj = new FoodItem();
                    obj.id = mItemID;
                    obj.name = name;
                    obj.qty = String.valueOf(mQty);
                    obj.unit = mUnit;
                    mLunchList.put(String.valueOf(index), obj);
                    mInRecord = true;
                }
                break;
            case "d":
                for (Iterator<String> iterator = mTeaList.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    RecordObj.FoodItem obj = mTeaList.get(key);
                    if (obj.id.equalsIgnoreCase(mItemID)) {
                        if (mQty == 0) {
                            iterator.remove();
                        }else{
                            obj.qty = String.valueOf(mQty);
                            mTeaList.put(key, obj);
                        }
                        mInRecord = true;
                    }
                }
                if (!mInRecord && mQty != 0) {
                    int index = mTeaList.size();
                    while (mTeaList.containsKey(String.valueOf(index))) {
                        index++;
                    }
                    FoodItem obj = new FoodItem();
                    obj.id = mItemID;
                    obj.name = name;
                    obj.qty = String.valueOf(mQty);
                    obj.unit = mUnit;
                    mTeaList.put(String.valueOf(index), obj);
                    mInRecord = true;
                }
                break;
            case "e":
                for (Iterator<String> iterator = mDinnerList.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    RecordObj.FoodItem obj = mDinnerList.get(key);
                    if (obj.id.equalsIgnoreCase(mItemID)) {
                        if (mQty == 0) {
                            iterator.remove();
                        }else{
                            obj.qty = String.valueOf(mQty);
                            mDinnerList.put(key, obj);
                        }
                        mInRecord = true;
                    }
                }
                if (!mInRecord && mQty != 0) {
                    int index = mDinnerList.size();
                    while (mDinnerList.containsKey(String.valueOf(index))) {
                        index++;
                    }
                    FoodItem obj = new FoodItem();
                    obj.id = mItemID;
                    obj.name = name;
                    obj.qty = String.valueOf(mQty);
                    obj.unit = mUnit;
                    mDinnerList.put(String.valueOf(index), obj);
                    mInRecord = true;
                }
                break;
            case "f":
                for (Iterator<String> iterator = mNightSnackList.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    RecordObj.FoodItem obj = mNightSnackList.get(key);
                    if (obj.id.equalsIgnoreCase(mItemID)) {
                        if (mQty == 0) {
                            iterator.remove();
                        }else{
                            obj.qty = String.valueOf(mQty);
                            mNightSnackList.put(key, obj);
                        }
                        mInRecord = true;
                    }
                }
                if (!mInRecord && mQty != 0) {
                    int index = mNightSnackList.size();
                    while (mNightSnackList.containsKey(String.valueOf(index))) {
                        index++;
                    }
                    FoodItem obj = new FoodItem();
                    obj.id = mItemID;
                    obj.name = name;
                    obj.qty = String.valueOf(mQty);
                    obj.unit = mUnit;
                    mNightSnackList.put(String.valueOf(index), obj);
                    mInRecord = true;
                }
                break;
            // Unknown meal letters change nothing.
            default:
                break;
        }
    }

    /**
     * True when any of the six meal maps holds at least one entry.
     */
    public Boolean foodInRecord(){
        if (mBreakfastList.size() > 0){
            return true;
        }
        if (mLightBreakList.size() > 0){
            return true;
        }
        if (mLunchList.size() > 0){
            return true;
        }
        if (mTeaList.size() > 0){
            return true;
        }
        if (mDinnerList.size() > 0){
            return true;
        }
        if (mNightSnackList.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * A non-static inner class: each instance keeps a reference to the RecordObj that created it,
     * so it can only be made through an instance, as in syncSelection.
     */
    public class FoodItem{
        /**
         * Meal letter; set only by getMealList and otherwise null.
         */
        public String type;
        /**
         * qty is kept as text, as written by updateData or read from a selection string.
         */
        public String id, name, qty, unit;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public int getIsKg() {
        return isKg;
    }

    public void setIsKg(int isKg) {
        this.isKg = isKg;
    }

    // Serialises all meals as "id_meal@qty!" entries.
    public String getSelection() {
        String food = "";

        for (String key : mBreakfastList.keySet()) {
            RecordObj.FoodItem obj = mBreakfastList.get(key);
            // An id containing "_", "@" or "!", or a qty containing "@" or "!", would not split
            // back into the same entry in syncSelection.
            food += obj.id + "_a" + "@" + obj.qty + "!";
        }

        for (String key : mLightBreakList.keySet()) {
            RecordObj.FoodItem obj = mLightBreakList.get(key);
            food += obj.id + "_b" + "@" + obj.qty + "!";
        }

        for (String key : mLunchList.keySet()) {
            RecordObj.FoodItem obj = mLunchList.get(key);
            food += obj.id + "_c" + "@" + obj.qty + "!";
        }

        for (String key : mTeaList.keySet()) {
            RecordObj.FoodItem obj = mTeaList.get(key);
            food += obj.id + "_d" + "@" + obj.qty + "!";
        }

        for (String key : mDinnerList.keySet()) {
            RecordObj.FoodItem obj = mDinnerList.get(key);
            food += obj.id + "_e" + "@" + obj.qty + "!";
        }

        for (String key : mNightSnackList.keySet()) {
            RecordObj.FoodItem obj = mNightSnackList.get(key);
            food += obj.id + "_f" + "@" + obj.qty + "!";
        }

        return food;
    }

    /**
     * Replaces all meals with the entries parsed from a string in getSelection's format. Only id
     * and qty are restored; name, unit and type stay null.
     */
    public void syncSelection(String selection){

        // Clearing first keeps the keys contiguous from "0", so the map size used below is always
        // an unused key.
        mBreakfastList.clear();
        mLightBreakList.clear();
        mLunchList.clear();
        mTeaList.clear();
        mDinnerList.clear();
        mNightSnackList.clear();

        // String.split drops trailing empty strings, so the final "!" yields no empty entry. An
        // empty selection gives one empty entry, which the checks skip; a null selection throws.
        String[] foodList = selection.split("!");
        String mQty = "";

        for (int i = 0; i < foodList.length; i++) {
            String[] row = foodList[i].split("@");
            // Malformed entries are skipped without notice. Example: "12_a@" splits into one part,
            // because the trailing empty part is dropped, and "12_a@2@3" splits into three, so
            // neither passes.
            if (row.length == 2 && !row[0].isEmpty() && !row[1].isEmpty()) {
                mQty = row[1];
                String[] item = row[0].split("_");
                if (item.length == 2 && !item[0].isEmpty() && !item[1].isEmpty()) {
                    RecordObj.FoodItem obj = new RecordObj.FoodItem();
                    obj.id = item[0];
                    obj.qty = mQty;

                    // Letters other than "a" to "f" match no case, so the entry is dropped.
                    switch (item[1]){
                        case "a":
                            int a_index = mBreakfastList.size();
                            mBreakfastList.put(String.valueOf(a_index), obj);
                            break;
                        case "b":
                            int b_index = mLightBreakList.size();
                            mLightBreakList.put(String.valueOf(b_index), obj);
                            break;
                        case "c":
                            int c_index = mLunchList.size();
                            mLunchList.put(String.valueOf(c_index), obj);
                            break;
                        case "d":
                            int d_index = mTeaList.size();
                            mTeaList.put(String.valueOf(d_index), obj);
                            break;
                        case "e":
                            int e_index = mDinnerList.size();
                            mDinnerList.put(String.valueOf(e_index), obj);
                            break;
                        case "f":
                            int f_index = mNightSnackList.size();
                            mNightSnackList.put(String.valueOf(f_index), obj);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same parsing as syncSelection, but nothing is cleared first, so entries are added to the
     * existing meals. As in updateData, the key is the first free one from the current size, so a
     * removal gap replaces no entry. Example: keys "0","2" give size 2, so the new key is "3".
     */
    public void setSelection(String selection){

        String[] foodList = selection.split("!");
        String mQty = "";

        for (int i = 0; i < foodList.length; i++) {
            String[] row = foodList[i].split("@");
            if (row.length == 2 && !row[0].isEmpty() && !row[1].isEmpty()) {
                mQty = row[1];
                String[] item = row[0].split("_");
                // Same checks as syncSelection, so the same malformed entries and unknown letters
                // are skipped; as there, only id and qty are set.
                if (item.length == 2 && !item[0].isEmpty() && !item[1].isEmpty()) {
                    RecordObj.FoodItem obj = new RecordObj.FoodItem();
                    obj.id = item[0];
                    obj.qty = mQty;

                    switch (item[1]){
                        case "a":
                            int a_index = mBreakfastList.size();
                            while (mBreakfastList.containsKey(String.valueOf(a_index))) {
                                a_index++;
                            }
                            mBreakfastList.put(String.valueOf(a_index), obj);
                            break;
                        case "b":
                            int b_index = mLightBreakList.size();
                            while (mLightBreakList.containsKey(String.valueOf(b_index))) {
                                b_index++;
                            }
                            mLightBreakList.put(String.valueOf(b_index), obj);
                            break;
                        case "c":
                            int c_index = mLunchList.size();
                            while (mLunchList.containsKey(String.valueOf(c_index))) {
                                c_index++;
                            }
                            mLunchList.put(String.valueOf(c_index), obj);
                            break;
                        case "d":
                            int d_index = mTeaList.size();
                            while (mTeaList.containsKey(String.valueOf(d_index))) {
                                d_index++;
                            }
                            mTeaList.put(String.valueOf(d_index), obj);
                            break;
                        case "e":
                            int e_index = mDinnerList.size();
                            while (mDinnerList.containsKey(String.valueOf(e_index))) {
                                e_index++;
                            }
                            mDinnerList.put(String.valueOf(e_index), obj);
                            break;
                        case "f":
                            int f_index = mNightSnackList.size();
                            while (mNightSnackList.containsKey(String.valueOf(f_index))) {
                                f_index++;
                            }
                            mNightSnackList.put(String.valueOf(f_index), obj);
                            break;
                    }
                }
            }
        }
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getNonSync() {
        return nonSync;
    }

    public void setNonSync(int nonSync) {
        this.nonSync = nonSync;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
