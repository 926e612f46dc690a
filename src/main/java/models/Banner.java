/*
 * Immutable banner record; BannerAdapter loads imagelink as the page's image.
 */
package models;

public class Banner {
    public final int id;
    public final String imagelink;
    public final String menuID;

    public Banner(int id, String imagelink, String menuID) {
        this.id = id;
        this.imagelink = imagelink;
        this.menuID = menuID;
    }
}
