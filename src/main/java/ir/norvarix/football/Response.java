/*
 * Holds the news, league, match and message lists from one server response. Each list starts out
 * empty, so a new instance returns an empty list rather than null from its getter.
 */
package ir.norvarix.football;

import java.util.ArrayList;
import java.util.List;

public class Response {
    private List<DataNews> news = new ArrayList<>();
    private List<DataLeague> league = new ArrayList<>();
    private List<DataMatch> match = new ArrayList<>();
    private List<DataMessage> message = new ArrayList<>();

    public List<DataLeague> getLeague() {
        return league;
    }

    public List<DataMatch> getMatch() {
        return match;
    }

    public List<DataMessage> getMessage() {
        return message;
    }

    public List<DataNews> getNews() {
        return news;
    }
}
