/*
 * Pairs a message's url text with the icons string that CustomMessageAdapter hands to
 * ImageLoader.display for the row image.
 */
package ir.norvarix.football;

public class DataMessage {

    private String url;
    private String icons;

    public DataMessage(String url, String icons) {
        this.url = url;
        this.icons = icons;
    }

    public String getUrl() {
        return url;
    }

    public String getIcons() {
        return icons;
    }
}
