// Stand-in for the landscape engine's spine runtime: one clip playing on a track. The art is not
// here, so a clip has no frames and runs for a fixed default length; it may wait a delay first
// (its track time then starts below 0). Its listener hears of the clip's events, of which the
// missing art has none: the engine's own call, fireEvent, is all that sends one.
package rs.lib.mp.spine;

public class SpineTrackEntry {
    public static final float DEFAULT_CLIP_SECONDS = 5f;
    /** The listener's type for a clip's event. */
    public static final int EVENT = 5;

    public interface Listener {
        void on(SpineAnimationState state, int type, SpineTrackEntry entry, String eventName);
    }

    private final SpineAnimationState state;
    private final String animationName;
    private final boolean loop;
    private float trackTime;
    private float trackDuration = DEFAULT_CLIP_SECONDS;
    private float timeScale = 1f;
    private float mixDuration;
    private float alpha = 1f;
    private boolean reverse;
    private Runnable onComplete;
    private Listener listener;

    public SpineTrackEntry(SpineAnimationState state, String animationName, boolean loop, float delay) {
        this.state = state;
        this.animationName = animationName;
        this.loop = loop;
        this.trackTime = -delay;
    }

    public String getAnimationName() {
        return animationName;
    }

    public boolean getLoop() {
        return loop;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
    }

    public float getTrackDuration() {
        return trackDuration;
    }

    public float getTrackRemainingTime() {
        return Math.max(0f, trackDuration - trackTime);
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float mixDuration) {
        this.mixDuration = mixDuration;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isComplete() {
        return trackTime >= trackDuration;
    }

    /** Runs the listener once, when the clip completes. */
    public void runOnComplete(Runnable listener) {
        onComplete = listener;
    }

    public void removeListener() {
        onComplete = null;
        listener = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The clip's event of that name, as the engine sends it at its frame. */
    public void fireEvent(String eventName) {
        if (listener != null) listener.on(state, EVENT, this, eventName);
    }

    /** Plays the clip on by the seconds, telling the listener if that completes it. */
    void advance(float seconds) {
        boolean wasComplete = isComplete();
        trackTime += seconds * timeScale;
        if (!wasComplete && isComplete() && onComplete != null) onComplete.run();
    }
}
