/*
 * Registers this Spring component as the "spear" UI extension with resources under
 * com/beltalio/spear/ui. It adds itself to the injected registry after construction and removes
 * itself by name() before the bean is destroyed.
 */
package com.beltalio.spear.web.ui;

import com.hp.util.ski.AbstractUIExtension;
import com.hp.util.ski.UIExtensionRegistry;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UIExtension extends AbstractUIExtension {

  private final UIExtensionRegistry uiExtensionRegistry;

  @Autowired
  public UIExtension(UIExtensionRegistry uiExtensionRegistry) {
    // The numeric argument comes from String.hashCode of the name, so it stays the same as long as
    // the name does.
    super("spear", "spear".hashCode(), "com/beltalio/spear/ui", UIExtension.class);
    this.uiExtensionRegistry = uiExtensionRegistry;
  }

  @PostConstruct
  private void postConstruct() {
    uiExtensionRegistry.add(this);
  }

  @PreDestroy
  private void preDestroy() {
    uiExtensionRegistry.remove(name());
  }

}
