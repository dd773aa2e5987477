// Stand-in of the nv-oui type Oui, written from the program's calls.
package com.neovisionaries.oui;

import java.util.Map;

/** Vendor lookup by the first three bytes of a MAC address. */
public class Oui {
    private final Map<String, String> names;

    public Oui(Map<String, String> names) {
        this.names = names;
    }

    /** Organization name for a MAC address in any usual notation ("aa:bb:cc:dd:ee:ff", "AA-BB-CC...", "aabbcc..."), or null. */
    public String getName(String mac) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        return hex.length() < 6 ? null : names.get(hex.substring(0, 6));
    }
}
