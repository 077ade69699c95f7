/*
 * Names three video window modes, each holding a fixed int code from 0 to 2.
 */
package app.meet2;

public enum VideoWindowMode
{
    kAVVideoWindowModeNormal(0),
    kAVVideoWindowModePresenting(1),
    kAVVideoWindowModeThumbs(2);
    private int value;
    VideoWindowMode(int value)
    {
        this.value = value;
    }
}
