/*
 * Stand-in for the game server's Player: a human with a name (its UUID comes from it), a game mode,
 * sneaking, and the messages it was sent, kept for the host to read.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private GameMode mode = GameMode.SURVIVAL;
    private boolean sneaking;

    public Player(Location location, String name) { super(location, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))); this.name = name; }
    public String getName() { return name; }
    @Override public void sendMessage(String message) { messages.add(message); }
    public List<String> getMessages() { return messages; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode mode) { this.mode = mode; }
    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
}
