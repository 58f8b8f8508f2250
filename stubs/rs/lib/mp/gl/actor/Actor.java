// Stand-in for the landscape engine's actor: a figure that a script may run on.
package rs.lib.mp.gl.actor;

public class Actor {
    private Object script;

    public Object getScript() {
        return script;
    }

    public void setScript(Object script) {
        this.script = script;
    }
}
