/*
 * Wraps the app's SQLite database, reached through MySQLiteHelper, to read and write the food
 * catalogue, daily food records, bookmarks, per-user custom food images and user photos. The
 * constructor reads the language code once from the "user_data" preferences, and mLang then
 * decides whether the localized queries use the English columns or the _cn columns. open() must
 * run before any other method, because every query and statement goes through the db field it
 * sets. Read methods run one query, walk the cursor from first row to after-last, copy columns by
 * position into the app's value objects and close the cursor. Most write methods catch any
 * exception, print it and return 0, null or false instead of throwing, and some inserts look up
 * the new row again to learn its id.
 */
package co.galveren.e2care_foodbank;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MySQLDataSource
{
    // Database fields
    private SQLiteDatabase db;
    /**
     * Holds the helper that opens the database; close() closes through it.
     */
    private MySQLiteHelper dbHelper;
    /**
     * Language code read once in the constructor. Only "en" (any case) selects the English columns
     * and any other value selects the _cn columns, so a preference changed later is not seen by an
     * existing instance.
     */
    private String mLang;

    /**
     * Opens no database here; callers must call open() before using any query or write method.
     */
    public MySQLDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);

        SharedPreferences preferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // When the key has never been stored, the default "en" makes every localized query use the
        // English columns.
        mLang = preferences.getString("localeControl", "en"); //assume English is default setting
    }

    public void open() {
        // Every method below dereferences db, so calling one before open() fails with a
        // NullPointerException.
        db = dbHelper.getReadableDatabase();
    }

    public void close() {
        // Closes the database through the helper. The db field still points at the closed
        // database, so open() must be called again before further use.
        dbHelper.close();
    }

    //obtain list of food names, optionally limited to a category
    public List<String> getAutoTextList(String category)
    {
        // Collects one name per row. An empty result leaves the list empty rather than returning
        // null.
        List<String> food_list = new ArrayList<>();

        Cursor cursor;
        String[] column;
        String selection, groupBy;

        // The filter column and the returned column follow mLang together. The category argument
        // must be in the same language as the names, for example an English category when mLang is
        // "en".
        if (mLang.equalsIgnoreCase("en")) {
            column = new String[]{"name"};
            selection = "category = ? AND isdisabled = 0";
            groupBy = "name";
        }
        else {
            column = new String[]{"name_cn"};
            selection = "category_cn = ? AND isdisabled = 0";
            groupBy = "name_cn";
        }

        // A non-empty category limits the names to that category. An empty string returns every
        // enabled name, and a null category throws on isEmpty(). DISTINCT with grouping by the
        // name column means a name stored on two enabled rows is returned once. Rows are ordered
        // by id.
        if( !category.isEmpty() ) //category
            cursor = db.query(true, "app_fb_foods", column, selection, new String[]{category}, groupBy, null, "id", null);
        else  //all names
            cursor = db.query(true, "app_fb_foods", column, "isdisabled = 0", null, groupBy, null, "id", null);

        // On an empty cursor moveToFirst() returns false and isAfterLast() is true, so the loop
        // body never runs. This read pattern is repeated in every query method below.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            food_list.add(cursor.getString(0));
            cursor.moveToNext();
        }

        cursor.close();
        return food_list;
    }

    //retrieve list of food group name
    public List<FoodObj> getFoodGroup()
    {
        List<FoodObj> group_list = new ArrayList<>();

        String[] column;
        String selection, orderBy, groupBy;

        // Column 1 is the group name in the current language, and it becomes the FoodObj name.
        if( mLang.equalsIgnoreCase("en") )
            column = new String[]{"t1.id", "t1.foodgroup", "t2.file_name"};
        else
            column = new String[]{"t1.id", "t1.foodgroup_cn", "t2.file_name"};

        // Only enabled foods count, so a group whose foods are all disabled does not appear.
        selection = "isdisabled = 0";
        // Grouping is always on the English group column, even in Chinese mode. For non-aggregate
        // columns such as t1.id, SQLite takes the values from one row of each group.
        groupBy = "t1.foodgroup";
        // Groups come out in the order of the group table's id. A group with no matching row in
        // app_fb_group has a NULL t2.id, which SQLite sorts first in ascending order, and a NULL
        // icon.
        orderBy = "t2.id";

        // USING (foodgroup) joins on the shared group column. The LEFT OUTER join keeps foods
        // whose group has no entry in app_fb_group.
        String tableQuery = "app_fb_foods t1 LEFT OUTER JOIN app_fb_group t2 USING (foodgroup)";

        Cursor cursor = db.query(tableQuery, column, selection, null, groupBy, null, orderBy, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            FoodObj Obj = new FoodObj();
            Obj.setId(cursor.getInt(0));
            Obj.setName(cursor.getString(1));
            Obj.setGroupIcon(cursor.getString(2));
            group_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();
        return group_list;
    }

    //retrieve list of category from the food group that taken from user input
    public List<FoodObj> getFoodCategory(String food_group)
    {
        // Each FoodObj gets only its name set, and all other fields keep their constructed values.
        List<FoodObj> category_list = new ArrayList<>();

        String[] column;
        String tableName, selection, orderBy;

        // The group argument is matched against the group column of the current language. This
        // lines up with getFoodGroup, which returns names in that same language, so its results
        // can be passed here directly.
        if (mLang.equalsIgnoreCase("en")) {
            column = new String[]{"category"};
            selection = "foodgroup = ? AND isdisabled = 0";
        }
        else {
            column = new String[]{"category_cn"};
            selection = "foodgroup_cn = ? AND isdisabled = 0";
        }

        tableName = "app_fb_foods";
        orderBy = "id";

        // DISTINCT over the single category column returns each category of the group once.
        Cursor cursor = db.query(true, tableName, column, selection, new String[]{food_group}, null, null, orderBy, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            FoodObj Obj = new FoodObj();
            Obj.setName( cursor.getString(0) );
            category_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();

        return category_list;
    }

    //retrieve latest list of food from the category that taken from user input
    public List<FoodObj> getFoodList(String category, String food_name, String order, String loginID)
    {
        List<FoodObj> foods_list = new ArrayList<>();
        String[] column;
        String selection, orderBy, tableName, orderCond;
        // Stays -1 when the order string is not one of the eight known keys, and then the list is
        // ordered by id.
        int runOrder = -1;

        // Use English or Chinese language
        if ( mLang.equalsIgnoreCase("en") )
        {
            // Cursor positions used below: 0 id, 1 name, 2 default photo, 3 user photo, 4
            // isdisabled, 5 search photo, 6 bookmark photo. Both language branches must keep this
            // order.
            column = new String[]{"t1.id", "t1.name", "t1.file_name as default_photo", "t2.file_name as custom_photo",
                                  "t1.isdisabled", "t1.file_search as search_photo",
                                  "t1.file_bookmark as bookmark_photo"};

            // The LIKE pattern is only used for a name search, and it matches the name column of
            // the current language.
            selection = "t1.name LIKE ?";
        }
        else
        {
            column = new String[]{"t1.id", "t1.name_cn", "t1.file_name as default_photo", "t2.file_name as custom_photo",
                                  "t1.isdisabled", "t1.file_search as search_photo",
                                  "t1.file_bookmark as bookmark_photo"};

            selection = "t1.name_cn LIKE ?";
        }

        // Maps each nutrient and direction key to 0–7. A null order throws a NullPointerException
        // at the switch.
        switch (order)
        {
            case "Calcium_d":
                runOrder = 0;
                break;
            case "Calcium_a":
                runOrder = 1;
                break;
            case "Magnesium_d":
                runOrder = 2;
                break;
            case "Magnesium_a":
                runOrder = 3;
                break;
            case "Potassium_d":
                runOrder = 4;
                break;
            case "Potassium_a":
                runOrder = 5;
                break;
            case "Sodium_d":
                runOrder = 6;
                break;
            case "Sodium_a":
                runOrder = 7;
                break;
        }

        // Orders by ratio times nutrient, cast to float so the comparison is numeric. For example,
        // ratio 0.5 with calcium 120 gives 60, and ratio 1 with calcium 80 gives 80, so
        // "Calcium_d" lists the second food first. Case 7 falls to default, giving sodium
        // ascending.
        if(runOrder != -1){
            switch (runOrder)
            {
                case 0:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.calcium as float) ) DESC";
                    break;
                case 1:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.calcium as float) ) ASC";
                    break;
                case 2:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.magnesium as float) ) DESC";
                    break;
                case 3:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.magnesium as float) ) ASC";
                    break;
                case 4:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.potassium as float) ) DESC";
                    break;
                case 5:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.potassium as float) ) ASC";
                    break;
                case 6:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.sodium as float) ) DESC";
                    break;
                default:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.sodium as float) ) ASC";

            }
        }
        else{
            orderCond = "t1.id";
        }

        // The subquery keeps only this user's custom images. Its login_id placeholder comes before
        // the WHERE placeholders in the SQL text, so loginID must be the first selection argument
        // in both queries below.
        tableName = "app_fb_foods t1 LEFT OUTER JOIN (" + "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?" + ") t2 ON t1.id = t2.food_id";
        orderBy = orderCond;

        Cursor cursor;
        // An empty food_name lists the category, matched against both the English and the Chinese
        // category column, and includes disabled foods. Otherwise the category is ignored and the
        // current-language name is searched. For example, "rice" becomes "%rice%" and matches
        // "Brown rice".
        if (food_name.isEmpty())
            cursor = db.query(tableName, column,"(t1.category = ? OR t1.category_cn = ?)", new String[]{String.valueOf(loginID), category, category}, null, null, orderBy, null);
        else
            cursor = db.query(tableName, column, selection, new String[]{String.valueOf(loginID), "%" + food_name + "%"}, null, null, orderBy, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            FoodObj Obj = new FoodObj();

            Obj.setId(cursor.getInt(0));
            Obj.setName(cursor.getString(1));

            // A non-empty user photo replaces all three images. Otherwise the default, search and
            // bookmark images come from their own columns.
            if( cursor.getString(3) != null && !cursor.getString(3).isEmpty() ) {
                Obj.setFileName(cursor.getString(3));
                Obj.setFileSearch(cursor.getString(3));
                Obj.setFileBookmark(cursor.getString(3));
            }
            else {
                Obj.setFileName(cursor.getString(2));
                Obj.setFileSearch(cursor.getString(5));
                Obj.setFileBookmark(cursor.getString(6));
            }
            // The disabled flag is kept on the object, because the category branch above does not
            // filter disabled foods out.
            Obj.setIsDisabled(cursor.getInt(4));

            foods_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();

        return foods_list;
    }

    //retrieve the detail info of food category that taken from user comparison
    public List<FoodObj> getFoodList(String selection, String loginID, String order)
    {
        // The selection argument is raw WHERE text inserted into the query unchanged. Only loginID
        // is bound, for the subquery placeholder, so the caller's text must carry no placeholders
        // of its own.
        List<FoodObj> foods_list = new ArrayList<>();
        String[] column;
        String orderBy, tableName, orderCond;
        int runOrder = -1;

        String display_unit;

        // English or Chinese language
        if (mLang.equalsIgnoreCase("en")) {
            display_unit = "display_unit";
            // Cursor positions: 0 id, 1 name, 2 display unit, 3 default photo, 4 user photo, 5
            // isdisabled, 6 search photo, 7 bookmark photo. This is one position later than in the
            // other overload from the photos onward.
            column = new String[]{"t1.id", "t1.name", "t1." + display_unit,
                    "t1.file_name as default_photo", "t2.file_name as custom_photo",
                    "t1.isdisabled", "t1.file_search as search_photo", "t1.file_bookmark as bookmark_photo"};
        }
        else {
            display_unit = "display_unit_cn";
            column = new String[]{"t1.id", "t1.name_cn", "t1." + display_unit,
                    "t1.file_name as default_photo", "t2.file_name as custom_photo",
                    "t1.isdisabled", "t1.file_search as search_photo", "t1.file_bookmark as bookmark_photo"};
        }

        // Uses the same key-to-ordering mapping as the other getFoodList, so a change to one
        // should be mirrored in the other.
        switch (order)
        {
            case "Calcium_d":
                runOrder = 0;
                break;
            case "Calcium_a":
                runOrder = 1;
                break;
            case "Magnesium_d":
                runOrder = 2;
                break;
            case "Magnesium_a":
                runOrder = 3;
                break;
            case "Potassium_d":
                runOrder = 4;
                break;
            case "Potassium_a":
                runOrder = 5;
                break;
            case "Sodium_d":
                runOrder = 6;
                break;
            case "Sodium_a":
                runOrder = 7;
                break;
        }

        if(runOrder != -1){
            switch (runOrder)
            {
                case 0:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.calcium as float) ) DESC";
                    break;
                case 1:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.calcium as float) ) ASC";
                    break;
                case 2:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.magnesium as float) ) DESC";
                    break;
                case 3:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.magnesium as float) ) ASC";
                    break;
                case 4:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.potassium as float) ) DESC";
                    break;
                case 5:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.potassium as float) ) ASC";
                    break;
                case 6:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.sodium as float) ) DESC";
                    break;
                default:
                    orderCond = "( CAST(t1.ratio as float) * CAST(t1.sodium as float) ) ASC";

            }
        }
        else{
            orderCond = "t1.id";
        }

        // The subquery attaches only this user's custom images, and its placeholder is bound from
        // loginID.
        tableName = "app_fb_foods t1 LEFT OUTER JOIN (" + "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?" + ") t2 ON t1.id = t2.food_id";
        orderBy = orderCond;

        Cursor cursor = db.query(tableName, column, selection, new String[]{String.valueOf(loginID)}, null, null, orderBy, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            FoodObj Obj = new FoodObj();

            Obj.setId(cursor.getInt(0));
            Obj.setName(cursor.getString(1));
            Obj.setDisplayUnit(cursor.getString(2));

            // The user photo at position 4, when non-empty, replaces all three images. Otherwise
            // positions 3, 6 and 7 supply them.
            if( cursor.getString(4) != null && !cursor.getString(4).isEmpty() ) {
                Obj.setFileName(cursor.getString(4));
                Obj.setFileSearch(cursor.getString(4));
                Obj.setFileBookmark(cursor.getString(4));
            }
            else {
                Obj.setFileName(cursor.getString(3));
                Obj.setFileSearch(cursor.getString(6));
                Obj.setFileBookmark(cursor.getString(7));
            }

            // No isdisabled filter is added here, so whether disabled foods appear depends on the
            // caller's selection.
            Obj.setIsDisabled(cursor.getInt(5));

            foods_list.add(Obj);
            cursor.moveToNext();
        }
        cursor.close();

        return foods_list;
    }

    /**
     * Reads one food with every detail column plus this user's custom photo, if any. Columns are
     * read by position, so the layout of app_fb_foods fixes every index used. When no row has that
     * id, the returned FoodObj keeps its constructed values.
     */
    public FoodObj getFoodRecord(int food_id, String loginID)
    {
        FoodObj Obj = new FoodObj();
        // t1.* comes first, so the custom photo lands right after the food table's columns, at
        // position 41. Adding or removing a column in app_fb_foods moves it, and every index below
        // would need changing.
        String[] column = {"t1.*", "t2.file_name as custom_photo"};

        String selection = "t1.id = ?";
        String tableName = "app_fb_foods t1 LEFT OUTER JOIN (" + "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?" + ") t2 ON t1.id = t2.food_id";

        // The limit "0,1" means offset 0 and count 1, so the loop runs at most once.
        String limit = "0,1";

        // The login id binds the subquery placeholder first, then the food id binds the WHERE
        // placeholder.
        Cursor cursor = db.query(tableName, column, selection, new String[] { String.valueOf(loginID), String.valueOf(food_id) }, null, null, null, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Obj.setId(cursor.getInt(0));

            // English and Chinese text sit in adjacent columns: group 1/2, category 3/4, name 5/6,
            // reference 7/8, unit 10/11, display unit 12/13.
            if (mLang.equalsIgnoreCase("en")) {
                Obj.setGroup(cursor.getString(1));
                Obj.setCategory(cursor.getString(3));
                Obj.setName(cursor.getString(5));
                Obj.setReference(cursor.getString(7));
                Obj.setUnit(cursor.getString(10));
                Obj.setDisplayUnit(cursor.getString(12));
            }
            else {
                Obj.setGroup(cursor.getString(2));
                Obj.setCategory(cursor.getString(4));
                Obj.setName(cursor.getString(6));
                Obj.setReference(cursor.getString(8));
                Obj.setUnit(cursor.getString(11));
                Obj.setDisplayUnit(cursor.getString(13));
            }

            // Quantity and gram unit are read as integers. Ratio and the nutrient values from 16
            // to 35 are kept as strings.
            Obj.setQuantity(cursor.getInt(9));
            Obj.setGramUnit(cursor.getInt(14));
            Obj.setRatio(cursor.getString(15));

            Obj.setGram(cursor.getString(16));
            Obj.setCalorie(cursor.getString(17));
            Obj.setProtein(cursor.getString(18));
            Obj.setCarbohydrate(cursor.getString(19));
            Obj.setFat(cursor.getString(20));
            Obj.setDietaryFiber(cursor.getString(21));
            Obj.setSugar(cursor.getString(22));
            Obj.setSaturatedFat(cursor.getString(23));
            Obj.setTransFat(cursor.getString(24));
            Obj.setCholesterol(cursor.getString(25));
            Obj.setCalcium(cursor.getString(26));
            Obj.setCopper(cursor.getString(27));
            Obj.setIron(cursor.getString(28));
            Obj.setMagnesium(cursor.getString(29));
            Obj.setManganese(cursor.getString(30));
            Obj.setPhosphorus(cursor.getString(31));
            Obj.setPotassium(cursor.getString(32));
            Obj.setSodium(cursor.getString(33));
            Obj.setZinc(cursor.getString(34));
            Obj.setVitaminC(cursor.getString(35));

            // Position 38 is not read. Positions 36, 39 and 40 hold the default, search and
            // bookmark images used when there is no custom photo.
            Obj.setSrConfirmed(cursor.getString(37));
            if( cursor.getString(41) != null && !cursor.getString(41).isEmpty() ) {
                Obj.setFileName(cursor.getString(41));
                Obj.setFileSearch(cursor.getString(41));
                Obj.setFileBookmark(cursor.getString(41));
            }
            else {
                Obj.setFileName(cursor.getString(36));
                Obj.setFileSearch(cursor.getString(39));
                Obj.setFileBookmark(cursor.getString(40));
            }

            cursor.moveToNext();
        }

        cursor.close();
        return Obj;
    }

    //obtain record base on select table
    public RecordObj getRecord(String loginID, String record_date)
    {
        // Read by position: 0 id, 1 login, 2 weight, 3 kg flag, 4 food selection, 5 create date, 6
        // record date, 7 last update, 8 app id, 10 gender. Position 9 is skipped.
        String[] column = {"*"};
        // The record date is compared as text, so it must be written in exactly the stored form.
        String selection = "login_id = ? AND record_date = ?";
        String[] selectionArgs = {loginID, record_date};

        String limit = "0,1";
        Cursor cursor = db.query("app_fb_records", column, selection, selectionArgs, null, null, null, limit);

        // When no row matches, this object is returned with its constructed values.
        RecordObj recordObj = new RecordObj();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            recordObj.setId(cursor.getInt(0));
            recordObj.setLoginID(cursor.getString(1));
            recordObj.setWeight(cursor.getFloat(2));
            recordObj.setIsKg(cursor.getInt(3));
            recordObj.setSelection(cursor.getString(4));
            recordObj.setCreateDate(cursor.getString(5));
            recordObj.setRecordDate(cursor.getString(6));
            recordObj.setUpdateDate(cursor.getString(7));
            recordObj.setAppID(cursor.getString(8));
            recordObj.setGender(cursor.getInt(10));

            cursor.moveToNext();
        }

        cursor.close();
        return recordObj;
    }

    //Obtain last record base on table
    public RecordObj getLastRecord(String loginID, String record_date)
    {
        String[] column = {"*"};
        // Returns the latest earlier record with a nonzero weight. For example, with records on
        // days A < B < C where C still has weight 0, a query for a later day D returns B. Rows
        // made by the insert in updateRecord have weight 0 and are skipped until submitRecord sets
        // a weight. Dates are compared as text.
        String selection = "login_id = ? AND record_date < ? AND today_weight <> 0";
        String[] selectionArgs = {loginID, record_date};

        String limit = "0,1";
        Cursor cursor = db.query("app_fb_records", column, selection, selectionArgs, null, null, "record_date DESC", limit);

        RecordObj recordObj = new RecordObj();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            recordObj.setId(cursor.getInt(0));
            recordObj.setLoginID(cursor.getString(1));
            recordObj.setWeight(cursor.getFloat(2));
            recordObj.setIsKg(cursor.getInt(3));
            recordObj.setSelection(cursor.getString(4));
            recordObj.setCreateDate(cursor.getString(5));
            recordObj.setRecordDate(cursor.getString(6));
            recordObj.setUpdateDate(cursor.getString(7));
            recordObj.setAppID(cursor.getString(8));
            recordObj.setGender(cursor.getInt(10));

            cursor.moveToNext();
        }

        cursor.close();
        return recordObj;
    }

    //Obtain monthly record base on personal info
    public List<RecordObj> getMonthlyRecord(String loginID, int month, int year, Boolean withWeight)
    {
        List<RecordObj> record_list = new ArrayList<>();

        String[] column = {"*"};
        // strftime yields a zero-padded month such as "03". The CAST turns it into the integer 3,
        // and the integer affinity makes the bound "3" compare as the number 3, so month 3
        // matches. Rows with an empty or NULL food selection are excluded.
        String selection = "food_selection <> '' AND login_id = ? AND CAST( strftime('%m', record_date) as integer) = ? AND CAST( strftime('%Y', record_date) as integer) = ?";

        String[] selectionArgs = {loginID, String.valueOf(month), String.valueOf(year)};
        // Grouping by date gives one record per day. If a day has several rows, SQLite supplies
        // the columns from one of them. No ORDER BY is given.
        String groupBy = "record_date";

        Cursor cursor = db.query("app_fb_records", column, selection, selectionArgs, groupBy, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            RecordObj Obj = new RecordObj();

            Obj.setId(cursor.getInt(0));
            Obj.setLoginID(cursor.getString(1));
            Obj.setWeight(cursor.getFloat(2));
            Obj.setIsKg(cursor.getInt(3));
            Obj.setSelection(cursor.getString(4));
            Obj.setCreateDate(cursor.getString(5));
            Obj.setRecordDate(cursor.getString(6));
            Obj.setUpdateDate(cursor.getString(7));
            Obj.setAppID(cursor.getString(8));
            Obj.setGender(cursor.getInt(10));

            record_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();

        return record_list;
    }

    //Insert a new record for loginId and return its id
    public int updateRecord(String loginID, RecordObj recordObj)
    {
        // Stays 0 when the insert or the lookup throws.
        int id = 0;

        // Starts the record with weight 0, kg flag 0 and an empty app id, and leaves gender unset.
        // Only non_sync is concatenated, and the text values are bound.
        String SQL = "INSERT INTO app_fb_records ( login_id, today_weight, is_kg, food_selection, create_date, record_date, last_update, app_id, non_sync ) VALUES ( ?, 0, 0, ?, ?, ?, ?, '', " + recordObj.getNonSync() + ")";

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(loginID), String.valueOf(recordObj.getSelection()), String.valueOf(recordObj.getCreateDate()), String.valueOf(recordObj.getRecordDate()), String.valueOf(recordObj.getUpdateDate())});

            // The new id is read back by login and record date. If that day already had a row, the
            // id is that of the first row the lookup returns.
            recordObj = getRecord(loginID, recordObj.getRecordDate());
            id = recordObj.getId();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return id;
    }

    //Insert record to sync
    public void syncRecord(String loginID, RecordObj recordObj)
    {
        // Weight, kg flag and gender are concatenated as literals. non_sync is not listed, so it
        // takes the column default.
        String SQL = "INSERT INTO app_fb_records ( login_id, today_weight, is_kg, food_selection, create_date, record_date, last_update, app_id, gender ) VALUES ( ?, " + recordObj.getWeight() + ", " + recordObj.getIsKg() + ", ?, ?, ?, ?, '', " + recordObj.getGender() + ")";

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(loginID), String.valueOf(recordObj.getSelection()), String.valueOf(recordObj.getCreateDate()), String.valueOf(recordObj.getRecordDate()), String.valueOf(recordObj.getUpdateDate())});
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //Update food selection of a record by id
    public int updateRecord(RecordObj recordObj)
    {
        int id = 0;

        // The row is chosen by record_id, the key that getRecord reads at position 0. Weight, kg
        // flag and gender are left unchanged.
        String SQL = "UPDATE app_fb_records SET food_selection = ?, non_sync = " + recordObj.getNonSync() + ", last_update = ? WHERE record_id = " + recordObj.getId();

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(recordObj.getSelection()), String.valueOf(recordObj.getUpdateDate())});

            // Returns the id even when no row had it, because execSQL reports no row count.
            id = recordObj.getId();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return id;
    }

    //Sync record with new data
    public void syncRecord(RecordObj recordObj)
    {
        // Unlike the other updates, non_sync is bound as a parameter here, and weight and kg flag
        // are concatenated.
        String SQL = "UPDATE app_fb_records SET today_weight = " + recordObj.getWeight() + ", is_kg = " + recordObj.getIsKg() + ", food_selection = ?, non_sync = ?, last_update = ? WHERE record_id = " + recordObj.getId();

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(recordObj.getSelection()), recordObj.getNonSync(), String.valueOf(recordObj.getUpdateDate())});
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //Delete record from database
    public void removeRecord(RecordObj recordObj)
    {
        // Deletes at most the one row whose record_id matches. A missing id deletes nothing and
        // throws nothing.
        String SQL = "DELETE FROM app_fb_records  WHERE record_id = " + recordObj.getId();

        try{
            db.execSQL(SQL);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the weight, gender and kg flag entered for an existing record, chosen by record_id,
     * and leaves the food selection unchanged. Returns the record's id, or 0 when execSQL throws.
     */
    public int submitRecord(RecordObj recordObj)
    {
        int id = 0;
        String SQL = "UPDATE app_fb_records SET today_weight = " + recordObj.getWeight() + ", gender = " + recordObj.getGender() + ", is_kg = " + recordObj.getIsKg() + ", non_sync = " + recordObj.getNonSync() + ", last_update = ? WHERE record_id = " + recordObj.getId();

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(recordObj.getUpdateDate())});

            id = recordObj.getId();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns the rows for this login whose non_sync value equals 1. Columns are read at the same
     * positions as in getRecord.
     */
    public List<RecordObj> getNonSyncRecord(String loginID)
    {
        List<RecordObj> record_list = new ArrayList<>();

        String[] column = {"*"};
        String selection = "non_sync = ? AND login_id = ?";
        String[] selectionArgs = {"1", loginID};

        Cursor cursor = db.query("app_fb_records", column, selection, selectionArgs, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            RecordObj Obj = new RecordObj();

            Obj.setId(cursor.getInt(0));
            Obj.setLoginID(cursor.getString(1));
            Obj.setWeight(cursor.getFloat(2));
            Obj.setIsKg(cursor.getInt(3));
            Obj.setSelection(cursor.getString(4));
            Obj.setCreateDate(cursor.getString(5));
            Obj.setRecordDate(cursor.getString(6));
            Obj.setUpdateDate(cursor.getString(7));
            Obj.setAppID(cursor.getString(8));
            Obj.setGender(cursor.getInt(10));

            record_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();

        return record_list;
    }

    //request for the bookmark base on login id
    public BookmarkObj getFavorite(String loginID)
    {
        // Reads the first bookmark row of the login: 0 id, 1 login, 2 bookmark list, 3 last
        // update. With no row the object keeps its constructed values.
        BookmarkObj favoriteObj = new BookmarkObj();

        String[] column = {"*"};
        String selection = "login_id = ?";
        String[] selectionArgs = {loginID};

        String limit = "0,1";
        Cursor cursor = db.query("app_fb_bookmark", column, selection, selectionArgs, null, null, null, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            favoriteObj.setId(cursor.getInt(0));
            favoriteObj.setLoginID(cursor.getString(1));
            favoriteObj.setBookmark(cursor.getString(2));
            favoriteObj.setUpdateDate(cursor.getString(3));

            cursor.moveToNext();
        }
        cursor.close();

        return favoriteObj;
    }

    //Insert the bookmark into database from personal login
    public BookmarkObj updateBookmark(String loginID, BookmarkObj favoriteObj)
    {
        // Returns null when the insert or the read-back throws.
        BookmarkObj nObj = null;

        String SQL = "INSERT INTO app_fb_bookmark ( login_id, bookmark_list, last_update, non_sync ) VALUES ( ?, ?, ?, " + favoriteObj.getNonSync() + ")";
        try{
            db.execSQL(SQL, new Object[]{String.valueOf(loginID), String.valueOf(favoriteObj.getBookmark()), String.valueOf(favoriteObj.getUpdateDate())});

            // Reads the bookmark back for the caller. If the login already had a row, the first
            // row returned may not be the new one.
            nObj = getFavorite(loginID);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return nObj;
    }

    /**
     * Replaces the bookmark list, sync flag and timestamp of the row with that bookmark_id.
     * Exceptions are only printed.
     */
    public void updateBookmark(BookmarkObj favoriteObj)
    {
        String SQL = "UPDATE app_fb_bookmark SET bookmark_list = ?, non_sync = " + favoriteObj.getNonSync() + ", last_update = ? WHERE bookmark_id = " + favoriteObj.getId();

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(favoriteObj.getBookmark()), String.valueOf(favoriteObj.getUpdateDate())});
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists the bookmark rows of this login whose non_sync value equals 1.
     */
    public List<BookmarkObj> getNonSyncBookmark(String loginID)
    {
        List<BookmarkObj> fav_list = new ArrayList<>();

        String[] column = {"*"};
        String selection = "non_sync = ? AND login_id = ?";
        String[] selectionArgs = {"1", loginID};

        Cursor cursor = db.query("app_fb_bookmark", column, selection, selectionArgs, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            BookmarkObj Obj = new BookmarkObj();

            Obj.setId(cursor.getInt(0));
            Obj.setLoginID(cursor.getString(1));
            Obj.setBookmark(cursor.getString(2));
            Obj.setUpdateDate(cursor.getString(3));

            fav_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();

        return fav_list;
    }

    //obtain the custom food image of the user for a food
    public FoodImageObj getFoodImage(String loginID, int id)
    {
        FoodImageObj imageObj = new FoodImageObj();

        // Naming the columns fixes the cursor positions regardless of the table's layout.
        String[] column = {"id", "login_id", "food_id", "file_name", "last_update"};
        String selection = "login_id = ? AND food_id = ?";
        String[] selectionArgs = {loginID, String.valueOf(id)};
        String orderBy = null;
        String groupBy = null;

        String limit = "0,1";
        Cursor cursor = db.query("app_fb_usr_img", column, selection, selectionArgs, groupBy, null, orderBy, limit);
        cursor.moveToFirst();
        // The limit allows at most one row, so a single if is enough. With no match, the object
        // keeps its constructed values.
        if (!cursor.isAfterLast())
        {
            imageObj.setId(cursor.getInt(0));
            imageObj.setLoginID(cursor.getString(1));
            imageObj.setFoodID(cursor.getInt(2));
            imageObj.setFile(cursor.getString(3));
            imageObj.setUpdateDate(cursor.getString(4));
        }

        cursor.close();
        return imageObj;
    }

    //insert or update the custom food image
    public Boolean updateFoodImage(FoodImageObj foodImage)
    {
        boolean isSuccess = true;
        String SQL;
        Object[] bindArgs;

        // An id of 0 means the row does not exist yet, so a new row is inserted for this login and
        // food. Any other id updates only the file name and timestamp of that row.
        if( foodImage.getId() == 0 ) { //insert
            SQL = "INSERT INTO app_fb_usr_img (login_id, food_id, file_name, last_update) VALUES (?, ?, ?, ?)";
            bindArgs = new Object[]{String.valueOf(foodImage.getLoginID()), String.valueOf(foodImage.getFoodID()), String.valueOf(foodImage.getFile()), String.valueOf(foodImage.getUpdateDate())};
        }
        else { //update
            SQL = "UPDATE app_fb_usr_img SET file_name = ?, last_update = ? WHERE id = " + foodImage.getId();
            bindArgs = new Object[]{String.valueOf(foodImage.getFile()), String.valueOf(foodImage.getUpdateDate())};
        }

        try{
            db.execSQL(SQL, bindArgs);
        }
        catch (Exception e){
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    //Delete the custom food image of the user, so the default one is used again
    public Boolean restoreFoodImage(String loginID, int foodID)
    {
        Boolean success;
        // Deletes every custom image of this login for the food. The LEFT JOINs in getFoodList and
        // getFoodRecord then find no user photo and fall back to the default images.
        String SQL = "DELETE FROM app_fb_usr_img WHERE login_id = ? AND food_id = ?";

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(loginID), String.valueOf(foodID)});
            // Reports success even when no row was deleted.
            success = true;
        }
        catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    //Retrieve the photo list of the user, newest first
    public List<PhotoObj> getPhotoList(String loginID)
    {
        List<PhotoObj> photo_list = new ArrayList<>();

        String[] column = {"*"};
        String selection = "login_id = ?";
        String[] selectionArgs = {loginID};
        // Sorts by highest id first.
        String orderBy = "id DESC";
        String groupBy = null;

        Cursor cursor = db.query("app_fb_usr_photo", column, selection, selectionArgs, groupBy, null, orderBy, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            PhotoObj Obj = new PhotoObj();

            Obj.setId(cursor.getInt(0));
            Obj.setLoginID(cursor.getString(1));
            Obj.setFileName(cursor.getString(2));
            Obj.setDesc(cursor.getString(3));
            Obj.setCreateDate(cursor.getString(4));
            Obj.setLastUpdate(cursor.getString(5));

            photo_list.add(Obj);

            cursor.moveToNext();
        }
        cursor.close();

        return photo_list;
    }

    //Obtain a photo record of the user by id
    public PhotoObj getPhotoRecord(int id, String loginID)
    {
        PhotoObj Obj = new PhotoObj();

        String[] column = {"*"};
        // Both id and login must match, so another user's photo id returns an object with its
        // constructed values.
        String selection = "id = ? AND login_id = ?";
        String[] selectionArgs = {String.valueOf(id), loginID};

        String limit = "0,1";
        Cursor cursor = db.query("app_fb_usr_photo", column, selection, selectionArgs, null, null, null, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Obj.setId(cursor.getInt(0));
            Obj.setLoginID(cursor.getString(1));
            Obj.setFileName(cursor.getString(2));
            Obj.setDesc(cursor.getString(3));
            Obj.setCreateDate(cursor.getString(4));
            Obj.setLastUpdate(cursor.getString(5));

            cursor.moveToNext();
        }

        cursor.close();
        return Obj;
    }

    //Obtain the latest photo record of the user
    public PhotoObj getPhotoRecord(String loginID)
    {
        PhotoObj Obj = new PhotoObj();

        String[] column = {"*"};
        String selection = "login_id = ?";
        String[] selectionArgs = {loginID};
        // Picks the highest id of the login. createPhotoRecord uses this to find the row it has
        // just inserted.
        String orderBy = "id DESC";

        String limit = "0,1";
        Cursor cursor = db.query("app_fb_usr_photo", column, selection, selectionArgs, null, null, orderBy, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Obj.setId(cursor.getInt(0));
            Obj.setLoginID(cursor.getString(1));
            Obj.setFileName(cursor.getString(2));
            Obj.setDesc(cursor.getString(3));
            Obj.setCreateDate(cursor.getString(4));
            Obj.setLastUpdate(cursor.getString(5));

            cursor.moveToNext();
        }

        cursor.close();
        return Obj;
    }

    //Create the photo record and return its id
    public int createPhotoRecord(String loginID, PhotoObj photoObj)
    {
        int id = 0;
        // Starts the description as an empty string. updatePhotoDesc fills it in later.
        String SQL = "INSERT INTO app_fb_usr_photo ( login_id, file_name, file_desc, create_date, last_update ) VALUES ( ?, ?, '', ?, ?)";
        try{
            db.execSQL(SQL, new Object[]{String.valueOf(loginID), String.valueOf(photoObj.getFileName()), String.valueOf(photoObj.getCreateDate()), String.valueOf(photoObj.getLastUpdate())});

            // Reads back the highest-id photo of the login to learn the new id. Returns 0 if any
            // step throws.
            photoObj = getPhotoRecord(loginID);
            id = photoObj.getId();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return id;
    }

    //Update the photo desc of the user
    public void updatePhotoDesc(PhotoObj photoObj)
    {
        // Only the description and timestamp change. The row is chosen by the concatenated id.
        String SQL = "UPDATE app_fb_usr_photo SET file_desc = ?, last_update = ? " + "WHERE id = " + photoObj.getId();

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(photoObj.getDesc()), String.valueOf(photoObj.getLastUpdate())});
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //Update the photo file of the user
    public Boolean updatePhotoFile(PhotoObj photoObj)
    {
        boolean isSuccess = true;
        // Returns false only when execSQL throws. An id that matches no row still returns true.
        String SQL = "UPDATE app_fb_usr_photo SET file_name = ?, last_update = ? " + "WHERE id = " + photoObj.getId();

        try{
            db.execSQL(SQL, new Object[]{String.valueOf(photoObj.getFileName()), String.valueOf(photoObj.getLastUpdate())});
        }
        catch (Exception e){
            isSuccess = false;
            e.printStackTrace();
        }

        return isSuccess;
    }

    //Delete the photo record from database
    public Boolean deletePhoto(PhotoObj photoObj)
    {
        boolean isSuccess = true;
        // Deletes the row by id alone, without checking the login.
        String SQL = "DELETE FROM app_fb_usr_photo WHERE id = " + photoObj.getId();

        try{
            db.execSQL(SQL);
        }
        catch (Exception e){
            isSuccess = false;
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Runs the given statement as-is, with no bound arguments and no catch, so any SQLException
     * reaches the caller. open() must have been called first.
     */
    public void updateQuery(String SQL)
    {
        db.execSQL(SQL);
    }
}
