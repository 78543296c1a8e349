package co.galveren.e2care_foodbank;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourites (a row of app_fb_bookmark). bookmark_list holds the food ids separated by
 * commas, e.g. "3,12,7". An id of 0 means no row is stored yet.
 */
public class BookmarkObj {
    private int id;
    private String loginID;
    private String bookmark = "";
    private String updateDate;
    private int nonSync;

    /**
     * The food ids in list order; an empty list gives no ids.
     */
    public List<String> getList() {
        List<String> list = new ArrayList<>();
        if (bookmark == null)
            return list;

        for (String item : bookmark.split(",")) {
            if (!item.trim().isEmpty())
                list.add(item.trim());
        }
        return list;
    }

    public Boolean checkBookmark(String foodID) {
        return getList().contains(foodID);
    }

    /**
     * Adds the id when it is absent and removes it when it is present.
     */
    public void updateBookmark(String foodID) {
        List<String> list = getList();
        if (list.contains(foodID))
            list.remove(foodID);
        else
            list.add(foodID);

        String str = "";
        for (String item : list) {
            str += (str.isEmpty() ? "" : ",") + item;
        }
        bookmark = str;
    }

    public void clearBookmark() {
        bookmark = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public int getNonSync() {
        return nonSync;
    }

    public void setNonSync(int nonSync) {
        this.nonSync = nonSync;
    }
}
