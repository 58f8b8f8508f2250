// Stand-in for the landscape engine's 2D vector: x and y kept in one array that callers may
// read and write in place.
package geom;

public class Vector2 {
    private final float[] coords;

    public Vector2(float x, float y) {
        coords = new float[] {x, y};
    }

    public float[] getCoords() {
        return coords;
    }

    public float[] toArray() {
        return coords;
    }

    public float getX() {
        return coords[0];
    }

    public float getY() {
        return coords[1];
    }

    public Vector2 copy() {
        return new Vector2(coords[0], coords[1]);
    }

    public Vector2 plus(Vector2 v) {
        return new Vector2(coords[0] + v.coords[0], coords[1] + v.coords[1]);
    }

    public Vector2 minus(Vector2 v) {
        return new Vector2(coords[0] - v.coords[0], coords[1] - v.coords[1]);
    }

    public float length() {
        return (float) Math.hypot(coords[0], coords[1]);
    }

    @Override
    public String toString() {
        return String.format("(%.1f, %.1f)", coords[0], coords[1]);
    }
}
