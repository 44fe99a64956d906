package com.dalnovex.visitme.android.checkinterminal.models;

/**
 * One entry of the main menu.
 */
public class Menu {

    private int menuId;
    private String menuName;
    private String menuDescription;

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setMenuDescription(String menuDescription) {
        this.menuDescription = menuDescription;
    }

    /** What a list of the menu shows: the name, and the description under it. */
    @Override
    public String toString() {
        return menuName + "\n" + menuDescription;
    }
}
