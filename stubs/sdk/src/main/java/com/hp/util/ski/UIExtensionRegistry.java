// Stand-in of the controller SDK type UIExtensionRegistry, written from the program's calls.
package com.hp.util.ski;

public interface UIExtensionRegistry {
    void add(AbstractUIExtension extension);
    void remove(String name);
}
