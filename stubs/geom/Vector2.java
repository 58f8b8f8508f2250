// Stand-in for the landscape engine's 2D vector: x and y kept in one array that callers may
// read and write in place.
package geom;

public class Vector2 {
    private final float[] coords;

    public Vector2(float x, float y) {
        coords = new float[] {x, y};
    }

    public Vector2() {
        this(0f, 0f);
    }

    public Vector2(float both) {
        this(both, both);
    }

    public float[] getCoords() {
        return coords;
    }

    public float[] getValues() {
        return coords;
    }

    public float[] values() {
        return coords;
    }

    public float[] getData() {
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

    public float y() {
        return coords[1];
    }

    public Vector2 copy() {
        return new Vector2(coords[0], coords[1]);
    }

    public Vector2 plus(Vector2 v) {
        return new Vector2(coords[0] + v.coords[0], coords[1] + v.coords[1]);
    }

    public Vector2 add(Vector2 v) {
        return plus(v);
    }

    public Vector2 minus(Vector2 v) {
        return new Vector2(coords[0] - v.coords[0], coords[1] - v.coords[1]);
    }

    public Vector2 sub(Vector2 v) {
        return minus(v);
    }

    public Vector2 subtract(Vector2 v) {
        return minus(v);
    }

    public Vector2 times(float f) {
        return new Vector2(coords[0] * f, coords[1] * f);
    }

    public Vector2 mul(float f) {
        return times(f);
    }

    public Vector2 scale(float f) {
        return times(f);
    }

    public Vector2 negate() {
        return times(-1f);
    }

    /** Turned by the angle in degrees. */
    public Vector2 rotate(float degrees) {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new Vector2(coords[0] * c - coords[1] * s, coords[0] * s + coords[1] * c);
    }

    public float distance(Vector2 v) {
        return minus(v).length();
    }

    public float length() {
        return (float) Math.hypot(coords[0], coords[1]);
    }

    @Override
    public String toString() {
        return String.format("(%.1f, %.1f)", coords[0], coords[1]);
    }
}
