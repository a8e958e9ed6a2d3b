/*
 * One news entry whose title, time, url, visit and image strings are set once by the constructor
 * and never change; time and visit stay text, with no parsing.
 */
package ir.norvarix.football;

public class DataNews {

    private String title;
    private String time;
    private String url;
    private String visit;
    private String image;

    public DataNews(String title, String time, String url, String visit, String image) {
        this.title = title;
        this.time = time;
        this.url = url;
        this.visit = visit;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }

    public String getVisit() {
        return visit;
    }

    public String getImage() {
        return image;
    }
}
