// Stand-in of the controller SDK type SelfRegisteringUIExtension, written from the program's calls.
package com.hp.sdn.ui.misc;

import com.hp.util.ski.AbstractUIExtension;

/** A UI extension that the host registers by itself (nothing to do here). */
public abstract class SelfRegisteringUIExtension extends AbstractUIExtension {

    protected SelfRegisteringUIExtension(String id, String resourcePath, Class<?> loaderClass) {
        super(id, id.hashCode(), resourcePath, loaderClass);
    }
}
