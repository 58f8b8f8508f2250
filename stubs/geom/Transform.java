// Stand-in for the landscape engine's three-component transform: a colour, an offset or a
// velocity, its components kept in one array that callers may read and write in place.
package geom;

public class Transform {
    private final float[] data;

    public Transform(float x, float y, float z) {
        data = new float[] {x, y, z};
    }

    public Transform(float all) {
        this(all, all, all);
    }

    public float[] getData() {
        return data;
    }

    public float[] getCoords() {
        return data;
    }

    public float[] values() {
        return data;
    }

    public float get(int i) {
        return data[i];
    }

    public void set(int i, float value) {
        data[i] = value;
    }

    public float getX() {
        return data[0];
    }

    public float getY() {
        return data[1];
    }

    public float getZ() {
        return data[2];
    }

    public Transform times(float f) {
        return new Transform(data[0] * f, data[1] * f, data[2] * f);
    }
}
