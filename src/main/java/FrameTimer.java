/** Measures elapsed time and sleeps out the rest of a frame. */
public final class FrameTimer {
    private long startMillis;

    public final void start() {
        startMillis = System.currentTimeMillis();
    }

    public final int elapsedMillis() {
        return (int) (System.currentTimeMillis() - startMillis);
    }

    public final void waitRemaining(long targetFrameMs) {
        long remaining = targetFrameMs - elapsedMillis();
        if (remaining > 0)
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
    }
}
