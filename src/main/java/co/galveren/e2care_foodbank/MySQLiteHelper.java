/*
 * Creates and seeds the app's local SQLite database on first open. onCreate runs the six CREATE
 * statements and then loadSeedData. loadSeedData reads the seed JSON from the assets into memory,
 * inserts its groups into app_fb_group, then inserts its foods into app_fb_foods column by column,
 * typing each value by FOOD_INT_COLUMNS. onUpgrade drops all six tables, user tables included, and
 * calls onCreate, so a raised version rebuilds and reseeds everything.
 */
package co.galveren.e2care_foodbank;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the app's tables and fills the food tables from the seed data shipped in the assets
 * (seed_foods.json, version 21 of the food data). MySQLDataSource reads app_fb_foods and the user
 * tables by column position, so the column order below must stay as it is.
 */
public class MySQLiteHelper extends SQLiteOpenHelper
{
    /**
     * File name handed to SQLiteOpenHelper, which keeps the database under this name in the app's
     * database folder.
     */
    private static final String DATABASE_NAME = "foodbank.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database; raising it makes the
     * next open run onUpgrade, which wipes and reseeds all tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String SEED_FILE = "seed_foods.json";

    // Columns of app_fb_foods in table order; the integer ones are listed in FOOD_INT_COLUMNS.
    private static final String[] FOOD_COLUMNS = {"id", "foodgroup", "foodgroup_cn", "category", "category_cn",
            "name", "name_cn", "reference", "reference_cn", "quantity", "unit", "unit_cn", "display_unit",
            "display_unit_cn", "gram_per_unit", "ratio", "gram", "calorie", "protein", "carbohydrate", "fat",
            "dietary_fiber", "suger", "saturated_fat", "trans_fats", "cholesterol", "calcium", "copper", "iron",
            "magnesium", "manganese", "phosphorus", "potassium", "sodium", "zinc", "vitamin_c", "file_name",
            "glucose", "isdisabled", "file_search", "file_bookmark"};
    /**
     * Names are wrapped in commas so the contains test in loadSeedData matches whole names only.
     * For example, "gram" and "unit" occur inside "gram_per_unit", but ",gram," and ",unit," do
     * not occur here, so those two columns stay text.
     */
    private static final String FOOD_INT_COLUMNS = ",id,quantity,gram_per_unit,isdisabled,";

    // Nutrient values are kept as text; queries cast them when they sort.
    private static final String CREATE_FOODS = "CREATE TABLE app_fb_foods (" +
            "id INTEGER PRIMARY KEY, " +
            "foodgroup TEXT, foodgroup_cn TEXT, category TEXT, category_cn TEXT, " +
            "name TEXT, name_cn TEXT, reference TEXT, reference_cn TEXT, " +
            "quantity INTEGER, unit TEXT, unit_cn TEXT, display_unit TEXT, display_unit_cn TEXT, " +
            "gram_per_unit INTEGER, ratio TEXT, gram TEXT, calorie TEXT, protein TEXT, carbohydrate TEXT, " +
            "fat TEXT, dietary_fiber TEXT, suger TEXT, saturated_fat TEXT, trans_fats TEXT, cholesterol TEXT, " +
            "calcium TEXT, copper TEXT, iron TEXT, magnesium TEXT, manganese TEXT, phosphorus TEXT, " +
            "potassium TEXT, sodium TEXT, zinc TEXT, vitamin_c TEXT, file_name TEXT, glucose TEXT, " +
            "isdisabled INTEGER DEFAULT 0, file_search TEXT, file_bookmark TEXT)";

    private static final String CREATE_GROUP = "CREATE TABLE app_fb_group (" +
            "id INTEGER PRIMARY KEY, foodgroup TEXT, file_name TEXT)";

    private static final String CREATE_RECORDS = "CREATE TABLE app_fb_records (" +
            "record_id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, today_weight REAL DEFAULT 0, " +
            "is_kg INTEGER DEFAULT 0, food_selection TEXT, create_date TEXT, record_date TEXT, " +
            "last_update TEXT, app_id TEXT, non_sync INTEGER DEFAULT 0, gender INTEGER DEFAULT -1)";

    private static final String CREATE_BOOKMARK = "CREATE TABLE app_fb_bookmark (" +
            "bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, bookmark_list TEXT, " +
            "last_update TEXT, non_sync INTEGER DEFAULT 0)";

    private static final String CREATE_USR_IMG = "CREATE TABLE app_fb_usr_img (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, food_id INTEGER, file_name TEXT, " +
            "last_update TEXT)";

    private static final String CREATE_USR_PHOTO = "CREATE TABLE app_fb_usr_photo (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, file_name TEXT, file_desc TEXT, " +
            "create_date TEXT, last_update TEXT)";

    /**
     * Kept only to reach the assets in loadSeedData, which runs from onCreate after the
     * constructor has returned.
     */
    private Context mContext;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FOODS);
        db.execSQL(CREATE_GROUP);
        db.execSQL(CREATE_RECORDS);
        db.execSQL(CREATE_BOOKMARK);
        db.execSQL(CREATE_USR_IMG);
        db.execSQL(CREATE_USR_PHOTO);

        // Runs last, once both tables it fills exist; on a seed failure the empty or partly filled
        // tables are still there and onCreate returns normally.
        loadSeedData(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped, including the user's records, bookmarks and photos, before
        // onCreate recreates them from the seed; no row is carried over.
        db.execSQL("DROP TABLE IF EXISTS app_fb_foods");
        db.execSQL("DROP TABLE IF EXISTS app_fb_group");
        db.execSQL("DROP TABLE IF EXISTS app_fb_records");
        db.execSQL("DROP TABLE IF EXISTS app_fb_bookmark");
        db.execSQL("DROP TABLE IF EXISTS app_fb_usr_img");
        db.execSQL("DROP TABLE IF EXISTS app_fb_usr_photo");
        onCreate(db);
    }

    /**
     * Inserts the groups and foods of the seed file. A failure is only logged and leaves the
     * tables with the rows inserted so far.
     */
    private void loadSeedData(SQLiteDatabase db) {
        try {
            InputStream in = mContext.getAssets().open(SEED_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is collected before decoding, so a multi-byte UTF-8 character split
            // across two 1024-byte reads is still decoded whole.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // Decoded as UTF-8 so the _cn text columns come through; getJSONArray below throws if
            // "groups" or "foods" is missing, ending the load before any insert from that array.
            JSONObject seed = new JSONObject(out.toString("UTF-8"));

            JSONArray groups = seed.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", group.getInt("id"));
                values.put("foodgroup", group.getString("foodgroup"));
                values.put("file_name", group.getString("file_name"));
                db.insert("app_fb_group", null, values);
            }

            JSONArray foods = seed.getJSONArray("foods");
            for (int i = 0; i < foods.length(); i++) {
                JSONObject food = foods.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Every food object must hold all names of FOOD_COLUMNS; a missing key, or a
                // non-numeric value in an int column, throws and stops this food and every later
                // one.
                for (String column : FOOD_COLUMNS) {
                    if (FOOD_INT_COLUMNS.contains("," + column + ","))
                        values.put(column, food.getInt(column));
                    else
                        values.put(column, food.getString(column));
                }
                // db.insert returns -1 rather than throwing when a row fails, for instance on a
                // duplicate id, so such a row is skipped and the loop goes on.
                db.insert("app_fb_foods", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
