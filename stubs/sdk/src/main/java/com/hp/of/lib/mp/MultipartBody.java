// Stand-in of the controller SDK's multipart body supertype (not named by the program).
package com.hp.of.lib.mp;

import java.util.Arrays;
import java.util.Objects;

/** Supertype of the MBody* classes; equal by class, multipart type and content. */
public abstract class MultipartBody {
    private final MultipartType multipartType;

    MultipartBody(MultipartType multipartType) {
        this.multipartType = multipartType;
    }

    public MultipartType getMultipartType() {
        return multipartType;
    }

    /** The values that make up the body. */
    abstract Object[] content();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(content(), ((MultipartBody) o).content());
    }

    @Override
    public int hashCode() {
        return Objects.hash(multipartType, Arrays.hashCode(content()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(content());
    }
}
