// Stand-in for the landscape engine's display container: the objects it shows, at its own place
// on the screen.
package rs.lib.mp.pixi;

import geom.Vector2;
import java.util.ArrayList;
import java.util.List;
import skeleton.SpineActor;

public class DisplayObjectContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();
    private final float x;
    private final float y;

    public DisplayObjectContainer(String name, float x, float y) {
        super(name);
        this.x = x;
        this.y = y;
    }

    public DisplayObjectContainer(String name) {
        this(name, 0f, 0f);
    }

    public DisplayObjectContainer() {
        this("container");
    }

    public void addChild(DisplayObject child) {
        children.add(child);
        child.setParent(this);
    }

    public void removeChild(DisplayObject child) {
        children.remove(child);
        child.setParent(null);
    }

    public List<DisplayObject> getChildren() {
        return children;
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) if (child.getName().equals(name)) return child;
        return null;
    }

    public Vector2 globalToLocal(Vector2 global) {
        return new Vector2(global.getX() - x, global.getY() - y);
    }

    /** Plays the clips of the actors it shows on by the seconds. */
    public void update(float dt) {
        for (DisplayObject child : new ArrayList<>(children)) if (child instanceof SpineActor) ((SpineActor) child).update(dt);
    }
}
