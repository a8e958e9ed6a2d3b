/*
 * One match entry: stage, date, time, both teams with their goals and logos, and the predicted
 * goals pred1 and pred2, all kept as strings. The 1 and 2 suffixes pair each goal, logo and
 * prediction with team1 or team2. Only the prediction pair has setters, so a new prediction can be
 * written into the existing object while every other field stays as constructed.
 */
package ir.norvarix.football;

public class DataMatch {

    private String stage;
    private String date;
    private String time;
    private String team1;
    private String team2;
    private String goal1;
    private String goal2;
    private String logo1;
    private String logo2;
    private String pred1;
    private String pred2;

    public DataMatch(String stage, String date, String time, String team1, String team2, String goal1, String goal2, String logo1, String logo2, String pred1, String pred2) {
        this.stage = stage;
        this.date = date;
        this.time = time;
        this.team1 = team1;
        this.team2 = team2;
        this.goal1 = goal1;
        this.goal2 = goal2;
        this.logo1 = logo1;
        this.logo2 = logo2;
        this.pred1 = pred1;
        this.pred2 = pred2;
    }

    public String getStage() {
        return stage;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTeam1() {
        return team1;
    }

    public String getTeam2() {
        return team2;
    }

    public String getGoal1() {
        return goal1;
    }

    public String getGoal2() {
        return goal2;
    }

    public String getLogo1() {
        return logo1;
    }

    public String getLogo2() {
        return logo2;
    }

    public String getPred1() {
        return pred1;
    }

    /**
     * Any string is accepted; nothing checks that it is a goal count.
     */
    public void setPred1(String pred1) {
        this.pred1 = pred1;
    }

    public String getPred2() {
        return pred2;
    }

    public void setPred2(String pred2) {
        this.pred2 = pred2;
    }
}
