/*
 * Contract for a named, describable category of a given type that can be switched on and off.
 */
package org.zaldatix.sequoia.structuredlogging;

public interface ICategory {
    public String getName();
    public String getFullname();
    public String getDescription();
    public boolean isEnabled();
    public void setEnabled(boolean enabled);
    public String getCategoryType();
}
