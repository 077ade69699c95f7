package app.quarara;

/**
 * How co-browsing starts or is joined (QuaraRaProvider.startQuaraRa / joinQuaraRa): the page the
 * shared browser opens on (its id and index), the start token (the web address to open), and who
 * starts it (the name shown and the colour of the pointer).
 */
public class QuaraRaArgs {
    public String pageId;
    public int pageIndex;
    public String token;
    public String userName;
    public int color;

    @Override
    public String toString() {
        return "QuaraRaArgs[pageId=" + pageId + ", pageIndex=" + pageIndex + ", url=" + token
                + ", user=" + userName + "]";
    }
}
