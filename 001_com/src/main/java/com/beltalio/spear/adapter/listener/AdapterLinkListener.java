/*
 * Forwards link removals reported by the link service as DirectLinkEvent instances wrapping a
 * TopologyLink; link additions are converted but not published. The bean registers with the link
 * service after injection and unregisters before destruction, so callbacks arrive only while it is
 * live.
 */
package com.beltalio.spear.adapter.listener;

import com.hp.sdn.link.LinkEvent;
import com.hp.sdn.link.LinkListener;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.Link;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.event.DirectLinkEvent;
import com.beltalio.spear.domain.event.enums.LinkEventType;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class AdapterLinkListener implements LinkListener {

    private static final Logger log = LoggerFactory.getLogger(AdapterLinkListener.class);

    private final LinkService linkService;
    private final ApplicationEventPublisher publisher;

    @Autowired
    public AdapterLinkListener(LinkService linkService, ApplicationEventPublisher publisher) {
        this.linkService = linkService;
        this.publisher = publisher;
    }

    public void event(LinkEvent linkEvent) {
        // The subject is cast to Link and converted before the type is checked, so the conversion
        // also runs for added links, and that result is then discarded.
        Link link = (Link) linkEvent.subject();
        TopologyLink topologyLink = TopologyLink.create(link);

        if(linkEvent.type().equals(LinkEvent.Type.LINK_ADDED)) {
            // Link additions are not forwarded
        } else if(linkEvent.type().equals(LinkEvent.Type.LINK_REMOVED)) {
            publisher.publishEvent(new DirectLinkEvent(topologyLink, LinkEventType.LINK_REMOVED, true));
        }
    }

    @PostConstruct
    private void postConstruct() {
        linkService.addListener(this);
    }

    /**
     * Removing the listener stops callbacks into a bean that is being destroyed.
     */
    @PreDestroy
    private void preDestroy() {
        linkService.removeListener(this);
    }

}
