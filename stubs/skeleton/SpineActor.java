// Stand-in for the landscape engine's spine actor: a named figure with a place in the landscape,
// a facing, a visibility, an inertia and the spine object that plays its clips.
package skeleton;

import rs.lib.mp.spine.SpineObject;

public class SpineActor {
    public enum Inertia { NORMAL, NO_INERTIA }

    private final String name;
    private final SpineObject spineObject;
    private float worldX;
    private float worldZ;
    private int direction = 1;
    private boolean visible = true;
    private Inertia inertia = Inertia.NORMAL;

    public SpineActor(String name) {
        this.name = name;
        this.spineObject = new SpineObject(name);
    }

    public String getName() {
        return name;
    }

    public SpineObject getSpineObject() {
        return spineObject;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float worldZ) {
        this.worldZ = worldZ;
    }

    /** 1 faces right, 2 faces left. */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Inertia getInertia() {
        return inertia;
    }

    public void setInertia(Inertia inertia) {
        this.inertia = inertia;
    }
}
