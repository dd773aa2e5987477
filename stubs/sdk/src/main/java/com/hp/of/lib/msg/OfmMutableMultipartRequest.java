// Stand-in of the controller SDK type OfmMutableMultipartRequest, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.mp.MultipartBody;
import com.hp.of.lib.mp.MultipartType;

/** A multipart request under construction. */
public class OfmMutableMultipartRequest extends OfmMultipartRequest {
    OfmMutableMultipartRequest(ProtocolVersion pv) {
        super(pv);
    }

    public OfmMutableMultipartRequest type(MultipartType multipartType) {
        this.multipartType = multipartType;
        return this;
    }

    /** Sets the body and the multipart type that the body belongs to. */
    public OfmMutableMultipartRequest body(MultipartBody body) {
        this.body = body;
        this.multipartType = body.getMultipartType();
        return this;
    }

    /** An OfmMultipartRequest copy of the current state (the body object is shared). */
    public OpenflowMessage toImmutable() {
        return new OfmMultipartRequest(this);
    }
}
