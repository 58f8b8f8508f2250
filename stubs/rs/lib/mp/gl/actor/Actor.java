// Stand-in for the landscape engine's actor: a shown figure that a script may run on.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;

public class Actor extends DisplayObject {
    private Object script;

    public Actor(String name) {
        super(name);
    }

    public Object getScript() {
        return script;
    }

    public void setScript(Object script) {
        this.script = script;
    }
}
