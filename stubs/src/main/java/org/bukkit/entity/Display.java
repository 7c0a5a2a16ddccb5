/* Stand-in for the game server's Display entity: nothing is drawn, so its settings are not kept. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public Display(Location location) { super(location); }
    public void setTransformation(Transformation transformation) {}
    public void setPersistent(boolean persistent) {}
    public void setViewRange(float viewRange) {}
}
