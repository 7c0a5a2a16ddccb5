/* Stand-in for the game server's Display entity: its transformation is kept, nothing is drawn. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    private Transformation transformation;
    private boolean persistent = true;
    private float viewRange = 1;

    public Display(Location location) { super(location); }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }
}
