/*
 * Holds one row of app_fb_usr_photo as plain fields with getters and setters and no checks. The
 * login id can be set but has no getter here, and the dates are kept as text exactly as given.
 */
package co.galveren.e2care_foodbank;

/**
 * A photo of the user's library (a row of app_fb_usr_photo); the file name is the full path.
 */
public class PhotoObj {
    /**
     * Row id; stays 0 until setId is called.
     */
    private int id;
    private String loginID;
    private String fileName;
    private String desc;
    private String createDate;
    private String lastUpdate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
