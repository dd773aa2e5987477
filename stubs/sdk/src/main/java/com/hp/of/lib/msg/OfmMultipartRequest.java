// Stand-in of the controller SDK type OfmMultipartRequest, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.mp.MultipartBody;
import com.hp.of.lib.mp.MultipartType;

/** Immutable multipart request (made by OfmMutableMultipartRequest.toImmutable()); body may be null (TABLE_FEATURES). */
public class OfmMultipartRequest extends OpenflowMessage {
    MultipartType multipartType;
    MultipartBody body;

    OfmMultipartRequest(ProtocolVersion pv) {
        super(pv, MessageType.MULTIPART_REQUEST);
    }

    OfmMultipartRequest(OfmMultipartRequest r) {
        this(r.getVersion());
        xid = r.xid;
        multipartType = r.multipartType;
        body = r.body;
    }

    public MultipartType getMultipartType() {
        return multipartType;
    }

    public MultipartBody getBody() {
        return body;
    }
}
