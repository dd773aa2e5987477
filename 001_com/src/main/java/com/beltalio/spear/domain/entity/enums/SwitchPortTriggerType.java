/*
 * Switch port trigger conditions: link up or down, or load, upload, download or transfer above or
 * below a threshold.
 */
package com.beltalio.spear.domain.entity.enums;

public enum SwitchPortTriggerType {
    LINK_UP,
    LINK_DOWN,
    LOAD_ABOVE,
    LOAD_BELOW,
    UPLOAD_ABOVE,
    UPLOAD_BELOW,
    DOWNLOAD_ABOVE,
    DOWNLOAD_BELOW,
    TRANSFER_ABOVE,
    TRANSFER_BELOW
}
