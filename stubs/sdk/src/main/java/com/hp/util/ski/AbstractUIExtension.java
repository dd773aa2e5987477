// Stand-in of the controller SDK type AbstractUIExtension, written from the program's calls.
package com.hp.util.ski;

/** A UI extension: its name, an ordinal, the classpath folder of its resources and a class of the loader that holds them. */
public abstract class AbstractUIExtension {
    private final String name;

    protected AbstractUIExtension(String name, int ordinal, String resourcePath, Class<?> loaderClass) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
