/*
 * Write side of configuration: sets or deletes a value by its path key.
 */
package org.zaldatix.sequoia.config;

public interface ConfigSetter {
    public void setValue(String name, String value);
    public void remove(String name);
}
