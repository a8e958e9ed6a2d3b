/*
 * Eight strings of one league entry, set once by the constructor and only read afterwards; nothing
 * is parsed or checked, so values such as score and rank stay as the text given.
 */
package ir.norvarix.football;

public class DataLeague {

    private String name;
    private String score;
    private String rank;
    private String logo;
    private String id;
    private String stage;
    private String show;
    private String status;

    /**
     * Arguments are taken in field order, and because all eight are Strings a swapped pair still
     * compiles.
     */
    public DataLeague(String name, String score, String rank, String logo, String id, String stage, String show, String status) {
        this.name = name;
        this.score = score;
        this.rank = rank;
        this.logo = logo;
        this.id = id;
        this.stage = stage;
        this.show = show;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getScore() {
        return score;
    }

    public String getRank() {
        return rank;
    }

    public String getLogo() {
        return logo;
    }

    public String getId() {
        return id;
    }

    public String getStage() {
        return stage;
    }

    public String getShow() {
        return show;
    }

    public String getStatus() {
        return status;
    }
}
