/*
 * Lists the destinations an event can be routed to, each with a display name and description. It
 * keeps one process-wide set of disabled categories shared across threads. The instance isEnabled
 * and setEnabled delegate to the static checks, and DestinationCategorySet calls areAnyEnabled and
 * enabledSubset to filter its members against that shared set.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum DestinationCategory implements ICategory{
    AUDIT("Audit", "Audit-related events"),
    BILLING("Billing", "Billing-related events"),
    DEVELOPMENT("Development", "Events related only to development & testing"),
    LOGGING("Logging", "Log and message writing, transport and collection events"),
    OPERATIONS("Operations", "Management and operations events"),
    SYSTEM("System", "Events related to the function of the system components"),
    USAGE("Usage", "Events related to usage of the system"),
    DEFAULT("Default", "Uncategorized events"),
    DISABLED("Disabled", "Events that are disabled from logging (temporary use)"),
    CAPTAINS_LOG("CaptainsLog", "Events that should be sent to the captain's log");

    public static final String CATEGORY_TYPE = "DESTINATION";
    
    private final String fullname;
    private final String description;
    
    DestinationCategory(String fullname, String description) { 
        this.fullname = fullname;
        this.description = description;
    }
    public String getName() { return this.toString(); }
    public String getFullname() { return this.fullname; }
    public String getDescription() { return this.description; }
    public boolean isEnabled() { return DestinationCategory.isEnabled(this); }
    public void setEnabled(boolean enabled) { DestinationCategory.enableCategory(this, enabled); }
    
    public String getCategoryType() { return CATEGORY_TYPE; }
    
    /**
     * Starts with DISABLED only. It is wrapped as synchronized because enableCategory and the
     * queries can run on different threads.
     */
    private static final Set<DestinationCategory> disabledCategories =
        Collections.synchronizedSet(EnumSet.of(DISABLED));
            
    /**
     * Built once at class load from the constant names in declaration order, giving "[AUDIT,
     * BILLING, ...]".
     */
    public static final String valuesList = Arrays.asList(DestinationCategory.values()).toString();
    
    public static DestinationCategory fromString(String name) {
        try {
            // Trims and upper-cases the name before matching constant names. " audit " gives
            // AUDIT, but "CaptainsLog" becomes CAPTAINSLOG, matches nothing, and gives null.
            return DestinationCategory.valueOf(name.trim().toUpperCase());
        } catch (Exception ex) {
            // unknown or null names yield null
        }

        return null;
    }
    
    // DISABLED and AUDIT can never be enabled or disabled
    public static boolean enableCategory(DestinationCategory category, boolean enabled) {
        // Returns whether the shared set changed. Disabling BILLING returns true the first time
        // and false the second, and re-enabling it returns true once.
        if(category == null || category == DISABLED || category == AUDIT) { return false; }
        if(enabled) { return disabledCategories.remove(category); }
        else { return disabledCategories.add(category); }
    }
    public static boolean isEnabled(DestinationCategory category) {
        // A null category counts as enabled.
        return (category == null || !disabledCategories.contains(category) );
    }
    
    public static boolean areAnyEnabled(EnumSet<DestinationCategory> catSet) {
        // An empty catSet is trivially contained, so it reports false.
        return !disabledCategories.containsAll(catSet);
    }
    public static EnumSet<DestinationCategory> enabledSubset(EnumSet<DestinationCategory> catSet) {
        EnumSet<DestinationCategory> subset = EnumSet.copyOf(catSet);
        // Iterating a synchronized set needs its lock, and removeAll may iterate the argument.
        // Working on the copy leaves the caller's set untouched.
        synchronized (disabledCategories) {
            subset.removeAll(disabledCategories);
        }
        return subset;
    }

    static DestinationCategory getDefault() { return DestinationCategory.DEFAULT; }
 
}
