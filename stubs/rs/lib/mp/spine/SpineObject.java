// Stand-in for the landscape engine's spine object: a skeleton with its skin, the state of its
// clips and its colour transforms. The art is not here, so skins and colours are only kept.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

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

    private final SpineAnimationState state;
    private final Skeleton skeleton = new Skeleton();
    private final Map<String, float[]> slotColors = new HashMap<>();
    private float[] colorTransform = {1f, 1f, 1f, 1f};
    private float defaultMix;
    private boolean useCulling = true;

    public SpineObject(String owner) {
        state = new SpineAnimationState(owner);
    }

    public SpineAnimationState getState() {
        return state;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    public void setDefaultMix(float seconds) {
        defaultMix = seconds;
    }

    public boolean getUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    /** The colour transform the lighting asks for: red, green, blue and alpha multipliers. */
    public float[] requestColorTransform() {
        return colorTransform.clone();
    }

    public void setColorTransform(float[] transform) {
        colorTransform = transform.clone();
    }

    public void applyColorTransform() {
    }

    public void setSlotColorTransform(String slot, float[] transform, boolean premultiplied) {
        slotColors.put(slot, transform.clone());
    }

    public float[] getSlotColorTransform(String slot) {
        return slotColors.get(slot);
    }
}
