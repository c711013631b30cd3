/*
 * ConfigurationUtil.setProperty calls onChange with the key and value just set.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
