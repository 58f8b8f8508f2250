// Stand-in for the landscape engine's display object: something shown, with a name, a parent,
// a visibility and a colour transform (red, green, blue and alpha multipliers, then offsets).
package rs.lib.mp.pixi;

import static rs.core.LogKt.log;

public class DisplayObject {
    private String name;
    private DisplayObjectContainer parent;
    private boolean visible = true;
    private float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};

    public DisplayObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNameHash() {
        return text.HashUtil.INSTANCE.hash(name);
    }

    public DisplayObjectContainer getParent() {
        return parent;
    }

    public void setParent(DisplayObjectContainer parent) {
        this.parent = parent;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** This frame's colour transform, neutral as the engine's light pass gives it, to change in place and apply. */
    public float[] requestColorTransform() {
        colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }

    public void setColorTransform(float[] transform) {
        if (transform != null) colorTransform = transform.clone();
    }

    public void applyColorTransform() {
    }

    /** Takes the object off the display. */
    public void dispose() {
        if (parent != null) parent.removeChild(this);
        log(name + " disposed");
    }
}
