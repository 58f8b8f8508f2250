// Stand-in for the landscape engine's spine object: a skeleton with its skin, attachments and
// alpha, the state of its clips and its colour transforms. The art is not here, so a skeleton
// file is only named, and skins, attachments and colours are only kept.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

import static rs.core.LogKt.log;

public class SpineObject {
    public static class Skeleton {
        private String skin = "default";

        public String getSkin() {
            return skin;
        }

        public void setSkin(String skin) {
            this.skin = skin;
        }

        public void setToSetupPose() {
        }
    }

    private final String owner;
    private final SpineAnimationState state;
    private final Skeleton skeleton = new Skeleton();
    private final Map<String, float[]> slotColors = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();
    private float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    private String skeletonFile = "grandpa.skel";
    private float defaultMix;
    private float alpha = 1f;
    private boolean useCulling = true;
    private boolean visible = true;

    public SpineObject(String owner) {
        this.owner = owner;
        state = new SpineAnimationState(owner);
    }

    public SpineAnimationState getState() {
        return state;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public boolean isLoaded() {
        return true;
    }

    public String getSkeletonFile() {
        return skeletonFile;
    }

    public void setSkeleton(String file) {
        skeletonFile = file;
        log(owner + " skeleton " + file);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    /** Sets the clip, or with add, adds it behind the track's clips. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean add) {
        return add ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public void setDefaultMix(float seconds) {
        defaultMix = seconds;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    public String getAttachment(String slot) {
        return attachments.get(slot);
    }

    public void setAttachment(String slot, String attachment) {
        attachments.put(slot, attachment);
    }

    /**
     * This frame's colour transform, neutral as the engine's light pass gives it, to change in
     * place and apply: red, green, blue and alpha multipliers, then their offsets.
     */
    public float[] requestColorTransform() {
        colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }

    public void setColorTransform(float[] transform) {
        colorTransform = transform.clone();
    }

    public void applyColorTransform() {
    }

    public void setSlotColorTransform(String slot, float[] transform) {
        setSlotColorTransform(slot, transform, false);
    }

    public void setSlotColorTransform(String slot, float[] transform, boolean premultiplied) {
        slotColors.put(slot, transform.clone());
    }

    public float[] getSlotColorTransform(String slot) {
        return slotColors.get(slot);
    }
}
