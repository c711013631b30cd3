package kd.bos.entity.plugin;

/**
 * A plug-in attached to an entity.
 */
public class Plugin {
}
