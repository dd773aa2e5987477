/*
 * Names the point, after a save, update, delete or any of these, that
 * DatabaseService.registerCallback ties a callback to.
 */
package com.beltalio.spear.dao.helpers;

public enum CallbackType {
    AFTER_SAVE,
    AFTER_UPDATE,
    AFTER_DELETE,
    AFTER_ALL
}
