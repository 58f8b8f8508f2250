// Stand-in for the landscape engine's spine actor: a named figure with a place in the landscape,
// a facing, an inertia, the spine object that plays its clips, the items attached to it, the
// work queued for its next frame and where a tap on it goes. Screen and world share the x axis.
package skeleton;

import geom.Transform;
import geom.Vector2;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.spine.SpineObject;

import static rs.core.LogKt.log;

public class SpineActor extends rs.lib.mp.gl.actor.Actor {
    public enum Inertia { NORMAL, NO_INERTIA }

    private final SpineObject spineObject;
    private final Map<String, SpineObject> items = new LinkedHashMap<>();
    private final List<Runnable> queued = new ArrayList<>();
    private final List<Runnable> loading = new ArrayList<>();
    private final Slot onTap = new Slot();
    private landscape.LandscapeView landscapeView;
    private float worldX;
    private float worldY;
    private float worldZ;
    private float pseudoZ;
    private final float[] transform = new float[6];
    private Transform velocity = new Transform(0f);
    private float scale = 1f;
    private int layer;
    private String folder = "";
    private String atlas = "";
    private String defaultAnimation = "idle";
    private int direction = 1;
    private Inertia inertia = Inertia.NORMAL;

    /** Where a tap on the actor goes. */
    public static class Slot {
        private Object target;

        public Object getTarget() {
            return target;
        }

        public void set(Object target) {
            this.target = target;
        }
    }

    public SpineActor(String name) {
        super(name);
        this.spineObject = new SpineObject(name);
    }

    /** A figure that the landscape loads from its skeleton files, named once set up. */
    public SpineActor(landscape.LandscapeContext context) {
        this("actor");
    }

    public landscape.LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public void setLandscapeView(landscape.LandscapeView landscapeView) {
        this.landscapeView = landscapeView;
    }

    public Slot getOnTap() {
        return onTap;
    }

    /** A tap on the actor at x, as the engine delivers it: to the tap slot's target. */
    @SuppressWarnings("unchecked")
    public void tap(int x) {
        if (onTap.getTarget() instanceof kotlin.jvm.functions.Function1) ((kotlin.jvm.functions.Function1<Integer, ?>) onTap.getTarget()).invoke(x);
    }

    /** Runs the work on the actor's next frame. */
    public void enqueue(Runnable work) {
        queued.add(work);
    }

    /** The work queued for this frame, run and taken off the queue. */
    public void runQueued() {
        runAndClear(queued);
    }

    /** Runs the work listed so far and takes it off the list; work it adds waits for the next call. */
    private static void runAndClear(List<Runnable> list) {
        List<Runnable> work = new ArrayList<>(list);
        list.clear();
        work.forEach(Runnable::run);
    }

    public boolean hasQueued() {
        return !queued.isEmpty();
    }

    /** Stops all the actor does: its queued work and its clips. */
    public void stopAll() {
        queued.clear();
        spineObject.getState().clearTracks();
    }

    // Where the engine loads the figure's art from, under the names callers give it.
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setSkeletonDir(String dir) {
        setFolder(dir);
    }

    public String getSkin() {
        return atlas;
    }

    public void setSkin(String atlas) {
        this.atlas = atlas;
    }

    public void setAtlasName(String atlas) {
        setSkin(atlas);
    }

    public String[] getSkeletons() {
        return new String[] {spineObject.getSkeletonFile()};
    }

    public void setSkeletons(String[] files) {
        spineObject.setSkeleton(folder + "/" + files[0]);
    }

    public void setSkeletonFiles(String[] files) {
        setSkeletons(files);
    }

    public String getDefaultAnimation() {
        return defaultAnimation;
    }

    public void setDefaultAnimation(String animation) {
        defaultAnimation = animation;
    }

    public void setInitialAnimation(String animation) {
        setDefaultAnimation(animation);
    }

    /** Loads the figure, then hands on to the callback: with no art to load, at once. */
    public void load(Runnable callback) {
        spineObject.setAnimation(0, defaultAnimation, true);
        callback.run();
    }

    public void onReady(Runnable callback) {
        load(callback);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /** Its motion: x, y and z speeds. */
    public Transform getVelocity() {
        return velocity;
    }

    public void setVelocity(Transform velocity) {
        this.velocity = velocity;
    }

    public SpineObject getSpineObject() {
        return spineObject;
    }

    public SpineObject getSpine() {
        return spineObject;
    }

    /** The skeleton loads after the call that asks for it returns: ready on the actor's next frame. */
    public void whenLoaded(Consumer<SpineActor> callback) {
        loading.add(() -> callback.accept(this));
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public float getScreenX() {
        return worldX;
    }

    public void setScreenX(float screenX) {
        this.worldX = screenX;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float worldY) {
        this.worldY = worldY;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float worldZ) {
        this.worldZ = worldZ;
    }

    public Vector2 getWorldPositionXZ() {
        return new Vector2(worldX, worldZ);
    }

    public void setWorldPositionXZ(Vector2 position) {
        worldX = position.getX();
        worldZ = position.getY();
    }

    /** How far the actor stands from the viewer, in metres: its depth in the landscape. */
    public float getDistanceMeters() {
        return worldZ / 10f;
    }

    /** The depth it is drawn at, among the scene's layers. */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
    }

    /** Its local display transform, which scenes tilt and shift. */
    public float[] getValues() {
        return transform;
    }

    public float[] getMatrix() {
        return transform;
    }

    public float[] getWorldPosition() {
        return new float[] {worldX, worldY, worldZ};
    }

    public void setWorldPosition(float[] position) {
        worldX = position[0];
        worldY = position[1];
        worldZ = position[2];
    }

    /** 1 faces right, 2 faces left. */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Inertia getInertia() {
        return inertia;
    }

    public void setInertia(Inertia inertia) {
        this.inertia = inertia;
    }

    /** The container that shows the actor, or null when it is not shown. */
    public DisplayObjectContainer getStage() {
        return getParent();
    }

    /** Ends the loads asked for before this frame, then plays its clips, and its items' clips, on by the seconds. */
    public void update(float dt) {
        runAndClear(loading);
        spineObject.getState().update(dt);
        for (SpineObject item : items.values()) item.getState().update(dt);
    }


    /** Attaches an item with a skeleton of its own, placed at the offset from the actor. */
    public SpineObject attachItem(String item, Vector2 offset) {
        log(getName() + " attaches " + item + " at " + offset);
        SpineObject spine = new SpineObject(getName() + "/" + item);
        items.put(item, spine);
        return spine;
    }

    public void detachItem(String item) {
        if (items.remove(item) != null) log(getName() + " detaches " + item);
    }

    public SpineObject getItem(String item) {
        return items.get(item);
    }
}
