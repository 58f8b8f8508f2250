// Stand-in for the landscape engine's numbered point: a place the figures walk between.
package landscape;

import geom.Vector2;

public class LandscapePoint {
    private final Vector2 position;

    public LandscapePoint(Vector2 position) {
        this.position = position;
    }

    public Vector2 getPosition() {
        return position.copy();
    }

    public Vector2 position() {
        return position.copy();
    }

    public float[] coordinates() {
        return position.copy().getCoords();
    }

    public Vector2 location() {
        return position.copy();
    }

    public Vector2 toVector() {
        return position.copy();
    }

    public Vector2 copy() {
        return position.copy();
    }
}
