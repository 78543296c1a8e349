/*
 * A plain holder with no logic: each setter stores its argument unchanged and each getter hands
 * the field back, so nothing here parses, checks or converts a value.
 */
package co.galveren.e2care_foodbank;

/**
 * A food group, category or food row of app_fb_foods. Which fields are filled depends on the
 * query that built it; nutrient values are kept as text, as stored.
 */
public class FoodObj {
    /**
     * Stays 0 until setId is called, because Java starts int fields at zero; a query that does not
     * set the id leaves 0.
     */
    private int id;
    private String name;
    /**
     * Held as text, not as a resource id; nothing here resolves it.
     */
    private String groupIcon;
    private String group;
    private String category;
    /**
     * Kept as the text given to setReference, with no lookup or check.
     */
    private String reference;
    /**
     * unit and displayUnit are separate texts; setting one does not fill the other.
     */
    private String unit;
    private String displayUnit;
    /**
     * quantity and gramUnit are the only numeric columns besides id and isDisabled; an unset one
     * reads as 0, not as missing, so a caller cannot tell the two apart.
     */
    private int quantity;
    private int gramUnit;
    /**
     * ratio and gram are text like the nutrients, so they need parsing before any arithmetic.
     */
    private String ratio;
    private String gram;
    /**
     * Each nutrient from calorie through vitaminC is the stored text; a field the query did not
     * fill stays null, so a caller parsing it with Float.parseFloat must expect a
     * NullPointerException as well as a NumberFormatException for non-numeric text.
     */
    private String calorie;
    private String protein;
    private String carbohydrate;
    private String fat;
    private String dietaryFiber;
    private String sugar;
    private String saturatedFat;
    private String transFat;
    private String cholesterol;
    private String calcium;
    private String copper;
    private String iron;
    private String magnesium;
    private String manganese;
    private String phosphorus;
    private String potassium;
    private String sodium;
    private String zinc;
    private String vitaminC;
    private String srConfirmed;
    /**
     * The three file name fields are independent; setting one leaves the others null.
     */
    private String fileName;
    private String fileSearch;
    private String fileBookmark;
    /**
     * Kept as the stored int rather than a boolean, so any value other than 0 reaches the caller
     * unchanged.
     */
    private int isDisabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
    }

    /**
     * Returns the count as an int; no conversion with gramUnit or ratio happens here.
     */
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setGramUnit(int gramUnit) {
        this.gramUnit = gramUnit;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public void setGram(String gram) {
        this.gram = gram;
    }

    /**
     * Returns the calorie text as set, without trimming or unit; null when the query did not set
     * it.
     */
    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getProtein() {
        return protein;
    }

    public void setProtein(String protein) {
        this.protein = protein;
    }

    public String getCarbohydrate() {
        return carbohydrate;
    }

    public void setCarbohydrate(String carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    public String getFat() {
        return fat;
    }

    public void setFat(String fat) {
        this.fat = fat;
    }

    public String getDietaryFiber() {
        return dietaryFiber;
    }

    public void setDietaryFiber(String dietaryFiber) {
        this.dietaryFiber = dietaryFiber;
    }

    public String getSugar() {
        return sugar;
    }

    public void setSugar(String sugar) {
        this.sugar = sugar;
    }

    public String getSaturatedFat() {
        return saturatedFat;
    }

    public void setSaturatedFat(String saturatedFat) {
        this.saturatedFat = saturatedFat;
    }

    public String getTransFat() {
        return transFat;
    }

    public void setTransFat(String transFat) {
        this.transFat = transFat;
    }

    public String getCholesterol() {
        return cholesterol;
    }

    public void setCholesterol(String cholesterol) {
        this.cholesterol = cholesterol;
    }

    public String getCalcium() {
        return calcium;
    }

    public void setCalcium(String calcium) {
        this.calcium = calcium;
    }

    public void setCopper(String copper) {
        this.copper = copper;
    }

    public void setIron(String iron) {
        this.iron = iron;
    }

    public String getMagnesium() {
        return magnesium;
    }

    public void setMagnesium(String magnesium) {
        this.magnesium = magnesium;
    }

    public void setManganese(String manganese) {
        this.manganese = manganese;
    }

    public void setPhosphorus(String phosphorus) {
        this.phosphorus = phosphorus;
    }

    public String getPotassium() {
        return potassium;
    }

    public void setPotassium(String potassium) {
        this.potassium = potassium;
    }

    public String getSodium() {
        return sodium;
    }

    public void setSodium(String sodium) {
        this.sodium = sodium;
    }

    public void setZinc(String zinc) {
        this.zinc = zinc;
    }

    public String getVitaminC() {
        return vitaminC;
    }

    public void setVitaminC(String vitaminC) {
        this.vitaminC = vitaminC;
    }

    public void setSrConfirmed(String srConfirmed) {
        this.srConfirmed = srConfirmed;
    }

    /**
     * Returns the name as stored; it is not checked against a file on disk.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSearch() {
        return fileSearch;
    }

    public void setFileSearch(String fileSearch) {
        this.fileSearch = fileSearch;
    }

    public String getFileBookmark() {
        return fileBookmark;
    }

    public void setFileBookmark(String fileBookmark) {
        this.fileBookmark = fileBookmark;
    }

    /**
     * Reads 0 unless setIsDisabled stored another value.
     */
    public int getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(int isDisabled) {
        this.isDisabled = isDisabled;
    }
}
