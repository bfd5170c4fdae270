/*
 * Pairs a drawer row's icon resource id with its label text.
 */
package gr.zallatro.rtpulse.adapters;

public class CustomMenuItem {
    public int icon;
    public String name;

    public CustomMenuItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
