package com.belrazo.meetsdk;

/**
 * Video stream.
 */
public interface VideoStream {
    enum Source {
        Local,
        Remote
    }

    enum Quality {
        Low,
        Standard,
        High,
        HD
    }

    /**
     * Plain mutable holder. width and height stay 0 until something assigns them.
     */
    class Size {
        public int width;
        public int height;
    }

    Size getSize();

    /**
     * Get the information of VideoStream, for example MeetParticipant.
     *
     * @return Information of the VideoStream.
     */
    MeetParticipant getInfo();

    /**
     * Render the stream in the RenderViewGroup.
     *
     * @param container RenderViewGroup to be rendered.
     */
    void render(RenderViewGroup container, Quality scale);

    /**
     * Remove the stream from the RenderViewGroup.
     *
     * @param container RenderViewGroup to be removed.
     */
    void unrender(RenderViewGroup container);
}
