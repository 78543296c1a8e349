package co.galveren.e2care_foodbank;

/**
 * One nutrient row of the food detail: its name, the computed value, the text shown as quantity
 * and an optional tag icon (0 means none).
 */
public class ElementObj {
    private int icon;
    private String name;
    private float value;
    private String quantity;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
