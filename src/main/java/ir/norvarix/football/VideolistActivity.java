package ir.norvarix.football;

/**
 * The video tabs: ContentActivity with "frag" = "video" builds one video list per row of
 * SplashActivity.videoArr.
 */
public class VideolistActivity extends ContentActivity {
}
