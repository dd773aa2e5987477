// Stand-in of the controller SDK type OfmMultipartReply, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.mp.MultipartBody;
import com.hp.of.lib.mp.MultipartType;

/** Built by the host, e.g. new OfmMultipartReply(pv, new MBodyPortStats.Array(list)); the type comes from the body. */
public class OfmMultipartReply extends OpenflowMessage {
    private final MultipartBody body;

    public OfmMultipartReply(ProtocolVersion pv, MultipartBody body) {
        super(pv, MessageType.MULTIPART_REPLY);
        this.body = body;
    }

    public MultipartType getMultipartType() {
        return body.getMultipartType();
    }

    /** FLOW: MBodyFlowStats.Array, PORT_STATS: MBodyPortStats.Array, TABLE_FEATURES: MBodyTableFeatures.Array. */
    public MultipartBody getBody() {
        return body;
    }
}
