/*
 * Stand-in for the Nexo plug-in: only there to be found by its name, enabled, with NexoItems in
 * its class loader. The stand-in server loads it from nexo/plugin.yml.
 */
package com.nexomc.nexo;

import org.bukkit.plugin.java.JavaPlugin;

public final class NexoPlugin extends JavaPlugin {}
